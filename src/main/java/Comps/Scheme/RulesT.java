/*
 * Rule for infill line schemes. Two bit sets select the allowed report values: m_section is tested
 * with the first value (su labels) and m_side with the second (posizioneP labels). accepts filters
 * a SealScheme on style, with user2 as wildcard, and on opening. readExternal depends on the
 * stored version: old streams hold each set as one byte and may have no opening byte.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Regole per la descrizione degli schemi relativi alle linee di tamponamento
 */
public class RulesT extends Rules implements Externalizable {
	static final long serialVersionUID = 1L;
	/**
	 * Bit i selects su[i] (0..2); getValue ignores bits above the label count.
	 */
	@Data(control = DataPanel.Ctrl.CheckList, toggles = Data.Toggle.horz, format="Su", required=true)
	public BitSet m_section;
	@Data(control = DataPanel.Ctrl.CheckList, toggles = Data.Toggle.horz, format="Posizione", required=true)
	public BitSet m_side;
	@Data(control = DataPanel.Ctrl.ComboBox, format="Stili")
	public ArchiveIf.Style m_style;
	public enum Tamp {
		open("Apribile"), fix("Fisso"), any("Qualsiasi");
		private final String descr;
		Tamp(String descr) { this.descr = descr; }
		@Override public final String toString() { return descr; }
	};
	@Data(control = DataPanel.Ctrl.ComboBox, format="Apertura", editable = true)
	public Tamp m_open = Tamp.any;
	@Data(control = DataPanel.Ctrl.CheckBox, format="Compensatore")
	public boolean m_bCompensatore;

	@Override public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeBoolean(m_bCompensatore);
		// The write order is compensator, section set, style, side set, opening, and readExternal
		// reads them in the same order.
		out.writeObject(m_section); out.writeByte((byte)(m_style).ordinal());
		out.writeObject(m_side); out.writeByte(m_open.ordinal());
	}

	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in); m_bCompensatore = in.readBoolean();
		// Before version 41 each set was one byte, and masking with 0xFF keeps bits 0-7, so a
		// stored byte of 5 sets bits 0 and 2.
		if(StorageFactory.readVersion() < 41) {
			byte b = in.readByte(); m_section = BitSet.valueOf(new long[] {b & 0xFFL});
		} else m_section = (BitSet) in.readObject();
		m_style = ArchiveIf.Style.values()[in.readByte()];
		if(StorageFactory.readVersion() < 41) {
			byte b = in.readByte(); m_side = BitSet.valueOf(new long[] {b & 0xFFL});
		} else m_side = (BitSet) in.readObject();
        // Streams before version 13 have no opening byte, so the field is set to any without
        // reading.
        if (StorageFactory.readVersion() < 13) m_open = Tamp.any;
        else m_open = Tamp.values()[in.readByte()];
	}

	public RulesT() {
		// user2 acts as the any-style value both in accepts and in getValue.
		m_type = Type.tamp; m_bCompensatore = false; m_section = new BitSet(); m_side = new BitSet(); m_style = ArchiveIf.Style.user2; m_open = Tamp.any;
	}

	// ----- BUSINESS -----------------------------------------------------------
	@Override
	final void applyRule(Schemes holder, SamReport rep, ArrayList<Schemes.SchemeSlot> out) {
		// BitSet.get throws on a negative report value. A first value other than 1 gives flag byte
		// 1 and code primaryId(0) + 2, while a value of 1 gives 0 for both. The point's x is the
		// report thickness when the compensator is set, otherwise 0.
		if(m_section.get(rep.getX(0)) && (m_side.get(rep.getX(1))))
			out.add(new Schemes.SchemeSlot(holder.m_idx, rep.getPrimary(), holder.m_flag ? 0 : (int) m_num, null, (byte)(rep.getX(0) != 1 ? 1 : 0), (byte)(rep.getX(0) != 1 ? rep.getPrimaryId(0) + 2 : 0), new RealPoint(m_bCompensatore ? rep.getThickness() : 0.0, 0.0)));
	}

	/**
	 * Confronta la regola con il tipo di schema
	 * @param scheme target scheme
	 * @return true only if elements match
	 */
	@Override
	final boolean accepts(SchemeBase scheme) {
		SealScheme seal = (SealScheme) scheme;
		// A scheme with foglio set counts as open and any other as fixed; Tamp.any skips this
		// check.
		if((m_style != seal.m_style && m_style != ArchiveIf.Style.user2) || (m_open != Tamp.any && m_open != (seal.foglio ? Tamp.open : Tamp.fix)))
			return false;
		return true;
	}

	@Override
	public Object getValue(int column) throws NoSuchMethodException {
		switch(column) {
			case 0: // Lato
                // Joins the labels of the set bits, so bits 0 and 3 give "Inferiore, Destro"; an
                // empty set gives an empty string.
                return IntStream.range(0, posizioneP.length).filter(m_side::get).mapToObj(i -> posizioneP[i]).collect(Collectors.joining(", "));
			case 1: // Su
                return IntStream.range(0, su.length).filter(m_section::get).mapToObj(i -> su[i]).collect(Collectors.joining(", "));
			case 2: // Stili
				if (m_style == ArchiveIf.Style.user2)
					return "Qualsiasi";
				return m_style.getAltLabel();
			default:
				throw new NoSuchMethodException();
		}
	}

}
