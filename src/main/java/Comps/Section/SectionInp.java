/*
 * Describes what a profile of a given use and kind must satisfy, and drives choosing one from the
 * archive. chooseKey filters archive profiles into the static chooser model via filterChoices,
 * then chooseSection asks the user when several remain. buildSectionIn and buildSections turn the
 * chosen key into loaded Section objects and record a copy of this input, carrying the chosen id,
 * on the solution. The chooser model, table and text area are static and shared by every instance,
 * so a fill and its display must not interleave with another. The Idx mode decides which criteria
 * count in equals and in the table row.
 */
package Comps.Section;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeySP;
import Comps.compsarchive.KeyUM;
import Comps.compsarchive.KeyUP;
import Comps.compsarchive.ProgressDialog;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.utils.Utils;

import java.awt.Component;
import java.awt.Frame;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Informazioni di input sulla scelta di profili
 */
public class SectionInp implements Externalizable {
	static final long serialVersionUID = 1L;

	/**
	 * Selects the criteria that equals compares and fillRow shows. multiple has no case in either,
	 * so equals treats two multiple inputs of the same kind and use as equal, and fillRow fills
	 * only column 0.
	 */
	public enum Idx {
		normal,
		lower,
		positional,
		tickness,
		way,
		multiple;
	}

	/**
	 * Display names come from the Comps.Res bundle, looked up by constant name.
	 */
	public enum Verse {
		internal,
		external,
		fix;

		@Override
		public final String toString() { return SectionInp.res.getString(name()); }
	}
    /**
     * filterChoices and buildSections fill these rows; chooseSection shows them in sTable and
     * returns the label of the selected row.
     */
    private static final ChooseInfoTableModel sChooser = new ChooseInfoTableModel();
    private static DataTable sTable = new DataTable(sChooser);
    /**
     * Created on the first chooseSection call. buildSections and buildSectionIn wrap it in the
     * exception thrown when nothing is chosen, so it still shows the last prompt.
     */
    private static JTextArea sTextArea = null;

    /**
     * Not serialized, but the copy constructor carries it over and chooseSection appends it to the
     * prompt.
     */
    public transient String m_hint;
	ArchiveIf.Kind m_kind;
	ArchiveIf.Use m_use;
	private ArchiveIf.Shape m_shape;
	private ArchiveIf.Way m_way;
	private ArchiveIf.Style m_style;
	private ArchiveIf.Tubol m_tubol;
	private Idx m_mode;
	private Verse m_verse;
	private ArchiveIf.Pos m_pos;
	private byte m_tracks;
	private double m_tickness;
	private String m_id;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Every enum is written as its ordinal and read back by indexing values(), so write and
        // read order and types must match, and reordering an enum changes stored meaning. Only
        // m_pos may be null; it is written as -1.
        out.writeByte((byte)m_kind.ordinal());
        out.writeByte((byte)m_use.ordinal());
        out.writeShort((byte)m_style.ordinal());
        out.writeShort((byte)m_tubol.ordinal());
        out.writeInt(m_mode.ordinal());
        out.writeInt(m_verse.ordinal());
        out.writeInt(m_pos == null ? -1 : m_pos.ordinal());
        out.writeByte((byte)m_shape.ordinal());
        out.writeByte(m_tracks);
        out.writeByte((byte)m_way.ordinal());
        out.writeDouble(m_tickness);
        out.writeObject(m_id);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_kind = ArchiveIf.Kind.values()[in.readByte()];
        m_use = ArchiveIf.Use.values()[in.readByte()];
        m_style = ArchiveIf.Style.values()[in.readShort()];
        m_tubol = ArchiveIf.Tubol.values()[in.readShort()];
        m_mode = Idx.values()[in.readInt()];
        m_verse = Verse.values()[in.readInt()];
        int p = in.readInt();
        m_pos = p < 0 ? null : ArchiveIf.Pos.values()[p];
		// For storage versions below 21, a stored laterale position is read as no position.
		if (StorageFactory.readVersion() < 21 && m_pos == ArchiveIf.Pos.laterale)
			m_pos = null;

        m_shape = ArchiveIf.Shape.values()[in.readByte()];
        m_tracks = in.readByte();
        m_way = ArchiveIf.Way.values()[in.readByte()];
        m_tickness = in.readDouble();
        m_id = (String)in.readObject();
    }

    /**
     * Externalizable needs this public no-argument constructor; fields stay null until
     * readExternal fills them.
     */
    public SectionInp() {}
	public SectionInp(ArchiveIf.Use use) { this(use, ArchiveIf.Kind.Normal, ArchiveIf.Way.internalWay, ArchiveIf.Shape.T, 0.0); }
	public SectionInp(ArchiveIf.Use use, ArchiveIf.Kind kind) { this(use, kind, ArchiveIf.Way.internalWay, ArchiveIf.Shape.T, 0.0); }
	public SectionInp(ArchiveIf.Use use, ArchiveIf.Way w) { this(use, ArchiveIf.Kind.Normal, w, ArchiveIf.Shape.T, 0.0); }
	public SectionInp(ArchiveIf.Use use, ArchiveIf.Kind kind, ArchiveIf.Way w) { this(use, kind, w, ArchiveIf.Shape.T, 0.0); }
	/**
	 * Copies every criterion and the hint, but takes key as the id; the build methods use it to
	 * record the chosen profile on the solution.
	 */
	public SectionInp(SectionInp sec, String key) {
		m_kind = sec.m_kind;
		m_use = sec.m_use;
		m_shape = sec.m_shape;
		m_mode = sec.m_mode;
		m_verse = sec.m_verse;
		m_pos = sec.m_pos;
		m_style = sec.m_style;
		m_tickness = sec.m_tickness;
		m_tracks = sec.m_tracks;
		m_tubol = sec.m_tubol;
		m_way = sec.m_way;
        m_hint = sec.m_hint;
		m_id = key;
	}

	public SectionInp(ArchiveIf.Use use, ArchiveIf.Kind kind, ArchiveIf.Way way, double tk) {
		this(use, kind, way, ArchiveIf.Shape.T, tk);
	}
	public SectionInp(ArchiveIf.Use use, ArchiveIf.Kind kind, ArchiveIf.Way way, ArchiveIf.Shape shape) {
		this(use, kind, way, shape, 0);
	}
	/**
	 * Mode normal means equals compares verse, tracks and thickness; zero tracks leave the table's
	 * tracks column empty.
	 */
	public SectionInp(ArchiveIf.Use use, ArchiveIf.Kind kind, ArchiveIf.Way way, ArchiveIf.Shape shape, double tk) {
		m_kind = kind;
		m_use = use;
		m_shape = shape;
		m_mode = Idx.normal;
		m_verse = Verse.internal;
		m_pos = null;
		m_style = ArchiveIf.Style.normal;
		m_tickness = tk;
		m_tracks = 0;
		m_tubol = ArchiveIf.Tubol.normale;
		m_way = way;
	}

	public final void setStyle(ArchiveIf.Style style) { m_style = style; }
	public final void setTubol(ArchiveIf.Tubol tubol) { m_tubol = tubol; }
	public final void setVerse(Verse verse) { m_verse = verse; }
	public final void setPos(ArchiveIf.Pos pos) { m_pos = pos; }
	public final void setMode(Idx mode) { m_mode = mode; }
	public final void setTracks(byte tracks) { m_tracks = tracks; }

	/**
	 * Columns: 0 use and kind, 1 verse, 2 tracks (only when positive), 3 position label, 4 shape,
	 * 5 thickness; unset columns keep their old values. Mode lower always shows the inferiore
	 * position label.
	 */
	public final void fillRow(Object[] row) {
		row[0] = m_use.toString() + ' ' + m_kind.toString();
		switch (m_mode) {
			case lower:
				row[3] = m_use.getPositionLabel(ArchiveIf.Pos.inferiore);
				if (m_tracks > 0) row[2] = Integer.toString(m_tracks);
				break;
			case normal:
				row[1] = m_verse.toString();
				if (m_tracks > 0) row[2] = Integer.toString(m_tracks);
				row[5] = Utils.formatNumber(m_tickness);
				break;
			case tickness:
				row[5] = Utils.formatNumber(m_tickness);
				break;
			case positional:
				row[3] = m_use.getPositionLabel(m_pos);
				if (m_tracks > 0) row[2] = Integer.toString(m_tracks);
				break;
			case way:
				row[1] = m_verse.toString();
				row[4] = m_shape.toString();
		}
	}

	/**
	 * chooseKey passes this value as b to every hasFlag test.
	 */
	final int getCount() {
		return m_use.getIndex(m_kind);
	}

	@Override public String toString() { return m_id; }

	/**
	 * Mode, kind and use must always match; the other criteria depend on mode, and thickness
	 * compares with Utils.isNear rather than exactly.
	 */
	@Override public boolean equals(Object o) {
		if (!(o instanceof SectionInp)) return false;
		SectionInp si = (SectionInp)o;
		if (si.m_mode != m_mode || m_kind != si.m_kind || m_use != si.m_use) return false;
		switch (m_mode) {
			case lower:
				return m_tracks == si.m_tracks;
			case normal:
				return m_verse == si.m_verse && m_tracks == si.m_tracks && Utils.isNear(m_tickness, si.m_tickness);
			case positional:
				return m_pos == si.m_pos && m_tracks == si.m_tracks;
			case tickness:
				return Utils.isNear(m_tickness, si.m_tickness);
			case way:
				return m_verse == si.m_verse && m_shape == si.m_shape;
			default:
				return true;
		}
	}

	/**
	 * Only the three fields that equals always compares are hashed, so equal objects get equal
	 * hashes.
	 */
	@Override public int hashCode() {
		int hash = 7;
		hash = 61 * hash + Objects.hashCode(m_kind);
		hash = 61 * hash + Objects.hashCode(m_use);
		hash = 61 * hash + Objects.hashCode(m_mode);
		return hash;
	}

    /**
     * An empty key means the solution's stored text is used. If there is still no valid id, every
     * KeyUM id for this use is offered, and cancelling throws an ArchiveException holding the
     * prompt. Each KeyM record of the chosen id becomes a Section with its cut angle and position,
     * and any load failure throws. The choice is recorded on the solution, and dlg.cancelled set,
     * only when key was empty.
     */
    final public List<Section> buildSections(ProgressDialog dlg, CompsArchive archive, CompsSolution sol, final String key) throws ArchiveException {
        List<KeyUM> lst = archive.findAll(new KeyUM(m_use));
        getCount();
        String sec = key.isEmpty() ? sol.sectionText(this) : key;
        final String found = sec;
        // Example: a stored or given text "X" with no KeyUM id "X" becomes empty, which forces the
        // chooser below.
        if (sec == null || !sec.isEmpty() && !lst.stream().anyMatch(k -> k.id().equals(found))) sec = new String();
        if (sec == null || sec.isEmpty()) {
            // These rows skip filterChoices: every id for this use is offered.
            sChooser.setRowsFromStream(lst.stream().map(k -> new ChooseInfo(sTable, k.id())));
            sec = chooseSection(sol.m_ss, dlg.getOwner(), m_kind, archive, sol, null, 256, 0.0);
            if (sec == null) throw new ArchiveException(sol.m_kind, new JScrollPane(sTextArea));
        }
        List<KeyM> lM = archive.findAll(new KeyM(sec));
        List<Section> list = new ArrayList<Section>();
        for (KeyM m : lM) {
            Section ret = new Section(m.m_profilo, sol.m_ss);
            ret.m_solKind = sol.m_kind;
            ret.m_kind = m_kind;
            ret.setCut(m.angle);
            ret.m_posizione = m.sizeCode;
            if (!ret.loadFromArchive(archive, dlg.m_finish, m.m_use, SectionP.RP_ALL, dlg.m_currPrice)) throw new ArchiveException();
            list.add(ret);
        }
        if (key.isEmpty()) {
            sol.addSection(new SectionInp(this, sec));
            dlg.cancelled = true;
        }
        return list;
    }

	/**
	 * Rebuilds the shared rows from the profiles of this use that exist under key and pass each
	 * filter enabled for flag set b. With flag 8 the shape range stays min..min. Otherwise flag 2
	 * picks T..L, or Tinf..Linf when min.isInferior(), and without flag 2 the range is T..Linf.
	 * Other flags: 256 tracks, 128 position, 16 thickness, 32 sash on frame, 64 tubol, 4 way, 1
	 * style.
	 */
	final void filterChoices(CompsArchive archive, String key, int b, ArchiveIf.Shape min, ArchiveIf.Sof sofI, ArchiveIf.Sof sofE) {
        sChooser.clearRows();
		double[] tks = new double[2];
		archive.getGapRange(key, tks);
		// This turns the gap range into the bead thickness window. Example: input thickness 24 and
		// gaps 4 and 10 give tks[0] 20 and tks[1] 14, so a bead from 14 to 20 passes.
		tks[0] = m_tickness - tks[0];
		tks[1] = m_tickness - tks[1];
        // The sash-on-frame value to match is the internal or external one according to verse.
        ArchiveIf.Sof sof = m_verse == Verse.internal ? sofI : sofE;
        ArchiveIf.Shape min1 = min, max = min;
		if (!archive.hasFlag(b, 8, key)) {
			if (archive.hasFlag(b, 2, key)) {
				if (min.isInferior()) {
					min1 = ArchiveIf.Shape.Tinf;
					max = ArchiveIf.Shape.Linf;
				} else {
					min1 = ArchiveIf.Shape.T;
					max = ArchiveIf.Shape.L;
				}
			} else {
				min1 = ArchiveIf.Shape.T;
				max = ArchiveIf.Shape.Linf;
			}
		}
		// Set when any accepted row has style no or exactly the requested style; only then does
		// the pruning after the loop run.
		boolean pre = false;
		final double noVal = 0;
		Iterator<KeyUP> iter = archive.iterateMatches(new KeyUP(m_use));
		while (iter.hasNext()) {
			KeyUP k = iter.next();
			String s = k.id();
			if (!new KeySP(key, s).exists(archive)) continue;
			KeyP rec = (KeyP)new KeyP(s).locate(archive);
			// Shape bounds are inclusive and depend on Shape declaration order. The profile's
			// flags (KeyP.flags) must also allow this kind.
			if (min1.compareTo(rec.m_shape) > 0 || rec.m_shape.compareTo(max) > 0 || !rec.flags.get((byte)m_kind.ordinal())) continue;
			// Stays 0 unless the bead thickness window applies, in which case it holds the profile
			// thickness shown as a difference in column 2.
			double tk = noVal;
			if (archive.hasFlag(b, 256, key) && rec.m_tracks != m_tracks) continue;
			// With no requested position, only profiles with an empty position set pass; otherwise
			// the profile's set must contain the requested position's ordinal.
			if (archive.hasFlag(b, 128, key) && (m_pos == null ? !rec.m_pos.isEmpty() : !rec.m_pos.get(m_pos.ordinal()))) continue;
			if (archive.hasFlag(b, 16, key)) {
				// Beads and glass reducers must fall inside the window when either bound is
				// positive. Other uses need an isNear match unless the requested thickness is 0.
				if (m_use == ArchiveIf.Use.GlazingBead || m_use ==  ArchiveIf.Use.RiduttoreVetro) {
					if ((tks[1] > noVal || tks[0] > noVal) && ((tk = rec.m_tickness) < tks[1] || tk > tks[0])) continue;
				} else if (!Utils.isNear(m_tickness, noVal) && !Utils.isNear(rec.m_tickness, m_tickness)) continue;
			}
            // A differing sash-on-frame still passes when the profile says antaNo and the
            // requested value is not antaComplanare.
            if (archive.hasFlag(b, 32, key) && rec.m_sashOnFrame != sof && (sof == ArchiveIf.Sof.antaComplanare || rec.m_sashOnFrame != ArchiveIf.Sof.antaNo)) continue;
			if (archive.hasFlag(b, 64, key) && rec.m_tubol != m_tubol) continue;
			// Profiles marked anyWay pass whatever way is requested.
			if (archive.hasFlag(b, 4, key) && rec.m_way != ArchiveIf.Way.anyWay && rec.m_way != m_way) continue;

			if (rec.m_style == ArchiveIf.Style.no || rec.m_style == m_style) pre = true;
			ChooseInfo info = new ChooseInfo(sTable, s);
			info.m_tickness = tk;
			info.m_style = rec.m_style;
			info.m_descr = rec.displayName(archive);
			sChooser.addRow(info);
		}
		if (pre && archive.hasFlag(b, 1, key)) {
            // Keeps rows whose style is no, normal or the requested one.
            sChooser.getRows().removeIf(s -> s.m_style != ArchiveIf.Style.no && s.m_style != m_style && s.m_style != ArchiveIf.Style.normal);
		}
	}

	final private static java.util.ResourceBundle res = java.util.ResourceBundle.getBundle("Comps.Res");

	/**
	 * Writes a prompt listing the active criteria, then picks from the shared rows. No rows gives
	 * null. One row is returned without a dialog. Several rows open an OK/Cancel dialog and return
	 * the selected row's label, or row 0 if none is selected, or null on cancel. After a null
	 * return the text area still holds this prompt for the caller's exception.
	 */
	final String chooseSection(String key, Component owner, ArchiveIf.Kind kind, CompsArchive archive, CompsSolution sol, ArchiveIf.Pos pos, int b, double tk) {
		if (sTextArea == null) {
			sTextArea = new JTextArea();
			sTextArea.setRows(6);
			sTextArea.setColumns(30);
			sTextArea.setTabSize(12);
			sTextArea.setEditable(false);
			sTextArea.setLineWrap(true);
		}
		// With a solution the pattern is CHOICEUSE3; otherwise it is CHOICEUSE1 without a kind,
		// CHOICEUSE2 with one. Each gets use, kind and solution kind as arguments.
		String form = sol == null ? (kind == null ? res.getString("CHOICEUSE1") : res.getString("CHOICEUSE2")) : res.getString("CHOICEUSE3");
		sTextArea.setText(MessageFormat.format(form, m_use.toString(), kind == null ? null : kind.toString(), sol == null ? null : sol.m_kind.toString()) + '\n');
        if (m_hint != null) sTextArea.append(m_hint + '\n');
		if (sol != null && archive.hasFlag(b, 32, key)) sTextArea.append(res.getString("SOF") + (m_verse == SectionInp.Verse.internal ? sol.m_sashOnFrameInt : sol.m_sashOnFrameExt).getLabel() + '\n');
		if (pos != null) sTextArea.append(res.getString("POS") + m_use.getPositionLabel(pos) + '\n');
		if (archive.hasFlag(b, 16, key) && m_tickness > 0) sTextArea.append(MessageFormat.format(res.getString("TICKNESS"), m_tickness, tk) + '\n');
		if (archive.hasFlag(b, 256, key)) sTextArea.append(MessageFormat.format(res.getString("TRACKS"), m_tracks) + '\n');
		if (archive.hasFlag(b, 64, key)) sTextArea.append(res.getString("TUBOL") + m_tubol.getLabel() + '\n');
		if (archive.hasFlag(b, 4, key)) sTextArea.append(res.getString("WAY") + m_way.toString() + '\n');
		if (archive.hasFlag(b, 1, key)) sTextArea.append(res.getString("STYLE") + m_style.getLabel() + '\n');
		if (sChooser.getRowCount() == 0) return null;
		int row = 0;
		if (sChooser.getRowCount() > 1) {
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.add(new JScrollPane(sTextArea));
			p.add(new JScrollPane(sTable));
			// The reference thickness is static, so it must be set before the refresh for column 2
			// to use this call's tk.
			ChooseInfo.m_refTickness = tk;
			sChooser.fireTableDataChanged();
			sTable.setRowHeight(ChooseInfo.ICON_SIZE);
			sTable.setRowSelectionInterval(0, 0);
			// OK_OPTION and YES_OPTION share the value 0, so this accepts OK.
			if (JOptionPane.showConfirmDialog(owner, p, res.getString("Choose"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.YES_OPTION) return null;
			row = (row = sTable.getSelectedRow()) < 0 ? 0 : row;
		}
		return sChooser.getRow(row).m_data.label;
	}

	/**
	 * An empty series key throws. When flag 16 is off, this object's thickness is cleared so
	 * neither filtering nor the prompt uses it. The prompt shows the stored position in positional
	 * mode, inferiore in lower mode, and none otherwise.
	 */
	public final String chooseKey(java.awt.Frame fr, CompsArchive a, CompsSolution sol, String key) throws ArchiveException {
		if (key.isEmpty()) throw new ArchiveException(sol.m_kind, res.getString("Und_serie"));
		int b = getCount();
		if (!a.hasFlag(b, 16, key)) m_tickness = 0;
		filterChoices(a, key, b, m_shape, sol.m_sashOnFrameInt, sol.m_sashOnFrameExt);
		return chooseSection(key, fr, m_kind, a, sol, m_mode == Idx.positional ? m_pos : (m_mode == Idx.lower ? ArchiveIf.Pos.inferiore : null), b, m_tickness);
	}

	public final Section buildSection(ProgressDialog dlg, CompsArchive archive, CompsSolution sol) throws ArchiveException {
		return buildSectionIn(dlg, archive, sol, sol.m_ss);
	}
	/**
	 * A stored choice is reused only if its KeyP record exists in the archive; otherwise the user
	 * chooses through chooseKey.
	 */
	public final Section buildSectionIn(ProgressDialog dlg, CompsArchive archive, CompsSolution sol, String key) throws ArchiveException {
		String sec = sol.sectionText(this);
		if (sec != null && !new KeyP(sec).exists(archive)) sec = null;
		if (sec == null) sec = chooseKey(dlg.getOwner(), archive, sol, key);
		if (sec == null) throw new ArchiveException(sol.m_kind, new JScrollPane(sTextArea));
		Section ret = new Section(sec, key);
		ret.m_tracks = m_tracks;
		ret.m_solKind = sol.m_kind;
		ret.m_kind = m_kind;
		ret.m_way = m_way;
		if (!ret.loadFromArchive(archive, dlg.m_finish, m_use, SectionP.RP_ALL, dlg.m_currPrice))
			throw new ArchiveException(sol.m_kind, MessageFormat.format(res.getString("Fail"), sec, m_use.toString()));
		// Set after loading, so loadFromArchive does not see this value; the choice is then
		// recorded on the solution.
		ret.m_refTickness = m_tickness;
        sol.addSection(new SectionInp(this, sec));
        dlg.cancelled = true;
		return ret;
	}
}
