/*
 * Edits one profile solution for each window kind, held in an array indexed by Kind ordinal. A
 * kind list sits on the left and combo boxes are bound to the annotated fields. setSolutions must
 * supply the archive and the array before any kind is selected. verify(false) copies the selected
 * kind's solution into the fields and decides which controls and items are enabled. verify(true)
 * copies the fields back into the solution of shownKind and drops its chosen sections when any
 * setting differs. A series change resets the selected solution to kind defaults, the load combo
 * replaces it from a saved file, and the buttons clear its sections or list them in a table whose
 * rows open a key chooser.
 */
package Comps.compsarchive;

import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.ArchiveIf.Kind;
import Comps.ArchiveIf.Sof;
import Comps.ArchiveIf.Style;
import Comps.ArchiveIf.Tubol;
import Comps.Section.SectionInp;
import Comps.WinAidApp;
import Comps.compsarchive.CompsArchive.Defaults;
import Comps.compsarchive.CompsSolution.GbPos;
import Comps.compsarchive.CompsSolution.Shape;

import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SearchableComboBox;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.swingEx.TypeComboModel;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.ColumnDef;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class CompsSolutionPage extends FormPanel {
	/**
	 * Supplies every title, label and message used here; getString throws MissingResourceException
	 * for an absent key, which in the static column table would fail class initialization.
	 */
	private static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	/**
	 * Seven columns for the section viewer. Each row carries columns.length - 1 = 6 values filled
	 * by SectionInp.fillRow, plus a separate icon/text cell.
	 */
	private static final ColumnDef[] columns = {
			new ColumnDef(res.getString("Utilizzo"), 200, 2),
			new ColumnDef(res.getString("Apertura"), 100, 2),
			new ColumnDef(res.getString("Binari"), 60, 4),
			new ColumnDef(res.getString("Posizione"), 100, 4),
			new ColumnDef(res.getString("Sagoma"), 100, 4),
			new ColumnDef(res.getString("Spessore"), 80, 2),
			new ColumnDef(res.getString("Profilo"), 200, 2) };
	private static final ImageIcon clearIcon = new ImageIcon(CompsSolutionPage.class
			.getResource("/Comps/img/Ripulisci soluzione profili.gif"));
	private static final ImageIcon viewIcon = new ImageIcon(CompsSolutionPage.class
			.getResource("/Comps/img/Visualizza soluzione profili.gif"));

	public TypeComboModel loadCombo;
	/**
	 * Lists every Kind. The selection picks which entry of solutions the form edits, and the
	 * listener below restores a selection when it is lost.
	 */
	public JList<Kind> kindList = new JList<Kind>(Kind.values());
	/**
	 * Shared by the view button, which refills its rows and sets its solution, and by editRow,
	 * which writes chosen keys into that solution.
	 */
	private SolutionTableModel solutionModel = new SolutionTableModel(columns);
	private DataTable table = new DataTable(solutionModel);
	private JScrollPane tableScroll = new JScrollPane(table);

	/**
	 * While a kind is shown, the annotated fields mirror its CompsSolution; verify copies them in
	 * both directions, field by field.
	 */
	@Data(control = Ctrl.ComboBoxEx, format = "Sagoma", width = 1)
	private Shape m_shape = Shape.Li;
	@Data(control = Ctrl.ComboBoxEx, format = "Stile", width = 1)
	private Style m_styleFix = Style.normal;
	@Data(control = Ctrl.ComboBoxEx, format = "Profilo_infer_", width = 1)
	private boolean m_bInfL;
	@Data(control = Ctrl.ComboBoxEx, format = "Posizione_FV", width = 2)
	private GbPos m_posGBFix = GbPos.internal;
	@Data(control = Ctrl.ComboBoxEx, format = "Stile_FV", width = 2)
	private Style m_styleGbFix = Style.normal;
	@Data(control = Ctrl.ComboBoxEx, format = "su_telaio_est_", width = 3)
	private Sof m_sashOnFrameExt = Sof.antaSormonto;
	@Data(control = Ctrl.ComboBoxEx, format = "su_telaio_int_", width = 3)
	private Sof m_sashOnFrameInt = Sof.antaSormonto;
	@Data(control = Ctrl.ComboBoxEx, format = "Sagoma", width = 3)
	private Style m_styleOpen = Style.normal;
	@Data(control = Ctrl.ComboBoxEx, format = "Posizione_FV", width = 3)
	private GbPos m_posGBSash = GbPos.internal;
	@Data(control = Ctrl.ComboBoxEx, format = "Stile_FV", width = 3)
	private Style m_styleGbOpen = Style.normal;
	/**
	 * One string per overlap index below Sof.antaNo: KeyS.T2cp.Riporto stands for a true series
	 * flag and RiportoT for false; verify converts between these strings and solution.flags.
	 */
	@Data(control = Ctrl.ComboBoxEx, enumClass = Sof.class, key = "antaNo", width = 4)
	private String m_sof[] = new String[Sof.antaNo.ordinal()];
	@Data(control = Ctrl.ComboBoxEx, format = "Tubolarit_", width = 4)
	private Tubol m_tubolSash = Tubol.normale;
	@Data(control = Ctrl.ComboBoxEx, format = "Montante", width = 4)
	private Tubol m_tubolMullionOpen = Tubol.normale;
	@Data(control = Ctrl.ComboBoxEx, format = "Montante", width = 2)
	private Tubol m_tubolMullionFix = Tubol.normale;
	@Data(control = Ctrl.ComboBoxEx, format = "Tubolarit_", width = 2)
	private Tubol m_tubolFrame = Tubol.normale;
	/**
	 * Series key. It is empty until a series is chosen, and verify then disables most of the other
	 * controls.
	 */
	@Data(control = Ctrl.ComboBoxEx, format = "Serie")
	private String m_ss = "";

	private CompsArchive archive;
	/**
	 * Indexed by Kind.ordinal(); the entries are edited in place, so changes are seen by whoever
	 * passed the array to setSolutions.
	 */
	private CompsSolution[] solutions;
	private WinAidApp app;
	/**
	 * Kind whose values the fields currently hold. It is null after setDialog until the first
	 * selection, which tells the list listener not to write values back.
	 */
	private Kind shownKind = null;

	@SuppressWarnings("deprecation")
	public CompsSolutionPage(WinAidApp app) {
		super(new BorderLayout());
		this.app = app;
		setTitle(res.getString("Profili"));
		setBorderTitle(this, res.getString("SolutionPageHelp"));
		kindList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		kindList.setBackground(this.getBackground());
		setBorderTitle(kindList, res.getString("Tipo"));

		JPanel p[] = new JPanel[5];
		p[0] = new JPanel();
		for (int i = 1; i < 5; ++i)
			p[i] = new JPanel(new PanelLayout());
		this.add(p[0], BorderLayout.NORTH);

		JPanel peb = new JPanel(new GridLayout(1, 2, 4, 2));
		setBorderTitle(peb, res.getString("Telaio"));
		peb.add(p[1]);
		peb.add(p[2]);
		this.add(peb, BorderLayout.CENTER);

		peb = new JPanel(new GridLayout(1, 2, 4, 2));
		setBorderTitle(peb, res.getString("Anta"));
		peb.add(p[3]);
		peb.add(p[4]);
		this.add(peb, BorderLayout.SOUTH);

		peb = new JPanel();
		peb.add(kindList);
		this.add(peb, BorderLayout.WEST);
		kindList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events of a selection gesture, so each change commits and
				// loads only once.
				if (e.getValueIsAdjusting())
					return;
				// A selection that became empty is set back to the first changed index, so the
				// form keeps editing some kind.
				if (kindList.getSelectedValue() == null)
					kindList.setSelectedIndex(e.getFirstIndex());
				else {
					// When the kind changes, tryCommit(true) first writes the dialog values back
					// into the solution of the kind shown until now (verify uses shownKind, which
					// is still the old kind here). Then tryCommit(false) loads the newly selected
					// kind. shownKind must be updated only after both calls.
					if (shownKind == null || tryCommit(true))
						tryCommit(false);
					shownKind = selectedKind();
				}
			}
		});
		createControls(getClass(), res, p);

		// Runs when the series combo changes. It resets the selected kind's solution to defaults
		// for the new series and reloads the form.
		addChangeListener("m_ss", ((Consumer<Component>) c -> { 
			String s = (String) ((SearchableComboBox) c).getValue();
			if (s == null)
				return;
			// Only a series different from m_ss, the value last loaded or committed, resets the
			// solution; picking the same series again keeps its sections.
			if (s.compareTo(m_ss) != 0) {
				// Shows the warning only when an existing series is replaced, not on the first
				// choice.
				if (!m_ss.isEmpty())
					JOptionPane.showMessageDialog(CompsSolutionPage.this, res.getString("Loose"));
				final CompsSolution solution = solutions[selectedKind().ordinal()];
				final CompsArchive archive = CompsSolutionPage.this.archive;
				// Example: for Kind.Shutter this yields m_bInfL true, layout Ze, sash GB position
				// no, inner overlap antaSormonto and outer antaDoppioSormonto; for SwingDoor both
				// overlaps become antaComplanare.
				solution.m_bInfL = solution.m_kind != Kind.Enblock && solution.m_kind != Kind.WindDoor
						&& solution.m_kind != Kind.Pivoting;
				solution.layout =  solution.m_kind == Kind.Shutter ? Shape.Ze : Shape.Zi;
				solution.m_posGBSash = solution.m_kind == Kind.Shutter ? GbPos.no : GbPos.internal;
				solution.m_posGBFix = GbPos.internal;
				solution.m_sashOnFrameInt = solution.m_kind == Kind.SwingDoor ? Sof.antaComplanare
						: Sof.antaSormonto;
				solution.m_sashOnFrameExt = solution.m_kind == Kind.SwingDoor ? Sof.antaComplanare
						: Sof.antaDoppioSormonto;
				solution.m_ss = s;
				solution.m_styleFix = solution.styleFrameInt = 
					solution.styleFrameExt = solution.m_styleOpen = Style.normal;
				// Each overlap index below Sof.antaNo takes the archive's series flag for the
				// KeyS.Flags value with the same ordinal.
				for (int overlap = 0; overlap < Sof.antaNo.ordinal(); overlap++)
					solution.flags[overlap] = archive.hasSeriesFlag(s,
							KeyS.Flags.values()[overlap]);
				solution.m_tubolFrame = solution.m_tubolMullionOpen = solution.m_tubolMullionFix =
						solution.m_tubolSash = Tubol.normale;
				// Sections chosen under the old series no longer apply.
				solution.sections.clear();
				// Reloads the fields from the reset solution. This also sets m_ss to the new
				// series, so a repeated event with the same value changes nothing.
				tryCommit(false);
			}
		}));

		// Offers the saved solution files found in the folder for solutionNames[1].
		loadCombo = new TypeComboModel(this.app.getFolder(WinAidApp.solutionNames[1]));
		loadCombo.setIconProvider((c, v) -> WinAidApp.solutionIcon);
		loadCombo.addActionListener(f -> {
			String filename = loadCombo.getField();
			int kindOrd = selectedKind().ordinal();
			try {
				// Only the selected kind's entry is replaced; the other kinds keep their current
				// solutions. A file of the wrong type or a shorter array throws and is reported by
				// the dialog below.
				CompsSolution[] loaded = (CompsSolution[]) loadCombo.getRoot().getChild(filename)
						.read();
				// A null read leaves the current solution as it was.
				if (loaded != null) {
					solutions[kindOrd] = loaded[kindOrd];
					tryCommit(false);
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, e.getMessage());
			}
		});
		p[0].add(new JLabel(res.getString("Carica")));
		p[0].add(loadCombo);
		// Matches the 40-pixel height given to each IconTextCell.
		table.setRowHeight(40);
		tableScroll.setPreferredSize(new Dimension(640, 400));
		// Clears only the sections of the selected kind. The other settings and the form fields
		// are left as they are.
		@SuppressWarnings("serial")
		ConsumerAction m = new ConsumerAction(clearIcon, res.getString("Ripulisci_soluzione"),
				e -> solutions[selectedKind().ordinal()].sections.clear());
		p[0].add(new JButton(m));
		
		// Rebuilds the table from the selected kind's sections and points the model's solution at
		// it, so editRow adds keys to that same solution.
		m = new ConsumerAction(viewIcon, res.getString("Vedi_soluzione"), e -> {
			int kindOrd = selectedKind().ordinal();
			solutionModel.clearRows();
			solutionModel.solution = solutions[kindOrd];
			for (SectionInp inp : solutions[kindOrd].sections) {
				// One slot fewer than the column count; fillRow fills these and the section's text
				// goes into the separate icon cell.
				Object[] row = new Object[columns.length - 1];
				inp.fillRow(row);
				solutionModel.addRow(new SolData(row, new IconTextCell(table, inp.toString(), null, 40, 0),
						inp));
			}
			// Shows the table in a plain modal message dialog; row edits made there go through
			// SolutionTableModel.editRow.
			JOptionPane.showMessageDialog(null, tableScroll, "", JOptionPane.PLAIN_MESSAGE);
		});
		p[0].add(new JButton(m));
		
		setComboModel("m_shape", new ItemListModel(Arrays.stream(Shape.values())
				.map(s -> new ComboItem<Shape>(s, "", s.toString(), s.getIcon()))));
		setComboModel("m_styleFix", new ItemListModel(ArchiveIf.styleItems(false)));
		// Two choices for m_bInfL: false under the Default label and true under the aL label, each
		// with its own icon.
		List<ComboItem<Boolean>> items = new ArrayList<>();
		items.add(new ComboItem<Boolean>(false, res.getString("Default"), "", ArchiveIf.defaultIcon));
		items.add(new ComboItem<Boolean>(true, res.getString("aL"), "", CompsSolution.groundIcon));
		setComboModel("m_bInfL", new ItemListModel(items));
		setComboModel("m_posGBFix", new ItemListModel(CompsSolution.gbPosItems()));
		setComboModel("m_styleGbFix", new ItemListModel(ArchiveIf.styleItemsWithAlt()));
		setComboModel("m_tubolFrame", new ItemListModel(ArchiveIf.tubeItems()));
		setComboModel("m_tubolMullionFix", new ItemListModel(ArchiveIf.tubeItems()));
		setComboModel("m_sashOnFrameInt", new ItemListModel(ArchiveIf.overlapItems(false)));
		setComboModel("m_sashOnFrameExt", new ItemListModel(ArchiveIf.overlapItems(false)));
		setComboModel("m_styleOpen", new ItemListModel(ArchiveIf.styleItems(false)));
		setComboModel("m_posGBSash", new ItemListModel(CompsSolution.gbPosItems()));
		setComboModel("m_styleGbOpen", new ItemListModel(ArchiveIf.styleItemsWithAlt()));
		setComboModel("m_tubolSash", new ItemListModel(ArchiveIf.tubeItems()));
		setComboModel("m_tubolMullionOpen", new ItemListModel(ArchiveIf.tubeItems()));

		// Each overlap control is addressed by its ordinal suffix, matching the names used in
		// verify.
		for (Sof overlap : EnumSet.range(Sof.antaSormonto, Sof.antaDoppioSormonto))
			setComboModel("m_sof_" + overlap.ordinal(), new ItemListModel(KeyS.nonDefaultT2cpItems()));
	}

	@Override
	public final void setDialog(JDialog dialog) {
		shownKind = null;
		super.setDialog(dialog);
	}

	/**
	 * Must be called before a kind is selected or verify runs, because both index into solutions
	 * and the series handler reads archive. Also rebuilds the series combo from the archive with
	 * no Defaults entries.
	 */
	public final void setSolutions(CompsArchive archive, CompsSolution[] solutions) {
		this.archive = archive;
		this.solutions = solutions;
		setComboModel("m_ss", new ItemListModel(new KeyS().comboItems(this.archive, EnumSet.noneOf(Defaults.class), false)));
	}

	@Override
	public final void verify(boolean fromDialog) throws DataException {
		if (!fromDialog) {
			Kind kind = selectedKind();
			final CompsSolution solution = solutions[kind.ordinal()];
			m_ss = solution.m_ss;
			m_shape = solution.layout;
			m_styleFix = solution.m_styleFix;
			m_tubolFrame = solution.m_tubolFrame;
			m_bInfL = solution.m_bInfL;
			// styleFrameInt pairs with m_styleGbFix and styleFrameExt with m_styleGbOpen; the
			// write-back below uses the same pairing.
			m_styleGbFix = solution.styleFrameInt;
			m_styleGbOpen = solution.styleFrameExt;
			m_posGBFix = solution.m_posGBFix;
			m_posGBSash = solution.m_posGBSash;
			m_styleOpen = solution.m_styleOpen;
			m_sashOnFrameInt = solution.m_sashOnFrameInt;
			m_sashOnFrameExt = solution.m_sashOnFrameExt;
			m_tubolSash = solution.m_tubolSash;
			m_tubolMullionOpen = solution.m_tubolMullionOpen;
			m_tubolMullionFix = solution.m_tubolMullionFix;
			for (int i = 0; i < solution.flags.length; i++)
				m_sof[i] = (solution.flags[i] ? KeyS.T2cp.Riporto : KeyS.T2cp.RiportoT)
						.toString();
			// Pivoting disables the frame shape, style and tube controls; with an empty series
			// they are disabled for every kind.
			setControlEnabled("m_shape", kind != Kind.Pivoting && !m_ss.isEmpty());
			setControlEnabled("m_styleFix", kind != Kind.Pivoting && !m_ss.isEmpty());
			setControlEnabled("m_tubolFrame", kind != Kind.Pivoting && !m_ss.isEmpty());
			setControlEnabled("m_tubolMullionFix", kind != Kind.Pivoting && !m_ss.isEmpty());
			setControlEnabled("m_tubolSash", !m_ss.isEmpty());
			setControlEnabled("m_tubolMullionOpen", !m_ss.isEmpty());
			setControlEnabled("m_styleGbOpen", kind != Kind.Shutter && !m_ss.isEmpty());
			setControlEnabled("m_posGBSash", kind != Kind.Shutter && !m_ss.isEmpty());
			if (m_ss.isEmpty()) {
				setControlEnabled("m_bInfL", false);
				setControlEnabled("m_posGBFix", false);
				setControlEnabled("m_styleGbFix", false);
				setControlEnabled("m_sashOnFrameInt", false);
				setControlEnabled("m_sashOnFrameExt", false);
				for (Sof overlap : EnumSet.range(Sof.antaSormonto,
						Sof.antaDoppioSormonto))
					setControlEnabled("m_sof_" + overlap.ordinal(), false);
			} else {
				// For Enblock and WindDoor every shape item is disabled. The other rsb kinds lose
				// only the restricted shapes plus those the Shape itself disables for the kind.
				boolean enblock = kind == Kind.Enblock || kind == Kind.WindDoor;
				boolean rsb = enblock
						|| kind == Kind.InternalDoor
						|| kind == Kind.Shutter
						|| kind == Kind.SwingDoor
						|| kind == Kind.Slide
						|| kind == Kind.UpAndDown
						|| kind == Kind.Lift;
				boolean revPicuda = kind == Kind.Enblock
						|| kind == Kind.InternalDoor
						|| kind == Kind.WindDoor
						|| kind == Kind.Pivoting;
				for (Shape shape : Shape.values()) {
					enableItem("m_shape", shape.ordinal(), !(enblock || (rsb && CompsSolution.isRestricted(shape))
							|| shape.isDisabled(kind)));
				}
				// The lower-profile choice is disabled for Enblock, InternalDoor, WindDoor and
				// Pivoting.
				setControlEnabled("m_bInfL", !revPicuda);
				boolean scorrSlittone = kind == Kind.Slide
						|| kind == Kind.Lift || kind == Kind.UpAndDown;
				boolean posGB = scorrSlittone || kind == Kind.Pivoting;
				setControlEnabled("m_posGBFix", !scorrSlittone && kind != Kind.Shutter);
				setControlEnabled("m_styleGbFix", !scorrSlittone && kind != Kind.Shutter);
				// The external sash GB position is disabled for Slide, Lift, UpAndDown and
				// Pivoting, and the fixed GB combo never offers GbPos.no.
				for (GbPos p : GbPos.values()) {
					enableItem("m_posGBSash", p.ordinal(), !(p == GbPos.external && posGB));
					enableItem("m_posGBFix", p.ordinal(), !(p == GbPos.no) );
				}
				// Trace for Kind.Slide: scorrSlittone and posGB are true, the fixed GB controls
				// are off, revPicudaSlit and rip are true, so both overlap combos and all m_sof
				// controls are disabled.
				boolean revPicudaSlit = scorrSlittone
						|| kind == Kind.WindDoor;
				boolean rip = revPicudaSlit || kind == Kind.Pivoting;
				setControlEnabled("m_sashOnFrameInt", !revPicudaSlit);
				setControlEnabled("m_sashOnFrameExt", !revPicudaSlit);
				for (Sof overlap : EnumSet.range(Sof.antaSormonto,
						Sof.antaDoppioSormonto))
					setControlEnabled("m_sof_" + overlap.ordinal(), !rip);
			}
		}
		// Runs after the enabled states are set, so the controls show the freshly loaded values.
		transferData(fromDialog, this);
		if (fromDialog) {
			// An inferior shape forces the lower-profile flag, whatever the combo showed.
			if (CompsSolution.isInferior(m_shape))
				m_bInfL = true;
			// With no kind shown yet, the values go to the solution at index 0.
			final CompsSolution solution = solutions[shownKind == null ? 0 : shownKind
					.ordinal()];
			// Flags are rebuilt from the strings: only Riporto counts as true.
			for (int i = 0; i < m_sof.length; i++)
				solution.flags[i] = m_sof[i].equals(KeyS.T2cp.Riporto
						.toString());
			solution.m_ss = m_ss;
			// The chosen sections depend on all of these settings, so any difference drops them.
			// m_ss and solution.flags (from m_sof) are copied without clearing; a series change
			// clears the sections in the m_ss change handler instead.
			if (solution.layout != m_shape || solution.m_bInfL != m_bInfL
					|| solution.m_tubolFrame != m_tubolFrame
					|| solution.m_styleFix != m_styleFix
					|| solution.styleFrameInt != m_styleGbFix
					|| solution.styleFrameExt != m_styleGbOpen
					|| solution.m_posGBFix != m_posGBFix
					|| solution.m_posGBSash != m_posGBSash
					|| solution.m_tubolMullionOpen != m_tubolMullionOpen
					|| solution.m_tubolMullionFix != m_tubolMullionFix
					|| solution.m_styleOpen != m_styleOpen
					|| solution.m_sashOnFrameInt != m_sashOnFrameInt
					|| solution.m_sashOnFrameExt != m_sashOnFrameExt
					|| solution.m_tubolSash != m_tubolSash) {
				solution.m_styleOpen = m_styleOpen;
				solution.m_sashOnFrameInt = m_sashOnFrameInt;
				solution.m_sashOnFrameExt = m_sashOnFrameExt;
				solution.m_tubolSash = m_tubolSash;
				solution.m_tubolMullionOpen = m_tubolMullionOpen;
				solution.m_tubolMullionFix = m_tubolMullionFix;
				solution.layout = m_shape;
				solution.m_bInfL = m_bInfL;
				solution.m_styleFix = m_styleFix;
				solution.m_tubolFrame = m_tubolFrame;
				solution.m_posGBFix = m_posGBFix;
				solution.m_posGBSash = m_posGBSash;
				solution.styleFrameInt = m_styleGbFix;
				solution.styleFrameExt = m_styleGbOpen;
				solution.sections.clear();
			}
		}
	}

	/**
	 * Returns null while no item is selected; callers index solutions with its ordinal.
	 */
	private Kind selectedKind() {
		return kindList.getSelectedValue();
	}

	/**
	 * Row of the section viewer: m_objs holds the six fillRow values, m_icon shows the section
	 * text or the key chosen for it, and m_inp is the section that editRow works on.
	 */
	class SolData implements TableData {
		@Column(size = 6)
		Object[] m_objs;
		IconTextCell m_icon;
		SectionInp m_inp;
		SolData(Object[] objs, IconTextCell icon, SectionInp inp) {
			m_objs = objs;
			m_icon = icon;
			m_inp = inp;
		}
	}

	/**
	 * Every row is editable. An edit opens a key chooser instead of changing cell values in the
	 * table.
	 */
	final class SolutionTableModel extends TableModelSb<SolData> {
		CompsSolution solution;
		public SolutionTableModel(ColumnDef[] cols) {
			super(cols);
			setModifiersFunction(j -> EnumSet.of(Modify.canEdit));
		}

		@Override
		protected final EnumSet<Op> editRow(int rowIndex) {
			SolData data = getRow(rowIndex);
			SectionInp inp = data.m_inp;
			if (inp != null)
				try {
					String key = inp.chooseKey(null, archive, solution, solution.m_ss);
					// A null key leaves both the row and the solution unchanged.
					if (key != null) {
						data.m_icon = new IconTextCell(table, key, null, 40, 0);
						solution.addSection(new SectionInp(inp, key));
						fireTableRowsUpdated(rowIndex, rowIndex);
					}
				} catch (ArchiveException ex) {
					// Archive errors are reported, and the row stays as it was.
					JOptionPane.showMessageDialog(null, ex.getMessage());
				}
			// Returns no operations, so the table takes no further action on the row.
			return EnumSet.noneOf(Op.class);
		}
	}	
}
