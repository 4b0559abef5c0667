/*
 * Sliding-window rule. accepts takes only schemes whose type equals m_type exactly. applyRule
 * filters on the handle side, derived from the sign of the second primary id, then requires both
 * report values to equal m_x before emitting one slot. Serialization appends the handle, the
 * section ordinal plus one and the m_x array.
 */
package Comps.Scheme;

import Comps.ArchiveIf;
import Comps.Section.Section;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Regole generiche relative a profili posti in determinate posizioni
 *
 */
public class RulesS extends Rules implements Externalizable {
    static final long serialVersionUID = 1L;

	// these are the parameters of the rule
	@Data(control = DataPanel.Ctrl.ComboBox, format="Apertura scorrevole", editable = true)
	public ArchiveIf.Handle m_pos = ArchiveIf.Handle.anyway;
	/**
	 * Stored as ordinal plus one, like RulesN, and read back minus one.
	 */
	@Data(control = DataPanel.Ctrl.ComboBox, format="Profilo di riferimento", editable = true, key = "terzo")
	public SectionP m_section = SectionP.primo;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, enumClass = Val.class)
	@Column(size = 2)
	public short[] m_x;

	@Override public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out); out.writeByte(m_pos.ordinal());
		out.writeByte(m_section.ordinal() + 1);
		out.writeObject(m_x);
	}

	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in); m_pos = ArchiveIf.Handle.values()[in.readByte()];
		m_section = SectionP.values()[in.readByte() - 1];
		m_x = (short[]) in.readObject();
	}
	public RulesS() {
		m_type = Type.scor1_1; m_pos = ArchiveIf.Handle.anyway;
		m_section = SectionP.primo; m_x = new short[2];
	}

	// ----- BUSINESS -----------------------------------------------------------
	@Override
	final void applyRule(Schemes holder, SamReport rep, ArrayList<Schemes.SchemeSlot> out) {
		// A negative second id means right; zero or positive means left. anyway skips this test.
		if(m_pos != ArchiveIf.Handle.anyway && m_pos != (rep.getPrimaryId(1) < 0 ? ArchiveIf.Handle.right : ArchiveIf.Handle.left)) return;
		Section sec; if(null == (sec = rep.getSection(m_section))) return;
		// The slot's last byte is 1 exactly when this extra section is non-null.
		Section bz = rep.getSectionIfNegative(m_section, m_x);
		// Both report values must match exactly with no wildcard, so m_x {0,0} matches only
		// reports whose two values are 0.
		if(rep.getX(0) == m_x[0] && rep.getX(1) == m_x[1])
			out.add(new Schemes.SchemeSlot(holder.m_idx, sec, holder.m_flag ? 0 : (int) m_num, bz, (byte)(null != bz ? 1 : 0)));
	}

	@Override
	final boolean accepts(SchemeBase scheme) {
		// Plain equality, so a rule of Type.any matches only schemes whose type is also any.
		return m_type == ((TypedScheme) scheme).type;
	}
	@Override
	public Object getValue(int column) throws NoSuchMethodException {
		switch(column) {
			case 2:
				// Each code indexes sides after subtracting side_fa, so -6 gives "F.A." and 5
				// gives "5".
				return sides[m_x[0] - side_fa];
			case 3:
				return sides[m_x[1] - side_fa];
			default:
				throw new NoSuchMethodException();
		}
	}

}
