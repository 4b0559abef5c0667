/*
 * A rule of the usage kind that adds one scheme slot when three checks on a SamReport all pass.
 * The primary section's type code must be among the checked uses in m_flags, the report's first
 * coordinate must be a checked position in m_pos, and its second coordinate must equal the shape
 * ordinal unless the shape is N. The @Data fields are edited in dialogs and serialized after the
 * base Rules state; applyRule reads them during scheme evaluation.
 */
package Comps.Scheme;

import Comps.ArchiveIf;
import Comps.Section.Section;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class RulesU extends Rules implements Externalizable {
	static final long serialVersionUID = 1L;

	@Data(
		control=DataPanel.Ctrl.ComboBox,
		format="Tipo Sagoma",
		editable=true
	)
	public ArchiveIf.Shape m_shape;
	@Data(
		control=DataPanel.Ctrl.CheckList,
		toggles=Data.Toggle.horz,
		format="Posizione",
		required=true
	)
	public BitSet m_pos;
	@Data(
		control=DataPanel.Ctrl.CheckList,
		toggles=Data.Toggle.inPane,
		format="Utilizzi",
		required=true
	)
	@Column(hidden=true)
	public BitSet m_flags;
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(m_pos);
		out.writeByte(m_shape.ordinal());
		out.writeObject(m_flags);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
		super.readExternal(in);
		// Before version 41 the positions were one byte, whose bits become the low BitSet bits
		// (0x05 gives positions 0 and 2); masking with 0xFFL keeps a negative byte such as -1 as
		// 255.
		if (StorageFactory.readVersion() < 41) {
			byte flag = in.readByte();
			m_pos = BitSet.valueOf(new long[]{flag & 0xFFL});
		} else {
			m_pos = (BitSet) in.readObject();
		}
		// The shape is stored as its ordinal byte, so reading depends on ArchiveIf.Shape keeping
		// its constant order.
		m_shape = ArchiveIf.Shape.values()[in.readByte()];
		m_flags = (BitSet) in.readObject();
	}

	public RulesU() {
		m_type = Type.utilizzo;
		m_pos = new BitSet();
		m_shape = ArchiveIf.Shape.T;
		// The size is only a capacity hint; every bit starts clear, so a new rule matches no use
		// until some are checked.
		m_flags = new BitSet(101);
	}

	@Override
	final void applyRule(
		Schemes sch,
		SamReport info,
		ArrayList<Schemes.SchemeSlot> slots
	) {
		Section s1 = info.getPrimary();
		if (m_flags.get(s1.getType().getCode(s1.getKind())))
			if (m_pos.get(info.getX(0)))
				if ((byte) m_shape.ordinal() == info.getX(1) || m_shape == ArchiveIf.Shape.N)
					slots.add(
						new Schemes.SchemeSlot(
							sch.m_idx,
							info.getPrimary(),
							sch.m_flag ? 0 : (int) m_num,
							info.getAccessories(),
							(byte) (
								info.getAccessories() != null ?
									2 + info.getPrimaryId(0) : 0
							)
						)
					);
	}

	@Override
	public Object getValue(int index) throws NoSuchMethodException {
		switch (index) {
		case 1:
			// Joins the labels of the checked positions in index order, e.g. bits 0 and 2 give
			// "posizioneP[0], posizioneP[2]"; bits at or past posizioneP.length are ignored.
			return IntStream
				.range(0, posizioneP.length)
				.filter(i -> m_pos.get(i))
				.mapToObj(i -> posizioneP[i])
				.collect(Collectors.joining(", "));
		default:
			throw new NoSuchMethodException();
		}
	}
}
