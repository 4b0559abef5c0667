/*
 * Describes one accessory work: its work and use descriptions, unit, note, name, a position
 * (offset) along a piece, a low/high limit pair and an export flag. fromArchive builds instances
 * from archive records, copy duplicates them, sort orders them, and writeExternal/readExternal
 * store and restore them. readExternal checks StorageFactory.readVersion() to know which fields an
 * older stream holds, so its read order must match the write order.
 */
package Comps.Accessory;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyW;
import Comps.compsarchive.RecordWorks;

import com.mirivia.storage.StorageFactory;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

// lavorazioni degli accessori
public class Works  implements Utils.Copyable, Externalizable {
	static final long serialVersionUID = 1L;
	private String	m_work;		// macrolavorazione
	private String m_note;
	private String unit;	// unità di misura
	/**
	 * Position measured from the start of the piece, in the same units as the fLen given to
	 * offsetStart and isInside.
	 */
	private double 	m_offset;
	/**
	 * Returned by getLimit(false); offsetStart also subtracts half of it. highValue is returned by
	 * getLimit(true).
	 */
	private double 	lowValue;
	private double 	highValue;
	private String 	m_use;
	private String	m_name;
	/**
	 * Starts true, so new objects and streams older than version 18 count as exported.
	 */
	private boolean m_bExport = true;

	public Works(){
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// This write order is the stream layout. readExternal reads the same sequence.
		out.writeDouble(lowValue);
		out.writeDouble(highValue);
		out.writeDouble(m_offset);
		out.writeObject(m_use);
		out.writeObject(m_work);
		out.writeObject(m_note);
		out.writeObject(unit);
		out.writeObject(m_name);
		out.writeBoolean(m_bExport);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		lowValue = in.readDouble();
		highValue = in.readDouble();
		m_offset = in.readDouble();
		m_use = (String) in.readObject();
		m_work = (String) in.readObject();
		// Streams before version 33 hold no note, so m_note stays null for them.
		if (StorageFactory.readVersion() >= 33 )
			m_note = (String) in.readObject();
		unit = (String) in.readObject();
		m_name = (String) in.readObject();
		// Before version 18 no boolean was written, so returning here keeps the reader from
		// consuming bytes of the next record.
		if (StorageFactory.readVersion() < 18 ){
			m_bExport = true;
			return ;
		}
		m_bExport = in.readBoolean();
	}
	
	public static void sort( List<Works> lw) {
		Collections.sort(lw, offsetComparator);
	}

	/**
	 * Ascending by offset, then by work text: offsets 30 and 50 sort 30 first; two at 50 are
	 * ordered by m_work.
	 */
	static private final Comparator<Works> offsetComparator = (Works a, Works b) -> {
		int cmp;
		if ((cmp = Double.compare(a.m_offset, b.m_offset)) == 0)
			return a.m_work.compareTo(b.m_work);
		return cmp;
	};

	@Override
	final public Utils.Copyable copy() {
		try {
			return (Works)clone();
		} catch (CloneNotSupportedException ex){
		}
		return null;
	}

	final public void setOffset(final double offset) {
		m_offset = offset;
	}

	/**
	 * Start of the work: offset from the far end when inverted, minus half the low value. With
	 * fLen 1000, offset 200 and lowValue 40, inverted gives 780, otherwise 180.
	 */
	final public double offsetStart(final double fLen , boolean inverted) {
		return (inverted ? fLen - m_offset : m_offset) - lowValue/2;
	}

	final public double getOffset() {
		return m_offset;
	}

	/**
	 * Both bounds are strict: an offset of 0 or exactly fLen counts as outside.
	 */
	final public boolean isInside(double fLen) {
		if (m_offset > 0. && m_offset < fLen)
			return true;
		return false;
	}

	public final String id() {
		return m_work;
	}
	
	public final String getNote() {
		return m_note;
	}
	
	public final String name() {
		return m_name;
	}

	public final boolean isExported() {
		return m_bExport;
	}

	final public String getUnit() {
		return unit;
	}

	final public String getUse() {
		return m_use;
	}

	final public double getLimit(boolean bLimit) {
		return bLimit ? highValue : lowValue;
	}

	/**
	 * Three lookups in order: locate the group key and fill w from it, find the macro description
	 * in index M, then the use description in index U. If any step fails the result is empty;
	 * note, unit and offset come from the caller.
	 */
	public static Optional<Works> fromArchive(CompsArchive archive, String group, String note, String unit, double offset) {
		RecordWorks w = new RecordWorks();
		KeyW kw;
		if ((kw = (KeyW) new KeyW(group).locate(archive)) == null)
			return Optional.empty();

		kw.update(archive, w);

		KeyR kr;
		
		if ((kr = (KeyR) archive.find(CompsArchive.Idxs.M, new KeyR(w.m_macro))) == null)
			return Optional.empty();

		KeyR ku;
		
		if ((ku = (KeyR) archive.find(CompsArchive.Idxs.U, new KeyR(w.m_use))) == null)
			return Optional.empty();

		Works works = new Works();
		works.m_note = note;
		works.m_work = kr.m_descr;
		works.lowValue = w.m_lValue;
		works.highValue = w.m_hValue;
		// The name is the located key's id.
		works.m_name = kw.id();
		works.unit = unit;
		works.m_offset = offset;
		works.m_use = ku.m_descr;
		works.m_bExport = w.m_bExport;
		
		return Optional.of(works);
	}

}
