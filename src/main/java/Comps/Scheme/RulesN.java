/*
 * Rule for window profiles. accepts filters a WindowScheme on opening way, type, wing count, cut
 * angle, second presence and presence, and each has a wildcard value. applyRule compares the
 * report's two side ids and values with m_sign and m_x, then emits one slot for the chosen section
 * plus an optional section from getSectionIfNegative. Enums are stored by ordinal, with the
 * section offset by one.
 */
package Comps.Scheme;

import Comps.ArchiveIf;
import Comps.Section.Section;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Regole generiche relative a profili posti in determinate posizioni
 *
 */
public class RulesN extends Rules implements Externalizable {
    static final long serialVersionUID = 1L;

	public enum Aux {
		None, LeftP, LeftN, RightP, RightN
	}

	/**
	 * sideSign reads the ordinal as a two-bit mask, bit 0 for side 0 and bit 1 for side 1, so None
	 * gives -1 on both sides and L_R gives +1 on both.
	 */
	public enum Sign {
		None, Left, Right, L_R;
	}

	// these are the parameters of the rule
		@Data(control = DataPanel.Ctrl.ComboBox, format="Verso", editable = true)
		public ArchiveIf.Way m_open = ArchiveIf.Way.anyWay;
		@Data(control = DataPanel.Ctrl.ComboBox, format="Profilo di riferimento", editable = true)
		public SectionP m_section = SectionP.primo;
		@Data(control = DataPanel.Ctrl.ComboBox, format="Riporto", editable = true)
		public Presence m_pos = Presence.no;
		@Data(control = DataPanel.Ctrl.ComboBox, format="Tagli", editable = true)
		public Angle m_angle = Angle.any;
		@Data(control = DataPanel.Ctrl.ComboBox, format="Zoccolo", editable = true)
		public Presence m_skb = Presence.any;
		@Data(control = DataPanel.Ctrl.TextField, format="N. Ante", min="0", max="30")
		public byte m_nWings;
		@Data(control = DataPanel.Ctrl.ComboBox, format="Sign", editable = true)
		public Sign m_sign = Sign.None;
		@Data(control = DataPanel.Ctrl.ComboBox, format="Aux", editable = true)
		public Aux m_aux = Aux.None;
		/**
		 * Two side codes, one per report side. A zero entry switches applyRule to the computed
		 * check for that side. getValue maps each code through sides, so it must lie in -6..5.
		 */
		@Data(control = DataPanel.Ctrl.ComboBoxEx, enumClass = Val.class)
		@Column(size = 2)
		public short[] m_x;

	@Override public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(m_angle.ordinal()); out.writeByte(m_nWings);
		out.writeByte(m_open.ordinal()); out.writeByte(m_pos.ordinal());
		// The section ordinal is stored plus one and read back minus one.
		out.writeByte(m_section.ordinal() + 1); out.writeByte(m_skb.ordinal());
		out.writeByte(m_sign.ordinal()); out.writeByte(m_aux.ordinal());
		out.writeObject(m_x);
	}

	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in); m_angle = Angle.values()[in.readByte()]; m_nWings = in.readByte();
		// A stored way byte of 3 is read as ordinal 0; any other value is used as the ordinal
		// directly.
		byte b = in.readByte(); m_open = ArchiveIf.Way.values()[b == 3 ? 0 : b];
		m_pos = Presence.values()[in.readByte()];
		m_section = SectionP.values()[in.readByte() - 1];
		m_skb = Presence.values()[in.readByte()];
		m_sign = Sign.values()[in.readByte()]; m_aux = Aux.values()[in.readByte()];
		m_x = (short[]) in.readObject();
	}
	public RulesN() {
		m_type = Type.regolare; m_angle = Angle.any; m_nWings = 0; m_open = ArchiveIf.Way.anyWay;
		m_pos = Presence.no; m_section = SectionP.primo; m_aux = Aux.None;
		m_skb = Presence.any; m_x = new short[2];
	}

	// ----- BUSINESS -----------------------------------------------------------
	/**
	 * Get the sign of the given side
	 *
	 * @param side side number [0..1]
	 * @return 1 if the side's bit is set in m_sign, -1 otherwise
	 */
private int sideSign(int side) { return Utils.testBit(m_sign.ordinal(), side) ? 1 : -1; }
	@Override
	final void applyRule(Schemes holder, SamReport rep, ArrayList<Schemes.SchemeSlot> out) {
		// No slot is produced when either present section reports its pre-chamber open for the
		// holder's setting.
		Section sec; if(null != rep.getPrimary() && rep.getPrimary().isPreCameraOpen(holder.m_preCamera)) return;
		if(null != rep.getSecondary() && rep.getSecondary().isPreCameraOpen(holder.m_preCamera)) return;
		if(null == (sec = rep.getSection(m_section))) return;
		// When bz is non-null the slot's last byte becomes 1, otherwise 0.
		Section bz = rep.getSectionIfNegative(m_section, m_x); boolean yes = false;
		// There are four cases: both m_x zero uses the arithmetic check, one zero requires an
		// exact match on the other side, and both set requires exact matches on both sides.
		if(0 == m_x[0]) {
			// Side 0's primary id must carry the sign given by sideSign(0), otherwise yes stays
			// false.
			if(rep.getPrimaryId(0) * sideSign(0) > 0)
				if(0 == m_x[1]) {
					int[] f = new int[2];
					// Any non-positive report value stops the loop with yes false. Example: sign
					// None (both -1), ids -1,-1, values 2,3 and aux LeftP give f0 = -2-1 = -3 and
					// f1 = -3, so -3*-1 == -3*-1 and yes is true.
					for(int i = 0; i < 2; ++i) {
						if(rep.getX(i) <= 0) { yes = false; break; }
						int c = rep.getPrimaryId(i) * rep.getX(i);
						f[i] = c - (
						    Aux.LeftP == m_aux && 0 == i ? 1 :
						    Aux.LeftN == m_aux && 0 == i ? -1 :
						    Aux.RightP == m_aux && 1 == i ? 1 :
						    Aux.RightN == m_aux && 1 == i ? -1 :
						    0);
						if(1 != i) {
							if(f[0] % Math.abs(sideSign(0)) != 0) break;
						} else yes = f[0] * sideSign(1) == f[1] * sideSign(0);
					}
				} else yes = rep.getX(0) > 1 && matchesAt(rep, 1);
		} else if(0 == m_x[1])
			yes = rep.getPrimaryId(1) * sideSign(1) > 0 && rep.getX(1) > 1 && matchesAt(rep, 0);
		else // Controllo che entrambi i lati siano compatibili con quanto letto
			yes = matchesAt(rep, 0) && matchesAt(rep, 1);
		// Inserisce nella lista la o le sezioni relative
        if(yes) {
			// A set holder flag makes the count 0.
			out.add(new Schemes.SchemeSlot(holder.m_idx, sec, holder.m_flag ? 0 : (int) m_num, bz, (byte)(null != bz ? 1 : 0)));
		}
	}

	@Override
	final boolean accepts(SchemeBase scheme) {
		// A scheme that is not a WindowScheme throws ClassCastException.
		WindowScheme sch = (WindowScheme) scheme;
		// The wildcards are anyWay, Type.any, 0 wings, Angle.any and Presence.any; any other
		// mismatch rejects the scheme.
		if((m_open != sch.m_open && m_open != ArchiveIf.Way.anyWay) ||
		    !(m_type == sch.type || m_type == Type.any) ||
		    (m_nWings != sch.offset && m_nWings != 0) ||
		    !(m_angle == sch.angle || m_angle == Angle.any) ||
		    (m_skb != sch.secondPresence && m_skb != Presence.any) ||
			       !(m_pos == sch.presence || m_pos == Presence.any)) return false;
		return true;
	}

	private boolean matchesAt(SamReport rep, int i) {
		// The primary id must equal exactly +1 or -1 as given by sideSign, and the report value
		// must equal the stored side code.
		return rep.getPrimaryId(i) == sideSign(i) && rep.getX(i) == m_x[i];
	}

	@Override
	public Object getValue(int column) throws NoSuchMethodException {
		switch(column) {
			case 8:
				// For example m_x[0] = -1 (side_w) gives index 5, "West"; a code outside -6..5
				// throws ArrayIndexOutOfBoundsException.
				return sides[m_x[0] - side_fa];
			case 9:
				return sides[m_x[1] - side_fa];
			default:
				throw new NoSuchMethodException();
		}
	}
}
