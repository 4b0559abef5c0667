/*
 * Rule that fires when the report's first value equals the type's ordinal and the chosen position
 * flag is set on the primary section, and on the secondary as well for L and Ve. It emits slots
 * coded 64 plus the report's second value, with extra offsets for curved positions. Serialization
 * appends the position ordinal after the base fields.
 */
package Comps.Scheme;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Regole generiche relative a profili posti in determinate posizioni
 */
public class RulesG extends Rules implements Externalizable {
    static final long serialVersionUID = 1L;
    /**
     * The bundle is loaded when the class initialises, and each Pos constant looks up its label
     * under its own name, so a missing key fails class loading.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	/**
	 * Posizioni particolari dei profili
	 */
	public enum Pos {
		/**
		 * Ordinals double as flag indices passed to hasFlag and as the stored byte, so their order
		 * must stay fixed.
		 */
		Qs, SqE, SqI, SqT, Cv, Occ, Ca, Dcv;
        private final String descr = RulesG.res.getString(name());

		@Override public final String toString() {
			return descr;
		}
	}

	/**
	 * Posizione relativa alle costanti della classe Section
	 */
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Proprietà del profilo", editable = true, key = "Dcv")
	public Pos m_pos = Pos.Qs;

	@Override public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out); out.writeByte(m_pos.ordinal());
	}

	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in); m_pos = Pos.values()[in.readByte()];
	}
	public RulesG() { m_type = Type.ti; m_pos = Pos.Qs; }

	// ----- BUSINESS -----------------------------------------------------------
	@Override
	final void applyRule(Schemes holder, SamReport rep, ArrayList<Schemes.SchemeSlot> out) {
		// With the default type ti (ordinal 16) the rule fires only when getX(0) is 16; other
		// types return here before the null check below.
		if( m_type.ordinal() != rep.getX(0)) return;
		// A set holder flag yields slots with a zero count rather than no slots.
		byte count = holder.m_flag ? (byte)0 : m_num;
		if(null == rep.getPrimary() || null == rep.getSecondary()) {
			throw new IllegalArgumentException();
		}
		// The secondary section is only checked and used for the L and Ve types
		int check = (m_type != Type.l && m_type != Type.ve) ? 1 : 0;

		// check is 1 for every type except L and Ve, which skips the secondary flag test; for L
		// and Ve both sections need the flag.
		if(rep.getPrimary().hasFlag(m_pos.ordinal()) && (check != 0 || rep.getSecondary().hasFlag(m_pos.ordinal())))
			if(m_pos == Pos.Qs) {
				// Qs adds up to two slots, one for each square point the sections share; Sq2 is
				// skipped when it equals a newly constructed RealPoint. With getX(1) = 3 the code
				// is 67.
				if(rep.getPrimary().getSq1().equalsPoint(rep.getSecondary().getSq1()))
					out.add(new Schemes.SchemeSlot(holder.m_idx, rep.getPrimary(), count, rep.getSecondary(), Schemes.flagG, (byte) (64 + rep.getX(1)), rep.getPrimary().getSq1()));
				if(!rep.getPrimary().getSq2().equalsPoint(new RealPoint()) && rep.getPrimary().getSq2().equalsPoint(rep.getSecondary().getSq2()))
					out.add(new Schemes.SchemeSlot(holder.m_idx, rep.getPrimary(), count, rep.getSecondary(), Schemes.flagG, (byte) (64 + rep.getX(1)), rep.getPrimary().getSq2()));
			} else {
				// Cv, Ca and Occ add 2 to the code, so getX(1) = 1 gives 67; the secondary section
				// is passed only for L and Ve.
				boolean cv = (m_pos == Pos.Cv) || (m_pos == Pos.Ca) || (m_pos == Pos.Occ);
				out.add(new Schemes.SchemeSlot(holder.m_idx, rep.getPrimary(), count, (check != 0) ? null : rep.getSecondary(), Schemes.flagG, (byte) (64 + rep.getX(1) + (cv ? 2 : 0))));
				// Extra slot when the primary section also carries the Dcv flag
				if(cv && rep.getPrimary().hasFlag(Pos.Dcv.ordinal())) {
					// The Dcv slot adds 4 instead, so getX(1) = 1 gives 69.
					out.add(new Schemes.SchemeSlot(holder.m_idx, rep.getPrimary(), count, (check != 0) ? null : rep.getSecondary(), Schemes.flagG, (byte) (64 + rep.getX(1) + 4)));
				}
			}
	}
}
