/*
 * Holds the data that depends on a series: profile code, use, two side values, height and length
 * differences, a stop value, a count, a work flag and a finish type with its code. The fields are
 * written in a fixed binary order through Externalizable. The @Data annotations bind the fields to
 * dialog controls, and getValue supplies a single table cell derived from the finish type.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * dati dipendenti dalla Serie
 */
public class Coupled implements TableData, Utils.Copyable, Externalizable {
	static final long serialVersionUID = 1L;
	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	/**
	 * tipo di finitura
	 */
	public static enum Type {
		internal,
		external,
		fix;

		/**
		 * Shows the localized label found by the constant's name, so the Comps.Res bundle must
		 * contain the keys internal, external and fix, or toString throws
		 * MissingResourceException.
		 */
		@Override
		public final String toString() {
			return res.getString(name());
		}
	}

	@Data(control = DataPanel.Ctrl.ComboBoxI, format = "Codice", tooltip = "Serie")
	public String m_profilo;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, format = "Impiego")
	public ArchiveIf.Use m_use = ArchiveIf.Use.Empty;
	public double m_aL, m_aR;
	public double m_diffH, m_diffL;
	public double m_battuta;
	public byte m_howmany;
	@Data(control = DataPanel.Ctrl.CheckBox, format = "Lavorazioni")
	public boolean m_bWork;
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Tipo_Finitura", editable = true)
	public Type m_tipoFinitura = Type.internal;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, format = "Finitura")
	public String m_codiceFinitura;

	@Override
	public final Utils.Copyable copy() {
		try {
			return (Coupled) this.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * The field order here must match readExternal exactly. Enums are stored as one-byte ordinals,
	 * so reordering or inserting Type or ArchiveIf.Use constants changes the meaning of data
	 * already saved.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_profilo);
		out.writeObject(m_codiceFinitura);
		out.writeDouble(m_aL);
		out.writeDouble(m_aR);
		out.writeDouble(m_diffH);
		out.writeDouble(m_diffL);
		out.writeDouble(m_battuta);
		out.writeByte(m_tipoFinitura.ordinal());
		out.writeByte(m_howmany);
		out.writeByte(m_use.ordinal());
		out.writeBoolean(m_bWork);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_profilo = (String) in.readObject();
		m_codiceFinitura = (String) in.readObject();
		m_aL = in.readDouble();
		m_aR = in.readDouble();
		m_diffH = in.readDouble();
		m_diffL = in.readDouble();
		m_battuta = in.readDouble();
		// An ordinal outside the current constants throws ArrayIndexOutOfBoundsException.
		m_tipoFinitura = Type.values()[in.readByte()];
		m_howmany = in.readByte();
		m_use = ArchiveIf.Use.values()[in.readByte()];
		m_bWork = in.readBoolean();
	}

	@Override
	public Object getValue(int col) throws NoSuchMethodException {
		// Only column 9 is served, and any other index throws NoSuchMethodException. A fix finish
		// shows its own code, while internal and external show their localized type label.
		if (col != 9) throw new NoSuchMethodException();
		switch (m_tipoFinitura) {
			case fix:
				return m_codiceFinitura;
			case external:
				return res.getString("external");
			case internal:
				return res.getString("internal");
			default:
				throw new IllegalArgumentException();
		}
	}
}
