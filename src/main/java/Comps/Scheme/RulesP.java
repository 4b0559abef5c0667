/*
 * Shutter rule. accepts requires the same style and an overlapping opening, tested as a bitwise
 * AND of the two handle ordinals plus one. applyRule emits a slot when the primary section's use
 * equals m_section, carrying the report's accessories and a code that is -1 for a command and
 * otherwise primaryId(0) + 2.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Regole generiche relative a profili posti in determinate posizioni
 */
public class RulesP extends Rules implements Externalizable {
	static final long serialVersionUID = 1L;
	@Data(control = DataPanel.Ctrl.CheckBox, format="Comando")
	public boolean m_command;
	@Data(control = DataPanel.Ctrl.ComboBox, format="Stili", editable = true)
	public Schemes.ShutterStyle m_style = Schemes.ShutterStyle.openable;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, format="Utilizzo")
	public ArchiveIf.Use m_section = ArchiveIf.Use.ShutterSlat;
	@Data(control = DataPanel.Ctrl.ComboBox, format="Apertura", editable = true)
	public ArchiveIf.Handle m_open = ArchiveIf.Handle.anyway;

	@Override public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out); out.writeByte(m_style.ordinal());
		// The handle is stored as its ordinal plus one, and readExternal subtracts one.
		out.writeByte(m_open.ordinal() + 1);
		out.writeBoolean(m_command);
		out.writeByte(m_section.ordinal());
	}

	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in); m_style = Schemes.ShutterStyle.values()[in.readByte()];
		m_open = ArchiveIf.Handle.values()[in.readByte() - 1];
		m_command = in.readBoolean();
		m_section = ArchiveIf.Use.values()[in.readByte()];
	}

	public RulesP() { this.m_type = Type.persiana; this.m_open = ArchiveIf.Handle.anyway; m_command = false; m_section = ArchiveIf.Use.ShutterSlat;
	}

	// ----- BUSINESS -----------------------------------------------------------
	@Override
	final void applyRule(Schemes holder, SamReport rep, ArrayList<Schemes.SchemeSlot> out) {
		// The code byte is -1 when m_command is set; otherwise a primary id of -1 gives 1 and an
		// id of 1 gives 3.
		if(m_section == rep.getPrimary().getType())
			out.add(new Schemes.SchemeSlot(holder.m_idx, rep.getPrimary(), holder.m_flag ? 0 : (int) m_num, rep.getAccessories(), (byte)(m_command ? -1 : rep.getPrimaryId(0) + 2)));
	}

	/**
	 *
	 * @param scheme target scheme
	 * @return true only if elements match
	 */
	@Override
	final boolean accepts(SchemeBase scheme) {
		ShutterScheme shutter = (ShutterScheme) scheme;
		// Addition binds before &, so ordinals 0 and 2 give 1 & 3 = 1 and match, while ordinals 0
		// and 1 give 1 & 2 = 0 and are rejected.
		if(m_style != shutter.m_style || (m_open.ordinal() + 1 & shutter.m_open.ordinal() + 1) == 0) return false;
		return true;
	}
}
