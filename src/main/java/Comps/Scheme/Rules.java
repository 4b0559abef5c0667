/*
 * Abstract base for scheme rules: it holds an accessory count and a window type and writes both as
 * single bytes. Each subclass calls super first in writeExternal and readExternal and then appends
 * its own fields, so the base bytes always come first in the stream. Subclasses implement
 * applyRule, which appends slots to the caller's list from a holder and a report, and may narrow
 * accepts, which here matches every scheme. The static label tables are shared by the subclasses'
 * getValue.
 */
package Comps.Scheme;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public abstract class Rules implements TableData, Externalizable {
    static final long serialVersionUID = 1L;

	/**
	 * The side codes run from -6 to 0, and sides is indexed by code minus side_fa: side_fa (-6)
	 * gives index 0 "F.A.", var (0) gives index 6 "X", and codes 1..5 give "1".."5".
	 */
	public static final int side_fa = -6;
	public static final int side_fb = -5;
	public static final int side_e = -4;
	public static final int side_l = -3;
	public static final int side_u = -2;
	public static final int side_w = -1;
	public static final int var = 0;

	public static final byte tp_section = 0;
	public static final byte tp_gb = 1;
	public static final byte tp_inf = 2;

	public static final byte s_lw = 0;
	public static final byte s_lt = 1;
	public static final byte s_up = 2;
	public static final byte s_rt = 3;
	public static final byte s_fs = 4;



	public enum SectionP {primo, secondo, terzo}

	public enum Presence {no, yes, any}

	public enum Angle {
		a45, a90, any
	}

	/**
	 * Tipologie di finestre
	 */
	public enum Type {
		/**
		 * Ordinals are stored as bytes and compared with report values, for example ti is ordinal
		 * 16, so inserting or reordering constants changes saved data and rule matching.
		 */
		regolare("Regolare"), fsquadro("Fuori squadro"), curvo("Curvo"), any("Quals."), scor1_1("1W"), scor2_0("2W + Wall"), scor2_1("2W"), scor2_2("1W + 1F"), scor2_U("Unused"), scor3_1("3W 3T"), scor3_2("3W _-_"), scor3_3("3W --_"), scor4_1("4W 4T"), scor4_2("4W -__-"), scor4_3("4W 3T"), scor4_4("2W + 2F"), ti("Ti"), te("Te"), l("L"), vi("Vi"), ve("Ve"), x("X"), giunz("giunzione"), tamp("tamponamento"), utilizzo("utilizzo"), persiana("persiana");
		private final String descr;

		Type( String descr ) { this.descr = descr; }

		@Override public final String toString() { return descr; }
	}

	public static final String[] sides = {"F.A.", "F.B", "East", "Lower", "Upper", "West", "X", "1", "2", "3", "4", "5"};
	public static final String[] posizioneP = {"Inferiore", "Sinistro", "Superiore", "Destro", "Fuorisquadro"};
	public static final String[] su = {"Profilo", "Fermavetro", "Infilare"};

	@Data(control = DataPanel.Ctrl.TextField, format="Numero Accessori")
	public byte m_num;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, format="Tipo")
	public Type m_type = Type.regolare;
	@Override public void writeExternal(ObjectOutput out) throws IOException {
		// The 26 Type constants fit in one byte; readExternal must read the fields back in this
		// same order.
		out.writeByte(m_num); out.writeByte(m_type.ordinal());
	}

	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// A stored byte outside the range of Type.values() throws ArrayIndexOutOfBoundsException.
		m_num = in.readByte(); m_type = Type.values()[in.readByte()];
	}
	/**
	 * A new rule contributes one accessory per slot unless the holder's flag zeroes the count.
	 */
	public Rules() { m_num = 1; }

	// ----- BUSINESS -------------------------------------------------------
	abstract void applyRule(Schemes holder, SamReport rep, ArrayList<Schemes.SchemeSlot> out);
	boolean accepts(SchemeBase scheme) { return true; }
	enum Val { Valore1, Valore2 }
}
