/*
 * Models a window design as a tree of VirtualWindow nodes, each an outline (it extends Space) with
 * a parent link, an optional children array, a list of sections, placed accessories and accessory
 * indexes. Building runs in stages: tryBuild renumbers marks and expands each node's rules string
 * into candidate type codes, chooseTypeCode keeps one, and buildFromCode walks the tree so each
 * subclass's buildRecursive consumes its part of the code, adds sections through a shared
 * BuildContext and writes usage and joint schemes. buildSpace and layoutAndApply then shrink a
 * wing's outline run by run (computeSpan, layoutSections, measureSection, applyLimits) to size and
 * place sections, and buildWithFlags places accessories only after layout. Hit tests climb through
 * parents or descend into children to find neighbouring sections, and paint draws the tree with
 * optional measure lines. State is saved through Externalizable, and parent links are rebuilt on
 * reading.
 */
package NorriNix.VirtualWindow;

import Comps.Accessory.Accessory;
import Comps.Accessory.Works;
import Comps.ArchiveException;
import Comps.ArchiveIf;
import Comps.Scheme.AccIdx;
import Comps.Scheme.JointScheme;
import Comps.Scheme.Rules;
import Comps.Scheme.SamReport;
import Comps.Scheme.SchemeArchive;
import Comps.Scheme.SchemeBase;
import Comps.Scheme.UsageScheme;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.Finish;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyM;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.Position;
import Comps.compsarchive.ProgressDialog;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.dxf.DxfFile;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.GraphicsStateSaver;
import com.mirivia.swingEx.dialogs.ActionDialog;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Holder;
import com.mirivia.utils.ShortSequence;
import com.mirivia.utils.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Serialized state is written by writeExternal and read back by readExternal in the same field
 * order; clone builds a new instance reflectively and copies state through copyState rather than
 * using Object.clone.
 */
public abstract class VirtualWindow extends Space implements Externalizable, Cloneable {
	static final long serialVersionUID = 1L;
	/**
	 * Stroke for the works marker line in drawSection, set for that line only and then put back.
	 */
	private static Stroke thickStroke = new BasicStroke(32.0f);
	static final Stroke thinStroke = new BasicStroke(7.0f);
	/**
	 * Colour of the corner joint lines that drawOpenings draws when its dyn flag is set; they are
	 * black otherwise.
	 */
	private static final Color highlightColor = new Color(96, 96, 0);
	
	/**
	 * Null or an array whose entries have this window as parent, set through setChild; getChildren
	 * and childCount treat null and an empty array alike.
	 */
	VirtualWindow[] children = null;
	/**
	 * Second outline kept apart from the window's own geometry: copyState copies it, and
	 * drawSection draws it instead of the section path for ShutterSlat sections.
	 */
	Space space = new Space();
	private VirtualWindow parent = null;
	private ArrayList<String> typeCodes = new ArrayList<>();	//	Candidate type codes built by expandTypes
	ArrayList<AccIdx> accIdxs = new ArrayList<>();		//	Accessory indexes of this window
	private ArrayList<Accessory> accessories = new ArrayList<>();	//	All accessories for this window
	/**
	 * Set by buildWindow and parseTypeCode and cleared only by resetMarks; buildWithFlags, applyUw
	 * and paint's rod labels check it.
	 */
	private boolean built = false;
	private ArrayList<Section> m_sections = new ArrayList<>();
	/**
	 * Number given by resetMarksTo from ShortSequence in pre-order; findByMark, cloneAndMeasure,
	 * writeScheme and matchesNode identify the window by it.
	 */
	private short m_mark;
	/**
	 * Section use of this window: buildWindow builds a section of this use unless it is Empty, and
	 * jointTypeOf, measureSection and collectSashTypes compare section uses with it.
	 */
	final ArchiveIf.Use use;
	private transient ImageIcon icon = null;
	/**
	 * Semicolon-separated rule list read by expandTypes; when it is empty the window adds no code
	 * of its own and only encloses its children's codes.
	 */
	private final transient String rules;
	private final transient String m_descr;
	private transient SingleDialog dialog = null;
	private transient FrameTypeDialog frameTypeDialogData = null;
	//	BAR DI PROTEZIONE
	private transient ProtectionBarPanel prbDialogData = null;
	/**
	 * Protection bar setting: a value above zero makes addProtectionBar add a bar and is passed to
	 * computeStep; zero or less means no bar. hasParentPressure and hasChildPressure test it
	 * across the tree.
	 */
	private double m_prbValue;
	/** protectionbar vertical */
	private boolean prbVert;
	/** protectionbar opening mode */
	private boolean prbMode;
	

	/**
	 * Field order here is the stream format: readExternal must read the same values in the same
	 * order, with the three protection bar values right after the mark.
	 */
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		super.writeExternal(oo);
		oo.writeShort(m_mark);
		oo.writeBoolean(prbVert);
		oo.writeBoolean(prbMode);
		oo.writeDouble(m_prbValue);
		oo.writeObject(children);
		oo.writeBoolean(built);
		oo.writeObject(space);
		oo.writeObject(typeCodes);
		oo.writeObject(accIdxs);
		oo.writeObject(accessories);
		oo.writeObject(m_sections);
	}
	
	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		super.readExternal(oi);
		m_mark = oi.readShort();
		// Streams older than storage version 29 hold no protection bar values, so those fields
		// keep what construction gave them: prbVert true, prbMode false, value 0.
		if (StorageFactory.readVersion() >= 29) {
			prbVert = oi.readBoolean();
			prbMode = oi.readBoolean();
			m_prbValue = oi.readDouble();
		}
		// Each child's readExternal runs inside this call, so the whole subtree is read before the
		// parent links below are set.
		children = (VirtualWindow[]) oi.readObject();
		built = oi.readBoolean();
		space = (Space) oi.readObject();
		typeCodes = (ArrayList<String>) StorageFactory.readObject(oi);
		accIdxs = (ArrayList<AccIdx>) StorageFactory.readObject(oi);
		accessories = (ArrayList<Accessory>) StorageFactory.readObject(oi);
		m_sections = (ArrayList<Section>) StorageFactory.readObject(oi);

		// Parent links are not written to the stream; each window restores them for its direct
		// children after reading them.
		getChildren().forEach(w -> w.parent = this);
	}
	
	/**
	 * Subclasses supply the use, description and rules; the icon is looked up as a gif named after
	 * the simple class name under /NorriNix/img.
	 */
	VirtualWindow(ArchiveIf.Use use, String descr, String rules) {
		this.use = use;
		m_descr = descr;
		this.rules = rules;
		prbVert = true;
		parent = null;
		try {
			String className = getClass().getName();
			className = className.substring(className.lastIndexOf('.') + 1);
			icon = new ImageIcon(getClass().getResource("/NorriNix/img/" + className + ".gif"));
		}
		catch (Exception e) {}
	}
	
	/**
	 * Wraps any outline in an empty leaf window by copying its geometry; the result has no parent
	 * or children.
	 */
	public static VirtualWindow fromSpace(final Space win) {
		VWEmpty ret = new VWEmpty();
		ret.copyFrom(win);
		return ret;
	}
	
	public abstract boolean isApplicable(boolean flag);
	
	public abstract void fillPanel(CompsArchive arc, ClassListMap angMap, Frame frame, JPanel panel, Rectangle bounds) throws ArchiveException;
	
	abstract void refreshLayout() throws SpaceException;
	
	abstract void hitTestSegment(RealPoint hs, RealPoint he, HitInfo sai);
	
	abstract Section siblingSection(Section si, int vi);
	
	abstract void buildRecursive(StringBuilder code, BuildContext bc) throws ArchiveException;
	
	abstract void editProperties(Frame frame, CompsArchive arc, RealPoint dp) throws ArchiveException;
	
	/**
	 * Deep copy of the subtree: the copy gets the same parent reference as this window but is not
	 * put into that parent's children, while each child clone is attached to the copy through
	 * setChild. A reflection failure returns null, and a window with a null children array yields
	 * a copy with an empty array.
	 */
	@Override
	public Object clone() {
		VirtualWindow copy = null;
		try {
			copy = getClass().newInstance();
			copy.parent = parent;
			copy.typeCodes = new ArrayList<>(typeCodes);
			copy.copyState(this);
			copy.children = new VirtualWindow[childCount()];
			for (int ci = 0; ci < childCount(); ci++)
				copy.setChild(ci, (VirtualWindow) children[ci].clone());
		} catch (IllegalAccessException | InstantiationException e) {
		}
		return copy;
	}
	
	/**
	 * Hook called by applySettings and paste with a window of the same class; does nothing here.
	 */
	public void takeSettings(VirtualWindow win) {
	}
	
	/** Applies window settings and settings of same-class windows to this window and its children */
	public final void applySettings(List<Object> settings) {
		// Each entry is checked on its own: CornerFrameSettings only when acceptsSettings is true,
		// any other entry only when it is an instance of this window's class, so several matching
		// entries are applied in list order.
		for (Object o: settings) {
			if (o instanceof CornerFrameSettings) {
				if (acceptsSettings())
					((CornerFrameSettings) o).applyTo(this);
				continue;
			}
			if (getClass().isInstance(o))
				takeSettings((VirtualWindow) o);
		}
		// The same list goes to every child, so each window in the tree picks only the entries it
		// accepts.
		getChildren().forEach(w -> w.applySettings(settings));
	}
	
	/**
	 * Copies geometry, protection bar settings, build flag, mark, the extra space and the three
	 * lists; children, parent and type codes are not touched here, clone sets those itself.
	 */
	public void copyState(VirtualWindow win) {
		copyFrom(win);
		prbMode = win.prbMode;
		prbVert = win.prbVert;
		m_prbValue = win.m_prbValue;
		built = win.built;
		m_mark = win.m_mark;
		space.copyFrom(win.space);
		Utils.copyList(win.m_sections, m_sections);
		Utils.copyList(win.accessories, accessories);
		Utils.copyList(win.accIdxs, accIdxs);
	}
	
	/**
	 * True when bit 0x10 of the layer byte is set; getLayer's default of 1 leaves it clear.
	 */
	static boolean isOverlay(final byte layer) {
		return (layer & 0x10) != 0;
	}
	
	/**
	 * Maps each insertable window kind to its class; newInstanceOf creates one reflectively, and
	 * placeWindow treats VWEmpty apart from every other kind.
	 */
	public enum Windows {
		VWEmpty(VWEmpty.class),
		FrameNormal(FrameNormal.class),
		FrameEnblock(FrameEnblock.class),
		FrameInternalDoor(FrameInternalDoor.class),
		FrameSlide(FrameSlide.class),
		FrameUpAndDown(FrameUpAndDown.class),
		FrameLift(FrameLift.class),
		Mullion(Mullion.class),
		Rail(Rail.class),
		Transom(Transom.class),
		NullMullion(NullMullion.class),
		NullRail(NullRail.class),
		Threshold(Threshold.class),
		Skirting(Skirting.class),
		AddSkirting(AddSkirting.class),
		SashCasement(SashCasement.class),
		SashHopper(SashHopper.class),
		SashProjecting(SashProjecting.class),
		SashPivoting(SashPivoting.class),
		SashParallelSlide(SashParallelSlide.class),
		SashShutter(SashShutter.class),
		SashSwingDoor(SashSwingDoor.class),
		SashWindDoor(SashWindDoor.class),
		SashPantograph(SashPantograph.class),
		SashSlide(SashSlide.class),
		SashLift(SashLift.class),
		SashSlideWG(SashSlideWG.class),
		SashUpAndDown(SashUpAndDown.class),
		Panel(Panel.class),
		Shutter(Shutter.class),
		Staves(Staves.class);
		
		private Class<? extends VirtualWindow> clazz;
		
		Windows(Class<? extends VirtualWindow> clazz) {
			this.clazz = clazz;
		}
	}
	
	public enum ShapeSel {
		obloH, obloV,
		triangle, rectangle;
		
		/**
		 * Text is fetched from res by constant name when the enum is initialised, and toString
		 * returns it so lists show that text instead of the constant name.
		 */
		private final String descr = res.getString(name());
		
		@Override
		public final String toString() {
			return descr;
		}
	}
	
	/**
	 * Builds an empty window of the chosen shape; the VWEmpty constructor may reject it with a
	 * SpaceException.
	 */
	public static VirtualWindow fromShape(ShapeSel shape) throws SpaceException {
		return new VWEmpty(shape);
	}
	
	public final short getMark() {
		return m_mark;
	}
	
	/**
	 * Pre-order search: this window first, then each child subtree in order; returns the first
	 * window carrying the mark, or null.
	 */
	public final VirtualWindow findByMark(final short mark) {
		if (m_mark == mark)
			return this;
		return getChildren().stream().map(w -> w.findByMark(mark)).filter(Objects::nonNull).findFirst().orElse(null);
	}
	
	public final VirtualWindow getParent() {
		return parent;
	}
	
	@Override
	public String toString() {
		return m_descr;
	}
	
	public final String getName2() {
		return sizeVector().formatPair();
	}
	
	public final Icon getIcon() {
		return icon;
	}
	
	/** Helper: children as a List, or empty List */
	public final List<VirtualWindow> getChildren() {
		// With children the list is a fixed-size view over the children array, so it cannot grow;
		// with none a new empty list is returned and changes to it do not reach the window.
		return children == null || children.length == 0 ? new ArrayList<>() : Arrays.asList(children);
	}
	
	final int childCount() {
		return children == null ? 0 : children.length;
	}
	
	/**
	 * Counts this window plus every descendant: a leaf gives 1, a window with two leaf children
	 * gives 3.
	 */
	public final int countWindows() {
		return getChildren().stream().map(VirtualWindow::countWindows).reduce(1, Integer::sum);
	}
	
	final int sectionCount() {
		return m_sections.size();
	}
	
	final Section sectionAt(final int index) {
		return m_sections.get(index);
	}
	
	final ArrayList<Section> getSections() {
		return m_sections;
	}
	
	/**
	 * Both return subList views of the live section list; inserting or removing sections
	 * afterwards invalidates them.
	 */
	final List<Section> sectionsFrom(int first) {
		return subSections(first, m_sections.size());
	}
	
	final List<Section> subSections(final int from, final int to) {
		return m_sections.subList(from, to);
	}
	
	public final ArrayList<Accessory> getAccessories() {
		return accessories;
	}
	
	public final boolean isBuilt() {
		return built;
	}
	
	void markFlags(boolean[] af) {
	}
	
	byte getLayer() {
		return 1;
	}
	
	/**
	 * Handle parameters for the section's side, read from the outline of the section's wing as
	 * getSpace returns it.
	 */
	public double[] getPositions(Section s) {
		return getSpace(s.getWingIdx()).handleParams(s.getSide());
	}
	
	/**
	 * The base version ignores the wing index and returns this window's outline, so wing,
	 * counterframe and window-level indexes all resolve to the same space.
	 */
	public Space getSpace(int wing) {
		return this;
	}
	
	/**
	 * Rebuild order: drop accessories placed earlier, lay children out with no scale factor, then,
	 * only for built windows, link sibling sections, place accessories and sort works. Accessories
	 * come last because their placement reads section lengths and vertices set by layout.
	 */
	private void buildWithFlags(CompsArchive arc, int accFlags) throws ArchiveException {
		if (built)
			clearBuildState();
		layoutChildren(arc, (RealPoint) null);
		if (built) {
			updateSections();
			addAccessoriesRec(arc, accFlags);
			sortAccessories();
		}
	}

	/**
	 * False here, so applySettings and paste skip CornerFrameSettings for this window.
	 */
	public boolean acceptsSettings() {
		return false;
	}
	
	/**
	 * Null here, which makes isLeafRect false.
	 */
	Space getBaseSpace() {
		return null;
	}

	/**
	 * Walks the strict ancestors; true as soon as one has a protection bar value above zero, for
	 * example a grandparent with value 5.
	 */
	private boolean hasParentPressure() {
		for (VirtualWindow p = this; p.parent != null; p = p.parent)
			if (p.parent.m_prbValue > 0)
				return true;
		return false;
	}

	/**
	 * Searches every descendant, not this window, for a protection bar value above zero.
	 */
	private boolean hasChildPressure() {
		return getChildren().stream().anyMatch(w -> w.m_prbValue > 0 || w.hasChildPressure());
	}

	/**
	 * Rectangular, with a base space and no protection bar anywhere above or below it; this
	 * window's own bar value is not checked.
	 */
	public final boolean isLeafRect() {
		return isRectangular2() && getBaseSpace() != null && !hasChildPressure() && !hasParentPressure();
	}
	
	public final VirtualWindow getRoot() {
		return parent != null ? parent.getRoot() : this;
	}
	
	/**
	 * Three outcomes: a null shape on an outline without curves moves vertex index to hs; a shape
	 * different from the side's current type returns a new outline with that side changed and
	 * vertices normalised; a null shape with curves, or the same shape, throws a SpaceException
	 * carrying NOERROR.
	 */
	public final Space setSideAt(Space.SideT shape, final RealPoint hs, final boolean hsp, final int index) throws SpaceException {
		if (shape == null) {
			if (!hasCurve())
				return moveVertex(index, hs, hsp);
		} else if (shape != sideType(index)) {
			final Space ws = withSideType(index, shape);
			ws.normalizeVertices();
			return ws;
		}
		throw new SpaceException(SpaceException.Error.NOERROR);
	}
	
	/**
	 * Single section update, always with mode 1.
	 */
	public void applyFinish(CompsArchive arc, Finish ft, Section inf, int bi) {
		inf.applyFinish(arc, ft, (byte) 1, bi);
	}
	
	/**
	 * Mode is passed unchanged to sections and down the tree; bit 4 also recolours this window's
	 * accessory indexes and placed accessories.
	 */
	public void applyFinish(CompsArchive arc, Finish ft, byte mode, int bi) {
		m_sections.forEach(s -> s.applyFinish(arc, ft, mode, bi));
		if ((mode & 4) != 0) {
			accIdxs.forEach(ai -> ai.applyFinish(arc, ft, bi));
			accessories.forEach(acc -> acc.applyFinish(arc, ft, bi));
		}
		getChildren().forEach(w -> w.applyFinish(arc, ft, mode, bi));
	}
	
	/**
	 * Skips sections of Empty use; with deep set, descendants' sections follow in pre-order after
	 * this window's own.
	 */
	public final List<Section> collectSections(boolean deep) {
		List<Section> ret = m_sections.stream().filter(si -> !si.matchesUse(ArchiveIf.Use.Empty)).collect(Collectors.toList());
		if (deep)
			getChildren().forEach(w -> ret.addAll(w.collectSections(deep)));
		return ret;
	}

	/** Series of the built sections, each once in build order; empty when the window is not built */
	public final String getSystem() {
		return collectSections(true).stream().map(Section::getSs).filter(ss -> !ss.isEmpty()).distinct().collect(Collectors.joining(", "));
	}

	/**
	 * Own accessories and the accessories on each section add themselves to maps; sections for
	 * which isNB holds also map ID to description in maps[1], so the array then needs at least two
	 * maps. Recurses through the tree.
	 */
	public final void fillMaps(HashMap<String, String>[] maps) {
		for (Accessory acc: accessories)
			acc.addToMaps(maps);
		for (Section s: m_sections) {
			if (s.isNB())
				maps[1].put(s.getID(), s.getDescrizione());
			for (final Accessory acc: s.getAccs())
				acc.addToMaps(maps);
		}
		getChildren().forEach(w -> w.fillMaps(maps));
	}
	
	/**
	 * Result is the children's totals added onto own section costs plus accessory assembly costs,
	 * each stream reduction seeding the next. Example: sections costing 10 and 5, one accessory at
	 * 2 and a child returning 7 give 24.
	 */
	public final double sumValue(double vimulti, double masmulti) {
		return getChildren().stream().map(w -> w.sumValue(vimulti, masmulti))
				.reduce(accessories.stream().map(Accessory::getAssemblyCost)
						.reduce(m_sections.stream().map(si -> si.computeTotalCost(vimulti, masmulti)).reduce(0.0, Double::sum), Double::sum), Double::sum);
	}
	
	/**
	 * Own sections only; children's weights are not included.
	 */
	public final double totalWeight() {
		return m_sections.stream().mapToDouble(si -> si.getWeight()).sum();
	}

	final void insertSection(int index, final Section ins) {
		m_sections.add(index, ins);
	}
	
	final void removeSectionAt(int index) {
		m_sections.remove(index);
	}
	
	public final boolean removeSection(Section sect) {
		return m_sections.remove(sect);
	}
	
	/** Removes the accessory from this window, its sections and the windows below it */
	public final void removeAccessory(final Object acc) {
		accessories.remove(acc);
		m_sections.forEach(si -> si.getAccs().remove(acc));
		getChildren().forEach(w -> w.removeAccessory(acc));
	}
	
	/** The outline has sides besides its four corner sides */
	public final boolean isComposite() {
		return vertexCount() > 4;
	}
	
	/**
	 * Takes the first of the copied settings this window accepts: counterframe settings, or the
	 * settings of a window of its own class; false when there is none.
	 */
	public final boolean paste(final List<Object> copies) {
		final Optional<Object> o = copies == null ? Optional.empty() : copies.stream()
				.filter(c -> c instanceof CornerFrameSettings ? acceptsSettings() : getClass().isInstance(c)).findFirst();
		o.ifPresent(c -> {
			if (c instanceof CornerFrameSettings)
				((CornerFrameSettings) c).applyTo(this);
			else
				takeSettings((VirtualWindow) c);
		});
		return o.isPresent();
	}
	
	/**
	 * With retract set, bc takes the new section's thickness, so sections built later through the
	 * same context use it.
	 */
	final void addSectionInp(SectionInp inp, BuildContext bc, int wi, int si, boolean retract) throws ArchiveException {
		appendSection(bc.addSection(inp), wi, si, retract ? bc : null);
	}
	
	/**
	 * Records wing index and side on the section before appending; run searches such as
	 * nextIndexOf expect the sections of one wing to be adjacent in this list.
	 */
	final void appendSection(Section sect, int bi, int sidx, BuildContext bc) {
		sect.setWing(bi, sidx);
		if (bc != null)
			bc.m_tickness = sect.getTickness();
		m_sections.add(sect);
	}
	
	/**
	 * Looks only at accessory indexes, own and per section, then searches the subtree; placed
	 * accessories are not checked.
	 */
	public boolean containsAccessory(short mark) {
		if (AccIdx.findByMark(accIdxs, mark).isPresent())
			return true;
		if (m_sections.stream().anyMatch(sj -> AccIdx.findByMark(sj.getAccIdxs(), mark).isPresent()))
			return true;
		return getChildren().stream().anyMatch(w -> w.containsAccessory(mark));
	}

	/**
	 * Same search order as containsAccessory: own indexes, then sections in order, then children
	 * in pre-order; the first match wins.
	 */
	public Optional<AccIdx> findAccIdx(short mark) {
		Optional<AccIdx> ret;
		if ((ret = AccIdx.findByMark(accIdxs, mark)).isPresent())
			return ret;
		if ((ret = m_sections.stream().map(sj -> AccIdx.findByMark(sj.getAccIdxs(), mark)).filter(Optional::isPresent).findFirst()
				.map(Optional::get)).isPresent())
			return ret;
		return getChildren().stream().map(w -> w.findAccIdx(mark)).filter(Optional::isPresent).findFirst().map(Optional::get);
	}
	
	/**
	 * Collects both indexes and placed accessories with the mark, in the order own indexes, own
	 * accessories, then per section its indexes and accessories, then each child's results. The
	 * list from AccIdx.filterByMark is appended to, so it must be modifiable.
	 */
	public List<ArchiveIf> collectAccessories(final short mark) {
		List<ArchiveIf> ret = AccIdx.filterByMark(accIdxs, mark);
		accessories.stream().filter(sj -> sj.getMark() == mark).forEachOrdered(sj -> ret.add(sj));
		for (Section sj: m_sections) {
			ret.addAll(AccIdx.filterByMark(sj.getAccIdxs(), mark));
			sj.getAccs().stream().filter(sk -> sk.getMark() == mark).forEachOrdered(sk -> ret.add(sk));
		}
		getChildren().stream().forEach(w -> ret.addAll(w.collectAccessories(mark)));
		return ret;
	}

	public void loadDescriptions(final CompsArchive arc) {
		m_sections.forEach(si -> si.loadDescription(arc));
		accessories.forEach(ai -> ai.refreshDescription(arc));
		getChildren().forEach(w -> w.loadDescriptions(arc));
	}
	
	/**
	 * Sections refresh with the full mode; accessories receive the finish only when bit 2 of mode
	 * is set, and null otherwise.
	 */
	public void refreshFinish(final CompsArchive arc, final Finish ft, byte mode, int bi) {
		m_sections.forEach(si -> si.refreshSection(arc, ft, mode, bi));
		accessories.forEach(acc -> acc.applyFinish(arc, (mode & 2) != 0 ? ft : null, bi));
		getChildren().forEach(w -> w.refreshFinish(arc, ft, mode, bi));
	}
	
	/** On rectangular windows: -1 or -2 depending on the parity of the side, else the side itself */
	public int slotOf(Section si) {
		if (isRectangular2())
			return (si.getSide() + firstHorizontalCorner()) % 2 != 0 ? -1 : -2;
		return si.getSide();
	}

	/**
	 * Corner index of the section's side, except that value 4 is split by slotOf: -2 stays 4, -1
	 * becomes 5 and any real side gives 6.
	 */
	public final int typeOf(final Section si) {
		short corner = cornerIndex(si.getSide());
		if (corner == 4) {
			switch (slotOf(si)) {
			case -2:
				corner = 4;
				break;
			case -1:
				corner = 5;
				break;
			default:
				corner = 6;
				break;
			}
		}
		return corner;
	}
	
	/**
	 * Scans from index 0 and returns the list size when no section has wing bi.
	 */
	final int firstIndexOfBi(int i1, final int bi) {
		return IntStream.range(0, m_sections.size()).filter(i -> sectionAt(i).getWingIdx() == bi).findFirst().orElse(m_sections.size());
	}

	/**
	 * End of the run of wing bi starting at idx. Example: with wings [0, 0, -1, -1, -2],
	 * nextIndexOf(2, -1) returns 4; a run reaching the end returns the list size.
	 */
	final int nextIndexOf(int idx, int bi) {
		return IntStream.range(idx, m_sections.size()).filter(i -> sectionAt(i).getWingIdx() != bi).findFirst().orElse(m_sections.size());
	}
	
	final int indexOfSection(Section si) {
		return IntStream.range(0, m_sections.size()).filter(i -> sectionAt(i) == si).findFirst().orElse(-1);
	}
	
	/**
	 * Looks for the first section on the side at or after from; empty when none exists or it lies
	 * at or after to.
	 */
	final Optional<Section> findSectionAt(final int side, final int from, final int to) {
		final int index = indexOfPos(side, from);
		return index < 0 || index >= to ? Optional.empty() : Optional.of(sectionAt(index));
	}
	
	final int indexOfPos(final int side, final int from) {
		return IntStream.range(from, m_sections.size()).filter(i -> sectionAt(i).getSide() == side).findFirst().orElse(-1);
	}
	
	final Section sectionAtPos(final int pos, final int bi) {
		final int i = indexOfCell(pos, bi);
		return i < 0 ? null : sectionAt(i);
	}
	
	/**
	 * @return Index of Section (if any) at position pos in window with index bi
	 */
	final int indexOfCell(final int pos, final int bi) {
		return IntStream.range(0, m_sections.size())
				.filter(i -> sectionAt(i).getWingIdx() == bi && sectionAt(i).getSide() == pos).findFirst().orElse(-1);
	}
	
	/**
	 * The base version tests nothing itself: it passes the segment to each child in order and
	 * stops once sai.index is set.
	 */
	void hitTestChildren(RealPoint hs, RealPoint he, HitInfo sai) {
		for (VirtualWindow s : getChildren()) {
			s.hitTestChildren(hs, he, sai);
			if (sai.index >= 0)
				return;
		}
	}
	
	/**
	 * Probes across the section at a point along it: of vertices 2 and 3, the one with the smaller
	 * coordinate on the section's run axis is moved delta along that axis, a perpendicular pair is
	 * built through it, and the whole tree is tested from the root. Oblique sections are never
	 * probed.
	 */
	void hitTestSection(final Section si, int accSide, double delta, HitInfo sai) {
		if (Utils.isOblique(si.getEdgeAngle()))
			return;
		RealPoint[] vertices = { new RealPoint(si.getVertex(2)), new RealPoint(si.getVertex(3)) };
		final boolean pv = !isVerticalSection(si);
		RealPoint posV = vertices[0].getCoordinate(pv) < vertices[1].getCoordinate(pv) ? vertices[0] : vertices[1];
		posV.setCoordinate(pv, posV.getCoordinate(pv) + delta);
		vertices = perpendicularPair(vertices, posV);
		getRoot().hitTestChildren(vertices[0], vertices[1], sai);
	}
	
	/**
	 * Tests outward from the given side using wing index -1, collecting the section the line hits.
	 */
	final Optional<Section> findSectionHit(final int slot) {
		HitInfo sai = new HitInfo(true);
		hitTestLineFrom(slot, -1, sai);
		return sai.getHitSection();
	}

	/**
	 * Arguments arrive as wing, side and are handed on as side, wing.
	 */
	void hitTestLine(int ai1, int ai2, HitInfo sai) {
		hitTestLineFrom(ai2, ai1, sai);
	}
	
	/**
	 * Root windows have nothing outside them, so the test is skipped. Straight sides probe with a
	 * pair perpendicular to the side, curved ones with the handle endpoints, and the search starts
	 * at the parent and climbs through hitTestPoints.
	 */
	final void hitTestLineFrom(final int pos, final int bi, final HitInfo sai) {
		if (parent != null) {
			final Space ws = getSpace(bi);
			RealPoint[] vh = ws.segmentEnds(pos);
			vh = isSlotBlocked(pos, bi) ? ws.handleEndpoints(vh, pos) : perpendicularPair(vh, null);
			parent.hitTestPoints(vh, sai);
		}
	}
	
	void forEachAt(final int slot, final int bi, final Uw uw) {
		getChildren().forEach(w -> w.forEachAt(slot, bi, uw));
	}
	
	/**
	 * Walks the leading runs of sections with a non-zero wing index, shrinking ws inward run by
	 * run, and returns the index of the first wing-0 section. The list must hold a wing-0 section,
	 * since the loop has no bound of its own.
	 */
	final int buildSpace(final Space ws, final boolean inflate) throws ArchiveException {
		int i = 0;
		int ni;
		for (int wi; (wi = sectionAt(i).getWingIdx()) != 0; i = ni) {
			ni = computeSpan(ws, i, wi);
			// With inflate set, the run's sections are sized and placed before the space is
			// reduced by their thicknesses.
			if (inflate) {
				layoutSections(ws, i, ni);
				final int sc;
				Section fix;
				// Applies only when the run's first section has one of the three uses, the run has
				// no section on the bottom side, and the section found outward from that side is a
				// Threshold. Each vertical corner section then grows by the threshold's
				// quotaTubolare and the threshold shrinks by the section's. Example: threshold
				// quote 20, two vertical sections of 60: each grows by 20, the threshold loses
				// 120.
				if ((sc = firstHorizontalCorner()) >= 0
						&& sectionAt(i).containsUse(EnumSet.of(ArchiveIf.Use.RabbetReversal, ArchiveIf.Use.RaccordoTT, ArchiveIf.Use.RiportoTA))
						&& !findSectionAt(sc, i, ni).isPresent() && (fix = findSectionHit(sc).orElse(null)) != null
						&& fix.matchesUse(ArchiveIf.Use.Threshold))
					for (Section sj: subSections(i, ni))
						if (sj.getSide() == firstVerticalCorner() || sj.getSide() == lastVerticalCorner()) {
							sj.addLength(fix.getQuote(SectionP.Quote.quotaTubolare));
							fix.addLength(-sj.getQuote(SectionP.Quote.quotaTubolare));
						}
			}
			// ws is reduced here as well, so the next run starts from the inner outline of this
			// one.
			applyLimits(ws, i, ni);
		}
		return i;
	}

	void applyLayer(final byte bits) {
		getChildren().forEach(w -> w.applyLayer(bits));
	}
	
	SectionInp.Verse getVerse() {
		return SectionInp.Verse.fix;
	}
	
	ArchiveIf.Shape getShape(CompsSolution solution) {
		return ArchiveIf.Shape.T;
	}

	/**
	 * Delegates to the first child, so it needs at least one child.
	 */
	CompsSolution.GbPos getGbPos() {
		return children[0].getGbPos();
	}
	
	/**
	 * Tests this window, then each ancestor in turn until one records a hit; the window that hits
	 * is stored in sai.hitWindow.
	 */
	final void hitTestPoints(RealPoint[] vertices, HitInfo sai) {
		hitTestSegment(vertices[0], vertices[1], sai);
		if (sai.index < 0) {
			if (parent != null)
				parent.hitTestPoints(vertices, sai);
		}
		else
			sai.hitWindow = this;
	}
	
	/**
	 * Up to four probes at distances 1, offset plus 1, 25 and 30 from the section edge, in that
	 * order, stopping at the first hit; a negative distance, possible only for the second probe,
	 * is skipped.
	 */
	final void hitTestEdges(final Section si, final HitInfo sai, final boolean inside) {
		for (int i = 0; i < 4; i++) {
			double delta = 1;
			switch (i) {
			case 1:
				delta = si.getOffset() + 1;
				break;
			case 2:
				delta = 25;
				break;
			case 3:
				delta = 30;
				break;
			default:
				break;
			}
			if (!(delta < 0)) {
				// Inside probes measure along vertices 0 to 1, outside probes along 3 to 2.
				final int sv = inside ? 0 : 3;
				final int ev = inside ? 1 : 2;
				Holder<RealPoint> vh = new Holder<>();
				locateSection(si, vh);
				RealPoint pi;
				// With a handle point the probe starts there, and the distance grows by the
				// handle's distance to the start vertex; otherwise it starts from the edge
				// midpoint.
				if (vh.getItem() != null) {
					pi = vh.getItem();
					delta += pi.distanceTo(si.getVertex(sv));
				}
				else
					pi = si.getEdgeMidpoint(inside);
				//	Probe point at distance delta across the section edge
				pi = pi.offsetSideways(si.getVertex(sv).angleTo(si.getVertex(ev)), (inside ? 1 : -1) * delta);
				// This window's subtree is tried first, then the whole tree from the root.
				hitTestPoint(pi, sai);
				if (sai.index >= 0)
					return;
				getRoot().hitTestPoint(pi, sai);
				if (sai.index >= 0)
					return;
			}
		}
	}
	
	//	Returns the section of this window containing point ps, or null
	public final Section pickSection(final RealPoint ps) {
		final int index = indexOfPoint(ps);
		return index < 0 ? null : sectionAt(index);
	}
	
	/**
	 * @return Like {@link #pickSection}, but returns the index; for paired vertical sections the even index of the pair
	 */
	private int indexOfPoint(final RealPoint ps) {
		// Vertical sections, those with sideOf 1, come in pairs: i and i + 1 build one path, and i
		// + 1 is skipped. A hit at odd i returns (i + 1) / 2 * 2, so 3 gives 4. A vertical section
		// must not be last, since its partner is read. Returns -1 when the point lies in no
		// section.
		for (int i = 0; i < m_sections.size(); i++) {
			final Section si = sectionAt(i);
			if (si.hasVertices()) {
				GeneralPath sp;
				final boolean vertical = sideOf(si) == 1;
				if (vertical)
					sp = si.buildPath(sectionAt(i + 1));
				else
					sp = getPath(si);
				if (sp.contains(ps.toPoint2D())) {
					if (vertical && i % 2 != 0)
						return (i + 1) / 2 * 2;
					return i;
				}
				if (vertical)
					i++;
			}
		}
		return -1;
	}
	
	/**
	 * Searches only while no hit is recorded: this window's sections first, then each child
	 * subtree.
	 */
	private void hitTestPoint(final RealPoint pt, final HitInfo sai) {
		if (sai.index < 0) {
			final int index;
			if ((index = indexOfPoint(pt)) >= 0) {
				sai.hitWindow = this;
				sai.index = index;
			} else
				getChildren().forEach(w -> w.hitTestPoint(pt, sai));
		}
	}
	
	/**
	 * Checks vc's sides in order and stops at the first one the segment crosses. In collect mode
	 * it looks up this window's section on that side with wing oi, skipping Drip and SubSkirting;
	 * otherwise it records wing and side index unless the side's use is Empty. Either way a
	 * crossed side ends the search, even with nothing recorded.
	 */
	final void hitTestSpan(VirtualWindow vc, final RealPoint hp, final RealPoint ep, int oi, HitInfo sai) {
		for (int i = 0; i < vc.vertexCount(); i++) {
			if (vc.hitsSegment(hp, ep, i)) {
				if (sai.collectAll) {
					final int fi = i;
					final OptionalInt hit = IntStream.range(0, m_sections.size()).filter(k -> {
						Section sk = sectionAt(k);
						return sk.getWingIdx() == oi && sk.getSide() == fi
								&& !sk.containsUse(EnumSet.of(ArchiveIf.Use.Drip, ArchiveIf.Use.SubSkirting));
					}).findFirst();
					if (hit.isPresent())
						sai.index = hit.getAsInt();
					return;
				}
				if (vc.useOf(i) != ArchiveIf.Use.Empty) {
					sai.side = oi;
					sai.index = i;
				}
				return;
			}
		}
	}
	
	/**
	 * Each child's position in the array serves as the wing index passed to hitTestSpan.
	 */
	final void hitTestChildrenAt(final RealPoint hp, final RealPoint ep, HitInfo sai) {
		for (int oi = 0; oi < childCount(); oi++) {
			hitTestSpan(children[oi], hp, ep, oi, sai);
			if (sai.index >= 0)
				return;
		}
	}
	
	/**
	 * Uses the child at the section's wing index when one exists, else this window; a reversed
	 * section swaps vertex index 0 and 1. The span passed to SectionAngle is the run of sections
	 * of that wing, empty when there is none.
	 */
	final Section createEdge(Section si, int vi) {
		VirtualWindow wi = this;
		int bi;
		if ((bi = si.getWingIdx()) >= 0 && children.length > bi)
			wi = children[bi];
		final int first = firstIndexOfBi(0, bi);
		SectionAngle sa = new SectionAngle(this, angleOf(si), si.isReversed() ? 1 - vi : vi, si, wi, first, nextIndexOf(first, bi));
		return sa.m_section;
	}
	
	/**
	 * Root windows have no neighbours. The probe centre vh lies 16 units sideways of the chosen
	 * end of the side (vi 0 the first end, else the second); the two probe ends lie 31 units
	 * either way of vh across the vh-to-end direction, their order flipping with vi. The search
	 * then climbs from the parent.
	 */
	Optional<Section> findNeighbor(Section si, int vi) {
		if (parent == null)
			return Optional.empty();
		final int slot = si.getSide();
		final HitInfo sai = new HitInfo(true);
		final RealPoint[] vhe = getSpace(si.getWingIdx()).segmentEnds(slot);
		final int margin = (vi != 0 ? -1 : 1) * 31;
		final RealPoint ve = vi != 0 ? vhe[1] : vhe[0];
		final RealPoint vh = ve.offsetSideways(getSpace(si.getWingIdx()).segmentAngle(slot), -16.0);
		final RealPoint[] vhp = { vh.offsetSideways(vh.angleTo(ve), -margin), vh.offsetSideways(vh.angleTo(ve), margin) };
		parent.hitTestPoints(vhp, sai);
		return sai.getHitSection();
	}
	
	/**
	 * Centres the section on its side and sets its length to the side length plus delta, with ao
	 * giving the two cut angles.
	 */
	static void applyOffset(final Section hs, final Space ws, final double delta, double[] ao) throws ArchiveException {
		final int sidx = hs.getSide();
		hs.setPos(ws.segmentMidpoint(sidx));
		hs.setLengthWithAngles(ws.sideLength(sidx) + delta, ao);
	}
	
	/**
	 * Two passes over the run: the first sizes each section through measureSection and totals the
	 * alaBattuta values per side, the second places vertices on an outline built from those
	 * totals. Protection bars are skipped in the first pass.
	 */
	final void layoutSections(Space ws, int i, final int ni) throws ArchiveException {
		double[] ma = new double[ws.vertexCount()];
		ArchiveIf.Shape pst = ArchiveIf.Shape.N;
		boolean horizBevel = false;
		final int fvc = firstHorizontalCorner();
		for (int ii = i; ii < ni; ii++) {
			final Section si = sectionAt(ii);
			if (si.matchesUse(ArchiveIf.Use.ProtectionBar))
				continue;
			final int sidx = si.getSide();
			measureSection(si, ws, i, ni);
			// A later section on the bottom side that is not a Drip, differs in shape from the
			// previous section and has a getAngleL that isAngleGreater reports PI/2 to exceed
			// marks a bevelled bottom.
			if (ii > i && !si.matchesUse(ArchiveIf.Use.Drip) && si.getShape() != pst && sidx == fvc
					&& Utils.isAngleGreater(Math.PI / 2, si.getAngleL()))
				horizBevel = true;
			pst = si.getShape();
			// Sections with sideOf 1 count half their alaBattuta, for example 12 becomes 6; each
			// side's total is stored negated.
			double piolo = si.getQuote(SectionP.Quote.alaBattuta);
			if (sideOf(si) == 1)
				piolo /= 2;
			ma[sidx] -= piolo;
		}
		// A bevelled bottom takes the value of the following side instead of its own.
		if (horizBevel && fvc >= 0)
			ma[fvc] = ma[next(fvc)];
		Space vs = new Space(ws);
		vs.setAllValues(ma);
		for (int ii = i; ii < ni; ii++) {
			final Section si = sectionAt(ii);
			final int sidx = si.getSide();
			RealPoint[] vh;
			// The bevelled bottom side keeps the ends of the unreduced outline.
			if (horizBevel && sidx == fvc)
				vh = ws.segmentEnds(sidx);
			else {
				vh = vs.segmentEnds(sidx);
				// A ClosingRod on the last vertical corner gets its ends swapped.
				if (si.matchesUse(ArchiveIf.Use.ClosingRod) && sidx == ws.lastVerticalCorner())
					Utils.swap(vh, 0, 1);
			}
			si.setVerticesOffset(vh, null);
			Section nj;
			// A Skirting followed by a SubSkirting is shifted by the SubSkirting's quotaTubolare.
			if (si.matchesUse(ArchiveIf.Use.Skirting) && ii < ni - 1 && (nj = sectionAt(ii + 1)).matchesUse(ArchiveIf.Use.SubSkirting))
				si.moveVertices(new RealPoint(0, nj.getQuote(SectionP.Quote.quotaTubolare)), true);
			si.setLength(si.getLength());
		}
	}

	/**
	 * Computes a length correction and a cut angle for each end of the section, then applies both
	 * through applyOffset. A DoubleAdder holds the correction because the lambda below cannot
	 * assign a local.
	 */
	void measureSection(Section si, Space ws, int i, int ni) throws ArchiveException {
		final DoubleAdder delta = new DoubleAdder();
		double[] ao = new double[2];
		for (int vi = 0; vi < 2; vi++) {
			final SectionAngle sa = new SectionAngle(this, angleOf(si), vi, si, ws, i, ni);
			// VWSide windows take the neighbour found outward through findNeighbor; Staves
			// sections of the window's own use get no neighbour.
			if (this instanceof VWSide)
				sa.m_section = findNeighbor(si, vi).orElse(null);
			else if (this instanceof Staves && si.matchesUse(use))
				sa.m_section = null;
			// Frame sections without a neighbour in the span add the intestatura of the outward
			// neighbour.
			if (sa.m_section == null && si.matchesUse(ArchiveIf.Use.Frame))
				findNeighbor(si, vi).ifPresent(ss -> delta.add(ss.getIntestatura()));
			// Mitre: the cut angle is halved and corrections divide by its tangent. Example: a cut
			// angle of PI/2 becomes PI/4, ratio 1, so a weld limit of 3 adds 3, and a neighbour
			// whose quotaTubolare is 10 larger takes 10 off.
			if (sa.m_angleType == KeyM.Angle.angle45) {
				sa.cutAngle /= 2;
				final double ratio = Math.abs(Math.tan(sa.cutAngle));
				delta.add(si.getPvcWeldLimit() / ratio);
				if (sideOf(si) == 1)
					delta.add(si.getQuote(SectionP.Quote.alaBattuta) / ratio);
				final double difference = sa.m_section != null
						? sa.m_section.getQuote(SectionP.Quote.quotaTubolare) - si.getQuote(SectionP.Quote.quotaTubolare) : 0;
				if (!Utils.isNear(difference, 0))
					delta.add(difference > 0 ? -difference * ratio : -difference / ratio);
			} else {
				//	horizontal or vertical
				sa.cutAngle = Math.PI / 2;
				// Square ends: butt joints (angle90_A or aligned) subtract the neighbour's
				// alaVetro for glazing beads, else add its intestatura (zero for negative wing
				// indexes) minus its quotaTubolare (not for VWSide); other joints add the
				// neighbour's alaBattuta. Without a neighbour there is no correction.
				if (sa.m_section != null) {
					boolean buttJoint = sa.m_angleType == KeyM.Angle.angle90_A || sa.isAngleAligned();
					if (buttJoint) {
						if (si.matchesUse(ArchiveIf.Use.GlazingBead))
							delta.add(-sa.m_section.getQuote(SectionP.Quote.alaVetro));
						else
							delta.add((si.getWingIdx() < 0 ? 0 : sa.m_section.getIntestatura())
									- (this instanceof VWSide ? 0 : sa.m_section.getQuote(SectionP.Quote.quotaTubolare)));
					} else {
						delta.add(sa.m_section.getQuote(SectionP.Quote.alaBattuta));
					}
				}
			}
			ao[vi] = Utils.normalizeHalfTurn(sa.cutAngle, 0);
		}
		applyOffset(si, ws, delta.sum(), ao);
	}
	
	/** Reduces ws by the section thicknesses of the span [i, ni), places the sections
	 *  and returns the space reduced by the alternative thicknesses */
	final Space applyLimits(Space ws, int i, int ni) throws SpaceException {
		Space dws = new Space(ws);
		double[] min = new double[ws.vertexCount()];
		double[] max = new double[ws.vertexCount()];
		// For sections with sideOf not 0, only the first on each side counts, since the filter
		// skips a side once its total is positive. Sections without use functions use their
		// quotaTubolare, plus getQuotaCv for CounterFrame sections off the bottom side, with true
		// on the top side.
		subSections(i, ni).stream().filter(si -> !(sideOf(si) != 0 && min[si.getSide()] > 0)).forEach(s -> {
			int sidx = s.getSide();
			Couple<Function<Section, Double>, Function<Section, Double>> funcs = s.getUseFunctions();
			if (funcs == null)
				funcs = new Couple<>((Function<Section, Double>) si -> {
					double sum = s.getQuote(SectionP.Quote.quotaTubolare);
					if (s.matchesUse(ArchiveIf.Use.CounterFrame) && sidx != firstHorizontalCorner())
						sum += s.getQuotaCv(sidx == lastHorizontalCorner());
					return sum;
				}, null);
			min[sidx] += funcs.getFirst().apply(s);
			// The second function gives the alternative thickness; without one both totals are
			// equal.
			max[sidx] += (funcs.getSecond() == null ? funcs.getFirst() : funcs.getSecond()).apply(s);
		});
		// ws is the caller's space and is reduced in place; dws starts as a copy and takes the
		// alternative totals. A failure is tagged with this window's description.
		try {
			ws.setAllValues(min);
			dws.setAllValues(max);
		} catch (SpaceException se) {
			se.setInfo(toString());
			throw se;
		}
		for (int ii = i; ii < ni; ii++) {
			final Section si = sectionAt(ii);
			// A SubSkirting copies its x from the previous section's vertices 2 and 3 and its y
			// from vertices 0 and 1; other sections take the side ends of the reduced outline.
			if (ii > 0 && si.matchesUse(ArchiveIf.Use.SubSkirting)) {
				final Section sm = sectionAt(ii - 1);
				si.setVertices(new RealPoint(sm.getVertex(2).x, sm.getVertex(0).y),
						new RealPoint(sm.getVertex(3).x, sm.getVertex(1).y));
			} else
				si.setTopVerticesPair(ws.segmentEnds(si.getSide()));
			// On straight sides each non-mitre end is aligned on its axis, against the neighbour
			// for butt joints and without one otherwise.
			if (!ws.isCurve(si.getSide())) {
				final boolean v = !isVerticalSection(si);
				for (int vi = 0; vi < 2; vi++) {
					final SectionAngle sa = new SectionAngle(this, angleOf(si), vi, si, ws, i, ni);
					if (this instanceof VWSide)
						sa.m_section = findNeighbor(si, vi).orElse(null);
					if (sa.m_angleType != KeyM.Angle.angle45)
						si.alignVertex(vi, v, sa.m_angleType == KeyM.Angle.angle90_A || sa.isAngleAligned() ? sa.m_section : null);
				}
			}
		}
		return dws;
	}
	
	/**
	 * The base weight is the section's getQuotaCv(false), whatever the side and wing.
	 */
	double getSlotWeight(final int index, final Section si, final int bi) {
		return si.getQuotaCv(false);
	}
	
	/**
	 * Totals the slot weights per side over the run of wing bi starting at i and applies them to
	 * ws. Example: four CounterFrame sections each with weight 5 set ws to [5, 5, 5, 5]. A failure
	 * is tagged with this window's description.
	 */
	final int computeSpan(final Space ws, final int i, final int bi) throws SpaceException {
		double[] ma = new double[ws.vertexCount()];
		int ni = i;
		for (Section si; ni < m_sections.size() && (si = sectionAt(ni)).getWingIdx() == bi; ni++) {
			final int sidx = si.getSide();
			ma[sidx] += getSlotWeight(sidx, si, bi);
		}
		try {
			ws.setAllValues(ma);
		} catch (SpaceException se) {
			se.setInfo(toString());
			throw se;
		}
		//	Returns index of first section in next wing
		return ni;
	}
	
	final Space layoutAndApply(final Space f, final int i, final int ni) throws ArchiveException {
		layoutSections(f, i, ni);
		return applyLimits(f, i, ni);
	}
	
	/**
	 * The nearest VWFrame at or above this window decides the side's angle; angle45 when there is
	 * none.
	 */
	final KeyM.Angle getAngleOf(final byte side) {
		return findAncestor(VWFrame.class).map(w -> ((VWFrame) w).frameAngle(side)).orElse(KeyM.Angle.angle45);
	}
	
	KeyM.Angle angleOf(final Section s) {
		return KeyM.Angle.angle90_H;
	}

	public int sideOf(Section si) {
		return 0;
	}

	/**
	 * Base use; addWings treats RabbetReversal as the plain case, building Normal kind sections
	 * and keeping lastKind.
	 */
	ArchiveIf.Use getUse(final CompsArchive arc, CompsSolution sol, boolean compo) {
		return ArchiveIf.Use.RabbetReversal;
	}
	
	RealPoint getPoint(final CompsArchive arc, final Section si) {
		return null;
	}

	public void collectCouples(CompsArchive arc, ArrayList<Couple<Short, Double>> deductions) {
		getChildren().forEach(w -> w.collectCouples(arc, deductions));
	}

	/**
	 * The first deduction value is applied only when the index has no deduction of its own and the
	 * value is not near zero; the third flag is set when the index asks for more than one piece.
	 */
	void applyCouple(final Section out, final Couple<Double, Double> dv, final AccIdx ai) throws ArchiveException {
		if (ai.getDetrazione() == 0 && !Utils.isNear(dv.getFirst(), 0))
			out.applyDeduction(dv.getFirst(), true, ai.getHowmany() > 1, true);
	}
	
	/**
	 * The base version climbs to the root, passing itself as the argument, and returns true there.
	 */
	boolean hasOpenAncestor(VirtualWindow root) {
		if (parent != null)
			return parent.hasOpenAncestor(this);
		return true;
	}

	public boolean isEmpty() {
		return false;
	}
	
	/**
	 * True when win is a strict ancestor of this window, found by walking up from this window;
	 * false when the walk reaches the root first.
	 */
	public final boolean isDescendantOf(VirtualWindow win) {
		// A null argument ends the walk at the root, where parent equals null, so it returns true.
		for (VirtualWindow p = this; p.parent != win; p = p.parent)
			if (p.parent == null)
				return false;
		return true;
	}

	/**
	 * Own shape minus each child's shape, leaving the band not covered by children; drawFill and
	 * highlight use it.
	 */
	public Shape getOutline() {
		final Area area = new Area(shape());
		getChildren().forEach(w -> area.subtract(new Area(w.shape())));
		return area;
	}
	
	/**
	 * Children are tried first, depth-first, so the deepest window containing the point wins;
	 * contains is evaluated even when a child matches.
	 */
	public final VirtualWindow windowAt(final Point2D hp) {
		return getChildren().stream().map(w -> w.windowAt(hp)).filter(Objects::nonNull).findFirst().orElse(contains(hp) ? this : null);
	}

	public final VirtualWindow pickWindow(RealPoint dp) {
		final WindowPicker wp = new WindowPicker(this);
		return wp.hitTest(this, dp) ? wp.getTarget() : null;
	}
	
	/**
	 * Index must lie inside the existing array; the window's parent link is set before it is
	 * stored.
	 */
	final void setChild(final int index, VirtualWindow win) {
		win.parent = this;
		children[index] = win;
	}
	
	/**
	 * The search includes this window, so a window of the class gets itself back.
	 */
	final Optional<VirtualWindow> findAncestor(final Class<? extends VirtualWindow> clazz) {
		VirtualWindow win = this;
		while (!clazz.isInstance(win)) {
			if (win.parent == null)
				return Optional.empty();
			win = win.parent;
		}
		return Optional.of(win);
	}
	
	final boolean hasAncestor(final Class<? extends VirtualWindow> clazz) {
		return findAncestor(clazz).isPresent();
	}
	
	void propagateShift(VirtualWindow exclude, boolean f, double csh) {
		getChildren().forEach(w -> w.propagateShift(exclude, f, csh));
	}
	
	void link() {
		getChildren().forEach(VirtualWindow::link);
	}
	
	/**
	 * Restarts the mark sequence at 0 and renumbers the tree before linking and expanding, so
	 * marks follow the tree's current shape. True only when expansion succeeds and leaves at least
	 * one code.
	 */
	public final boolean tryBuild() {
		ShortSequence.setMark((short) 0);
		resetMarksTo();
		link();
		typeCodes.clear();
		return expandTypes(typeCodes) && !typeCodes.isEmpty();
	}
	
	/**
	 * Non-rectangular outlines are rejected first. Marks are reset before buildChildren and again
	 * inside tryBuild; hasNoTypes reports whether any type code resulted.
	 */
	public final void buildFrom(final CompsArchive arc, final boolean accFlags) throws ArchiveException {
		if (!isRectangular2())
			throw new SpaceException(SpaceException.Error.NOTRECT);

		ShortSequence.setMark((short) 0);
		resetMarksTo();
		buildChildren(arc, accFlags);
		tryBuild();
	}
	
	void buildChildren(CompsArchive arc, boolean accFlags) throws ArchiveException {
		for (final VirtualWindow w: getChildren())
			w.buildChildren(arc, accFlags);
	}
	
	public final boolean hasNoTypes() {
		return typeCodes.isEmpty();
	}
	
	/**
	 * These four accessors throw in the base class; editCounterFrame calls all of them and
	 * drawSpace calls getAngle, so those only work on windows that override them.
	 */
	KeyM.Angle getAngle() {
		throw new IllegalArgumentException();
	}
	
	void setAngle(KeyM.Angle parseAngle) {
		throw new IllegalArgumentException();
	}
	
	CFType getCFType() {
		throw new IllegalArgumentException();
	}
	
	void setCFType(CFType parseType) {
		throw new IllegalArgumentException();
	}

	/** Displays the dialog for angle and counterframe type of this window */
	public final boolean editCounterFrame(Frame parent, final ClassListMap angMap) {
		// The dialog is created once and shared with editProtection; the panel is created once per
		// window.
		if (frameTypeDialogData == null) {
			if (dialog == null)
				dialog = new SingleDialog<>(parent, null, ActionDialog.COPY);
			frameTypeDialogData = new FrameTypeDialog();
		}
		frameTypeDialogData.classMap = angMap;
		frameTypeDialogData.m_angleType = getAngle();
		frameTypeDialogData.m_type = getCFType();
		dialog.setPanel(frameTypeDialogData);
		// A dialog result of 0 leaves the window unchanged and returns false.
		if (dialog.showDialog() == 0)
			return false;
		// Type is set before angle.
		setCFType(frameTypeDialogData.m_type);
		setAngle(frameTypeDialogData.m_angleType);
		return true;
	}

	public final boolean editProtection(Frame parent) throws SpaceException {
		if (prbDialogData == null) {
			if (dialog == null)
				dialog = new SingleDialog<>(parent, null, ActionDialog.COPY);
			prbDialogData = new ProtectionBarPanel();
		}
		prbDialogData.verticalEnabled = true;
		// Slant checks use the first child's outline when there is one; children must not be null
		// here.
		final VirtualWindow ti = children.length > 0 ? children[0] : this;
		//	Horizontal sides slanted: bars must be horizontal
		if (ti.isSlanted(firstHorizontalCorner()) || ti.isSlanted(lastHorizontalCorner())) {
			prbDialogData.verticalEnabled = false;
			prbVert = false;
		}
		//	Vertical sides slanted: bars must be vertical
		if (ti.isSlanted(firstVerticalCorner()) || ti.isSlanted(lastVerticalCorner())) {
			// Slanted sides on both axes leave no allowed bar direction, so a SpaceException with
			// NOTCLOSE is thrown before the dialog opens.
			if (!prbDialogData.verticalEnabled)
				throw new SpaceException(SpaceException.Error.NOTCLOSE);
			prbDialogData.verticalEnabled = false;
			prbVert = true;
		}
		prbDialogData.window = this;
		prbDialogData.m_bPrBMode = prbMode;
		prbDialogData.m_bPrBVert = prbVert;
		prbDialogData.m_prbValue = m_prbValue;
		dialog.setPanel(prbDialogData);
		if (dialog.showDialog() == 0)
			return false;
		prbMode = prbDialogData.m_bPrBMode;
		prbVert = prbDialogData.m_bPrBVert;
		m_prbValue = prbDialogData.m_prbValue;
		return true;
	}
	
	/**
	 * No bar for values of zero or less. A vertical bar is based on the first vertical corner, a
	 * horizontal one on the first horizontal corner; an ArchiveException from building the section
	 * is dropped, so nothing is added then.
	 */
	final void addProtectionBar(final BuildContext bc, final int wi) throws ArchiveException{
			if(!(m_prbValue>0))
				return;
			try {
				addSectionInp(new SectionInp(ArchiveIf.Use.ProtectionBar, ArchiveIf.Way.internalWay), bc, wi,
						prbVert ? firstVerticalCorner() : firstHorizontalCorner(), false);
			} catch (ArchiveException e) {
				
			}
	}
	
	/**
	 * Starts from a copy of the base space; windows other than Panel reduce it by the wing-0 run's
	 * slot weights and then set it to the sum of that run's quotaTubolare values.
	 */
	private Space createProtectionSpace() throws SpaceException {
		final Space bg = new Space(getBaseSpace());
		if (!(this instanceof Panel)) {
			int first = firstIndexOfBi(0, 0);
			int ni = computeSpan(bg, first, 0);
			bg.setAllValues(bg.sumBySection(subSections(first, ni), si -> true, si -> si.getQuote(SectionP.Quote.quotaTubolare)));
		}
		return bg;
	}
	
	/**
	 * Returns ii + 1 when a protection bar was placed at ii, else ii unchanged. The count returned
	 * by computeStep is stored as the bar's mark, and its length is the space's extent in the bar
	 * direction.
	 */
	final int placeProtectionBar(int ii) throws ArchiveException{
		if (ii < 0 || ii >= m_sections.size())
			return ii;
		final Section pb = sectionAt(ii);
		if (!pb.matchesUse(ArchiveIf.Use.ProtectionBar))
			return ii;
		final Space ws = createProtectionSpace();
		double barWidth = pb.getQuote(SectionP.Quote.quotaTubolare);
		int bottom = pb.getSide();
		Holder<Double> prbStep = new Holder<>();
		// The bar's mark is the count from computeStep, which also fills prbStep.
		pb.setMark((short) ws.computeStep(prbMode, !prbVert, barWidth, m_prbValue, prbStep));
		pb.setPos(ws.segmentMidpoint(bottom));
		// Vertices sit on the side's ends, offset by step minus bar width and then moved by the
		// bar width along the same axis. Example: step 100 and width 20 give an offset of 80, then
		// a move of 20.
		RealPoint offset = new RealPoint(prbStep.getItem() - barWidth, 0, !prbVert);
		pb.setVerticesOffset(ws.segmentEnds(bottom), offset);
		pb.moveVertices(new RealPoint(barWidth, 0, !prbVert), true);
		// Bar length is the space's extent in the bar direction, with no cut angles.
		pb.setLengthWithAngles(ws.span(prbVert), null);
		return ii + 1;
	}
	/**
	 * With more than one candidate the user picks one and the list is cut down to it; the kept
	 * code is returned. The list must not be empty.
	 */
	public final String chooseTypeCode(){
		if(typeCodes.size()>1)
		{
			String[] items=new String[typeCodes.size()];
			int j;
			for(int i=0;i<items.length;i++)
			{
				String tc=typeCodes.get(i);
				StringBuilder item=new StringBuilder();
				// Only F and W count: each adds its label plus the kind of the character that
				// follows; other characters are skipped.
				for(j=0;j<tc.length();j++)
				{
					switch(tc.charAt(j))
					{
					case 'F':
						item.append(res.getString("Telaio1"));
						j++;
						break;
					case 'W':
						item.append(res.getString("Anta1"));
						j++;
						break;
						default:
							continue;
					}
					item.append(' ').append(ArchiveIf.kindOf(tc.charAt(j)).toString()).append(' ');
				}
				items[i]=item.toString();
			}
			JComboBox<String> jcb = new JComboBox<>(items);
			JOptionPane.showConfirmDialog(null, jcb, res.getString("Scegli_una_tipologia"), JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			int ni = jcb.getSelectedIndex();
			// Removes every code but the selected one, shifting the selected index down as codes
			// before it go. Example: codes [a, b, c] with b selected: a is removed, then c,
			// leaving [b].
			for(j=0; typeCodes.size()>1;)
				if(j!=ni)
					{typeCodes.remove(j);ni--;}
				else
					j++;
		}
		
		return typeCodes.get(0);
		
	}
	/**
	 * Moves from index in direction dir, starting one level deep, and returns where the depth
	 * reaches zero: forward, ')' closes and '(' opens; backward the roles swap. Example: in
	 * "(a(b)c)" from 0 forward it returns 6. The parentheses must balance, or charAt runs past the
	 * string.
	 */
	private static int findClosingParen(final String key, int index, final int dir) {
		int level = 1;
		while (level > 0) {
			index += dir;
			if (key.charAt(index) == ')')
				level -= dir;
			else if (key.charAt(index) == '(')
				level += dir;
		}
		return index;
	}
	
	/** rules are separated by ';' and have form:
	 * [assert]|[append]
	 * where [assert] is string of codes that must end any string of ArrayList typeCode,
	 * [append] is a code to be appended to every such string in ArrayList typeCode
	 * codes are delimited by white space
	 */
	private boolean expandTypes(final ArrayList<String> typeCode) {
		// Rules extend every current code. When no code exists yet, only rules without an
		// assertion seed new ones; a rule with an assertion adds wi plus append when the trimmed
		// code ends with the assertion. Several matching rules give several alternatives, and no
		// match at all clears the list and returns false. Every rule needs a '|'.
		if (!rules.isEmpty()) {
			final ArrayList<String> working = new ArrayList<>();
			for (String rule: rules.split(";")) {
				final String assert_0 = rule.substring(0, rule.indexOf('|'));
				final String append = rule.substring(rule.indexOf('|') + 1);
				if (!typeCode.isEmpty()) {
					for (String wi: typeCode) {
						String wx = wi;
						//	Strip trailing blanks, open parentheses and "+"-joined groups
						while (true) {
							// Trimming leaves the code of the enclosing window: for "P ( C0 + "
							// the trailing blank goes, the group back to its '(' is dropped, and
							// "P" remains, so each child's assertion is tested against its
							// parent's code, not a sibling's.
							if (!wx.isEmpty() && wx.substring(wx.length() - 1, wx.length()).matches("[( ]")) {
								wx = wx.substring(0, wx.length() - 1);
								continue;
							}
							if (!wx.endsWith("+"))
								break;
							final String wi0 = wx.substring(0, wx.length() - 1);
							final int posEnd = wi0.length();
							wx = wi0.substring(0, findClosingParen(wi0, posEnd, -1));
						}
						if (!assert_0.isEmpty()) {
							if (wx.endsWith(assert_0))
								working.add(wi + append + ' ');
						}
						else if (wx.isEmpty())	//	rules without assertion only apply to empty codes
							working.add(wi + append + ' ');
					}
				}
				else if (assert_0.isEmpty())
					working.add(append + ' ');
			}
			// Example: root rules "|F1" give ["F1 "]; a single child with "F1|W2;F1|W3" turns that
			// into ["F1 W2 ", "F1 W3 "].
			typeCode.clear();
			if (working.isEmpty())
				return false;
			typeCode.addAll(working);
		}
		int nc;
		//	If more than 1 child, enclose in parentheses
		if ((nc = childCount()) > 1) {
			if (typeCode.isEmpty())
				typeCode.add("( ");
			else
				typeCode.replaceAll(s -> s + "( ");
		}
		// Children extend the shared list in order, separated by "+ ", so with two children every
		// code ends as "P ( C0 + C1 ) "; any child failing ends the expansion with false.
		for (int ci = 0; ci < nc; ci++) {
			if (ci > 0)
				typeCode.replaceAll(s -> s + "+ ");
			if (!children[ci].expandTypes(typeCode))
				return false;
		}
		if (nc > 1)
			typeCode.replaceAll(s -> s + ") ");
		return true;
	}
	
	public boolean isResizable() {
		return true;
	}
	
	/**
	 * In replaceWith this runs on the replaced window with the replacement as par, refusing a
	 * Panel where the replaced window sits below a SashShutter.
	 */
	void checkParent(final VirtualWindow par) throws SpaceException {
		if (hasAncestor(SashShutter.class) && par instanceof Panel)
			throw new SpaceException(SpaceException.Error.INV_PARENT);
	}
	
	/** Any click that must respond immediately */
	public boolean onPress(RealPoint dp, boolean accMode) {
		return false;
	}
	
	/** Any click that may respond to a mouse-up event */
	public boolean onRelease(RealPoint dp, boolean accMode) {
		return false;
	}
	
	void applyShape(WindowDialog lp, boolean thermo) {
		throw new IllegalArgumentException();
	}

	public void onDrag(RealPoint dp, boolean accMode) throws SpaceException {
	}
	
	public void onMove(RealPoint dp, boolean keepRatio) throws SpaceException {
	}
	
	/**
	 * Takes geometry and parent from win but leaves the parent's children array unchanged;
	 * replaceChild updates that. Layout is refreshed after the parent check.
	 */
	public void replaceWith(final VirtualWindow win) throws SpaceException {
		copyFrom(win);
		parent = win.parent;
		win.checkParent(this);
		refreshLayout();
	}
	
	/**
	 * Clears every build result in the subtree: built flag, sections, accessories and indexes.
	 */
	public final void resetMarks() {
		built = false;
		m_sections.clear();
		accessories.clear();
		accIdxs.clear();
		getChildren().forEach(VirtualWindow::resetMarks);
	}
	
	/** Applies section si to the sections of this window and its children that
	 * match use (any use where use==Empty), ID ti (any ID where ti is empty)
	 * and type i (any type where i>=7).
	 */
	public final void copyToMatching(final Section si, final String ti, final ArchiveIf.Use use, final int i) {
		// An empty window stops here, so its children are not visited either; si itself is never
		// overwritten.
		if (isEmpty())
			return;
		m_sections.stream().filter(sj -> sj != si && (use == ArchiveIf.Use.Empty || sj.matchesUse(use))
				&& (ti.isEmpty() || ti.equals(sj.getID()))).filter(sj -> i >= 7 || typeOf(sj) == i)
		.forEachOrdered(sj -> sj.copyFrom(si));
		getChildren().forEach(w -> w.copyToMatching(si, ti, use, i));
	}

	/** This window is not empty but all its children are */
	final boolean isEmptyLeaf() {
		return !isEmpty() && !getChildren().stream().anyMatch(w -> !w.isEmpty());
	}
	
	/** This window or any window below it is empty */
	public final boolean isEmptyTree() {
		return getChildren().stream().anyMatch(VirtualWindow::isEmptyTree) || isEmpty();
	}

	/** Replaces the first reference to this in other's children with nv */
	public final void replaceChild(VirtualWindow other, VirtualWindow nv) {
		// Does nothing when this window is not a child of other; this window's parent link is not
		// cleared.
		IntStream.range(0, other.childCount()).filter(ci -> other.children[ci] == this).findFirst()
				.ifPresent(ci -> other.setChild(ci, nv));
	}

	public void collectPoints(ArrayList<RealPoint> points) {
		getChildren().forEach(w -> w.collectPoints(points));
	}
	
	/** Collects the property rows: here the protection bar length, more in the subclasses */
	public void collectProperties(ArrayList<Couple<String, Object>> arrayList) {
		// Reports the value from computeStep minus the first protection bar's width; a
		// SpaceException is swallowed and nothing is added.
		if(!(m_prbValue>0)) return;
		Holder<Double> prbStep = new Holder<>();
		m_sections.stream().filter(sj -> sj.matchesUse(ArchiveIf.Use.ProtectionBar)).findFirst().ifPresent(sj -> {
			try {
				double barWidth = sj.getQuote(SectionP.Quote.quotaTubolare);
				createProtectionSpace().computeStep(prbMode, !prbVert, barWidth, m_prbValue, prbStep);
				arrayList.add(new Couple<>(res.getString("BarreProtezione"), prbStep.getItem() - barWidth));
			} catch (SpaceException see) {
			}
		});
	}
	
	/**
	 * Calls the class's no-argument constructor; reflection errors reach the caller.
	 */
	public static VirtualWindow newInstanceOf(final Windows xwi) throws IllegalAccessException, InstantiationException {
		return xwi.clazz.newInstance();
	}
	
	/**
	 * An empty window is first normalised and resized to its own size. src then takes the geometry
	 * and parent of the window under dp and either opens its property editor or, for VWEmpty, runs
	 * layoutChildren with dp, which refreshes layout through its subtree. Returns null when no
	 * window lies under dp.
	 */
	public final WindowPicker placeWindow(final Windows xwi, final RealPoint dp, Frame frame, final CompsArchive arc, VirtualWindow src)
			throws ArchiveException {
		if (isEmpty()) {
			normalizeVertices();
			resizeTo(sizeVector(), true);
		}
		final WindowPicker wp = new WindowPicker(this);
		if (!wp.hitTest(this, dp))
			return null;
		src.replaceWith(wp.getTarget());
		if (!Windows.VWEmpty.equals(xwi))
			src.editProperties(frame, arc, dp);
		else
			src.layoutChildren((CompsArchive) null, dp);
		return wp;
	}
	
	/** Assigns new marks to this window and its children */
	void resetMarksTo() {
		m_mark = ShortSequence.nextMark();
		getChildren().forEach(VirtualWindow::resetMarksTo);
	}
	
	void applyRange(double proposed, double min, double max, boolean bottomUp) throws ArchiveException {
		for (VirtualWindow w: getChildren())
			w.applyRange(proposed, min, max, bottomUp);
	}
	
	int getRodIndex(boolean horizontal) {
		return -1;
	}
	
	/**
	 * A negative index ends the descent here; a positive one adds this window, which must then be
	 * a VWRod; zero descends without adding.
	 */
	private void collectRods(ArrayList<VWRod> rods, boolean horizontal) {
		final int index;
		if ((index = getRodIndex(horizontal)) < 0)
			return;
		if (index > 0)
			rods.add((VWRod) this);
		getChildren().forEach(w -> w.collectRods(rods, horizontal));
	}
	
	/**
	 * Sorted ascending by rod position.
	 */
	final ArrayList<VWRod> sortedRods(boolean horizontal) {
		ArrayList<VWRod> rods = new ArrayList<>();
		collectRods(rods, horizontal);
		Collections.sort(rods, (m1, m2) -> Double.compare(m1.getRodPosition(), m2.getRodPosition()));
		return rods;
	}
	
	/**
	 * Each section's match is set to siblingSection(si, 1) before the children are processed.
	 */
	void updateSections() throws ArchiveException {
		for (final Section si: m_sections)
			si.setMatch(siblingSection(si, 1));
		for (final VirtualWindow w: getChildren())
			w.updateSections();
	}
	
	/**
	 * Internal and cr measures are refused with a NOERROR SpaceException; the others go to
	 * applyMeasure.
	 */
	void measure(MeasureState ms) throws ArchiveException {
		if (ms.type == MeasureState.Type.internal || ms.type == MeasureState.Type.cr)
			throw new SpaceException(SpaceException.Error.NOERROR);
		applyMeasure(ms);
	}
	
	boolean isMeasurable(int bi) {
		return false;
	}
	
	/**
	 * True when win has rods and each has a same rod here, so this window's rods cover win's; a
	 * window without rods is never covered.
	 */
	private boolean overlapsRods(VirtualWindow win, boolean horizontal) {
		ArrayList<VWRod> winRods = win.sortedRods(horizontal);
		ArrayList<VWRod> ownRods = sortedRods(horizontal);
		if (winRods.isEmpty())
			return false;
		return !winRods.stream().anyMatch(r0 -> !ownRods.stream().anyMatch(r1 -> r1.sameAs(r0)));
	}
	
	/**
	 * Keeps one measure line per measurable window unless an existing line's owner covers its
	 * rods; then this call returns at once and its children are not visited. A line whose owner
	 * this window covers is replaced in place, else the new line is appended.
	 */
	private void collectMeasures(ArrayList<Measure> measures, int accSide) {
		if (isMeasurable(accSide)) {
			Measure m1;
			int mi;
			for (mi = 0; mi < measures.size(); mi++) {
				if ((m1 = measures.get(mi)).owner.overlapsRods(this, accSide != 0))
					return;
				//	Replace a measure whose rods are all covered by this one
				if (overlapsRods(m1.owner, accSide != 0))
					break;
			}
			m1 = new Measure(this);
			try {
				m1.positions = getMeasureStarts();
				m1.sizes = getMeasureEnds();
			}
			catch (ArchiveException ae) {
				// A failure leaves positions null; computeMeasureTransform later drops such lines.
				m1.positions = null;
			}
			if (mi < measures.size())
				measures.set(mi, m1);
			else
				measures.add(m1);
		}
		getChildren().forEach(w -> w.collectMeasures(measures, accSide));
	}
	
	double[] getMeasureStarts() {
		return null;
	}
	
	double[] getMeasureEnds() throws ArchiveException {
		return null;
	}
	
	void measureAt(RealPoint mp, MeasureState ms, ArrayList<Measure>[] measured) throws SpaceException {
	}
	
	/**
	 * Maps a screen point to a measure selection. maxReach hands the mapped point to measureAt and
	 * drops a SpaceException. Otherwise a point with x past the scaled width plus 64 selects the
	 * whole width (unit 1), one with y past the scaled height the whole height (unit 0); elsewhere
	 * the nearest vertex gives an external measure, and no vertex leads to a curve lookup.
	 */
	public final void measurePoint(final RealPoint mp, final MeasureState ms, Rectangle2D.Double region, boolean maxReach) {
		ArrayList<Measure>[] measured = new ArrayList[2];
		final RealPoint scale = new RealPoint();
		final VirtualWindow ro;
		final AffineTransform tc = (ro = getRoot()).computeMeasureTransform(region, false, measured, true, true, scale);
		if (maxReach) {
			ro.mapToView(mp, tc, region, scale);
			try {
				measureAt(mp, ms, measured);
			} catch (SpaceException e) {
			}
			return;
		}
		final RealPoint globalOffset = new RealPoint(region.x, region.y);
		//	Points beyond the upper-right extent select a whole dimension
		RealPoint frameSize = new RealPoint((ro.span(false) + 64) * scale.x + globalOffset.x, ro.span(true) * scale.y + globalOffset.y);
		if (mp.x > frameSize.x) {
			ms.unit = 1;
			ms.type = MeasureState.Type.max;
			return;
		}
		if (mp.y > frameSize.y) {
			ms.unit = 0;
			ms.type = MeasureState.Type.max;
			return;
		}
		ro.mapToView(mp, tc, region, scale);
		ms.unit = ro.nearestVertex(mp);
		if (ms.unit < 0)
			ro.findCurveAt(ms, mp);
		else
			ms.type = MeasureState.Type.external;
	}
	
	/**
	 * Per axis builds the measure lines, leaving in order: the segment line when the outline has
	 * more than two visible values or a curve that is not a circle, the overall line, then the
	 * windows' lines. It then reserves 16 units of region per line, fits the outline and returns a
	 * transform that flips y.
	 */
	private AffineTransform computeMeasureTransform(Rectangle2D.Double region, boolean merge, ArrayList<Measure>[] measured, boolean scaleTo, boolean preview, RealPoint scale) {
		final double prevY = region.y;
		if (measured != null) {
			for (int sidx = 0; sidx < 2; sidx++) {
				measured[sidx] = new ArrayList<>();
				collectMeasures(measured[sidx], sidx);
				Measure measure = new Measure(this);
				measured[sidx].add(0, measure);
				measure.sizes = new double[] {span(sidx != 0)};
				measure.positions = new double[] {minCoord(sidx != 0), maxCoord(sidx != 0)};
				final double[] osegs = visibleValues(sidx);
				if (osegs.length > 2 || hasCurve() && !isCircle()) {
					measure = new Measure(this);
					measured[sidx].add(0, measure);
					measure.positions = osegs;
					final double[] bounds = visibleValues(sidx);
					measure.sizes = new double[bounds.length - 1];
					Arrays.setAll(measure.sizes, i -> bounds[i + 1] - bounds[i]);
				}
				if (merge) {
					//	Drop measure lines that repeat the sizes of an earlier line
					for (int i1 = 0; i1 < measured[sidx].size(); i1++) {
						final Measure first = measured[sidx].get(i1);
						if (first.positions != null) {
							final int lgi = first.positions.length;
							for (int i2 = i1 + 1; i2 < measured[sidx].size(); i2++) {
								final Measure other = measured[sidx].get(i2);
								// Lines with the same number of ticks whose sizes all differ by at
								// most 0.1 are dropped, for example [600.05, 400] after [600,
								// 400].
								if (other.positions != null && other.positions.length == lgi) {
									final double[] sizes = first.sizes;
									final double[] otherSizes = other.sizes;
									if (!IntStream.range(0, lgi - 1)
											.mapToDouble(p -> Math.abs(sizes[p] - otherSizes[p]))
											.anyMatch(v -> v > 0.1))
										other.positions = null;
								}
							}
						}
					}
				}
				measured[sidx].removeIf(m -> m.positions == null);
			}
			// Horizontal lines take height from the region and push its y down; vertical lines
			// take width.
			region.height -= 16 * measured[0].size();
			region.y += 16 * measured[0].size();
			region.width -= 16 * measured[1].size();
		}
		fitToRect(region, scaleTo, preview, scale);
		// Maps y to region.y + region.height - prevY - y, a vertical flip.
		return new AffineTransform(1, 0, 0, -1, 0, region.y + region.height - prevY);
	}
	
	void updateSpace(boolean upd, Space raws) {
	}
	
	void applyValues(double[] axis, boolean overlayMode) throws ArchiveException {
		for (final VirtualWindow w: getChildren())
			w.applyValues(axis, overlayMode);
	}
	
	/**
	 * Works on a clone, so the original tree is untouched: the clone's window with src's mark is
	 * measured, the clone is rebuilt, and that window is returned. Marks must identify src
	 * uniquely for the right window to be found.
	 */
	public final VirtualWindow cloneAndMeasure(CompsArchive arc, final VirtualWindow src, MeasureState ms, int flags) throws ArchiveException {
		VirtualWindow source = src;
		final short mark = source.m_mark;
		VirtualWindow mutant = (VirtualWindow) clone();
		source = mutant.findByMark(mark);
		source.measure(ms);
		mutant.buildWithFlags(arc, flags);
		return source;
	}
	
	/**
	 * factor is a target size: the clone is scaled by target over current size per axis, for
	 * example 1200 x 1500 on a 1000 x 1500 window scales by 1.2 and 1.0.
	 */
	public final VirtualWindow cloneAndScale(CompsArchive arc, RealPoint factor, int flags) throws ArchiveException {
		final VirtualWindow mutant = (VirtualWindow) clone();
		if (factor != null) {
			final RealPoint dimensions = mutant.computeSize();
			mutant.scale(new RealPoint(factor.x / dimensions.x, factor.y / dimensions.y));
		}
		mutant.buildWithFlags(arc, flags);
		return mutant;
	}
	
	/**
	 * A non-null factor refreshes this window's layout and passes an infinite point on, so every
	 * descendant refreshes too; a null factor refreshes nothing.
	 */
	void layoutChildren(CompsArchive arc, RealPoint factor) throws ArchiveException {
		if (factor != null)
			refreshLayout();
		for (final VirtualWindow w: getChildren())
			w.layoutChildren(arc, factor == null ? factor : new RealPoint(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));
	}
	
	void adjustSection(Section si, RealPoint vh) {
	}

	/**
	 * Returns the section, its partner and the section found outward from its side. A non-negative
	 * ai picks the sibling by its parity; a negative one probes from the section's edges.
	 */
	private Section[] getSlotSections(Section si, int ai) {
		Section[] xs = new Section[3];
		xs[0] = si;
		if (ai >= 0)
			xs[1] = siblingSection(si, ai % 2);
		else {
			final HitInfo edge = new HitInfo(true);
			hitTestEdges(si, edge, true);
			xs[1] = edge.getHitSection().orElse(null);
		}
		final HitInfo line = new HitInfo(true);
		hitTestLine(si.getWingIdx(), si.getSide(), line);
		xs[2] = line.getHitSection().orElse(null);
		return xs;
	}
	
	/**
	 * Places the accessory idt on section si and its dependent accessories on related sections
	 */
	void addAccessory(final CompsArchive arc, final Section si, final AccIdx ai, final String idt, final short mark, final short count,
			final double offset, final double length, RealPoint pp, final RealPoint lv, int sfv, boolean frame) throws ArchiveException {
		try {
			final double limit = lv != null ? lv.x : 0;
			adjustSection(si, pp);
			// Flags from 64 up select a slot: flag 67 gives slot 3, placed mirrored since 3 is
			// odd, at level 1 + 3 / 2 = 2; lower flags give a negative slot, placed unmirrored at
			// level 0.
			final int slot = ai.getFlag() - 64;
			final Accessory acc = new Accessory(arc, mark, idt, ai.getFinish(), si.getSlotCount(), ai.getHowmany(), ai.getIcon(), length, pp, sfv);
			// Deductions carried by the new accessory are applied to the section first.
			applyCouple(si, acc.deductions, ai);
			final List<Accessory> pie = acc.place(arc, si.getSs(), null, count, offset, getSlotSections(si, slot), length, limit,
					slot >= 0 ? slot % 2 != 0 : false, slot >= 0 ? 1 + slot / 2 : 0, frame);
			si.getAccs().addAll(pie);
			// Dependent accessories go on related sections; positions before crossBefore target
			// the side rPos steps along in the same wing.
			for (Position pos: AccIdx.findDependents(arc, idt, si.getSs())) {
				final Accessory win = new Accessory(arc, mark, pos.m_son, ai.getFinish(), si.getSlotCount(), ai.getHowmany(), ai.getIcon(), length, pp, sfv);
				if (pos.getSection().compareTo(Position.Section.crossBefore) < 0) {
					// Example: side 1 with ordinal 6 on a four-sided window gives (1 + 2) % 4 = 3.
					final int rPos = (si.getSide() + pos.getSection().ordinal() % 4) % vertexCount();
					Section sl;
					if ((sl = sectionAtPos(rPos, si.getWingIdx())) == null)
						continue;
					VirtualWindow vi = this;
					// Positions from externSame on replace that section with one found outside it:
					// from adSame on by a line test from rPos, before that by an edge probe; the
					// hit window supplies the slot sections.
					if (pos.getSection().compareTo(Position.Section.externSame) >= 0) {
						HitInfo sai = new HitInfo(true);
						if (pos.getSection().compareTo(Position.Section.adSame) >= 0)
							hitTestLine(si.getWingIdx(), rPos, sai);
						else
							hitTestEdges(sl, sai, true);
						if ((sl = sai.getHitSection().orElse(null)) == null)
							continue;
						vi = sai.hitWindow;
					}
					// Projection places one copy per piece, shifted by the x difference between
					// the two sections' corners, plus the piece's own x when both sections run the
					// same way.
					if (pos.getReference() == Position.Reference.projection) {
						final boolean vertical = isVerticalSection(sl);
						final RealPoint vhi = si.getCorner(!vertical);
						final RealPoint vhm = sl.getCorner(!vertical);
						final double shift = vhi.x - vhm.x;
						for (int k = 0; k < count; k++) {
							Accessory mo = k == 0 ? win : (Accessory) win.copy();
							mo.getPos().x = shift;
							if (isVerticalSection(si) == vertical)
								mo.getPos().x += pie.get(k).getPos().x;
							mo.placeWorks(arc, vi.getSlotSections(sl, -1), pos, false, 0);
							sl.getAccs().add(mo);
						}
						continue;
					}
					sl.getAccs().addAll(win.place(arc, null, pos, count, offset, vi.getSlotSections(sl, -1), length, limit,
							false, 0, frame));
					continue;
				}
				// Cross positions probe across si at each placed piece's x and place a piece on
				// whatever section is hit.
				for (int i = 0; i < count; i++) {
					final HitInfo sai = new HitInfo(true);
					hitTestSection(si, pos.getSection().ordinal() - Position.Section.crossBefore.ordinal(), pie.get(i).getPos().x, sai);
					sai.getHitSection().ifPresent(sl -> sl.getAccs().addAll(win.place(arc, null, pos, 0, offset,
							sai.hitWindow.getSlotSections(sl, -1), length, limit, false, 0, frame)));
				}
			}
		} catch (IllegalArgumentException iae) {
			// An IllegalArgumentException stops placement quietly; pieces already added stay on
			// their sections.
			return;
		}
	}
	
	RealPoint getAnchor() {
		return sizeVector();
	}
	
	/**
	 * Window-level indexes when si is null, else the section's own. For sections in rectangular
	 * windows, nis is the same wing's section on the last horizontal corner for horizontal
	 * sections, or on the next side for vertical ones.
	 */
	private void addAccessoriesFor(CompsArchive arc, Section si, int rvJ) throws ArchiveException {
		List<AccIdx> idxs = si == null ? accIdxs : si.getAccIdxs();
		RealPoint anchorPoint = getAnchor();
		boolean vir = false;
		Section nis = null;
		if (si != null) {
			vir = !isVerticalSection(si);
			if (isRectangular2())
				nis = sectionAtPos(vir ? lastHorizontalCorner() : next(si.getSide()), si.getWingIdx());
		}
		for (AccIdx ai : idxs) {
			boolean frame = true;
			double length = 0;
			double offset = 0;
			if (si != null) {
				length = si.getInnerLength();
				// An index with a level is anchored on the window carrying that mark: length
				// becomes that window's span and offset its start relative to the section corner.
				if (ai.getLevel() >= 0) {
					frame = false;
					final Space anchor = getRoot().findByMark(ai.getLevel());
					length = anchor.span(vir);
					offset = anchor.minCoord(vir) - si.getCorner(vir).x;
				}
			}
			RealPoint lengthBox = null, limitBox = null;
			if (si != null)
				limitBox = getPoint(arc, si);
			// len gives a one-dimensional box of the length, or for window-level indexes of the
			// anchor's coordinate on the axis the flag selects; dlen needs nis for a
			// two-dimensional box; ac uses getPoint's box. Without a box nothing is added below,
			// except for Appl no.
			switch (ai.getAppl()) {
			case len:
				if (si != null) {
					lengthBox = new RealPoint(0, length, !vir);
					break;
				}
				// Flags above 1 take horizontal from isAxisAligned on side flag - 2; flag 1 means
				// horizontal, 0 not.
				final boolean horizontal = ai.getFlag() > 1 ? isAxisAligned(ai.getFlag() - 2, true) : ai.getFlag() != 0;
				lengthBox = new RealPoint(0, anchorPoint.getCoordinate(!horizontal), horizontal);
				break;
			case dlen:
				if (si != null) {
					if (nis != null)
						lengthBox = new RealPoint(length, nis.getInnerLength(), vir);
					break;
				}
				lengthBox = new RealPoint(anchorPoint);
				break;
			case ac:
				lengthBox = limitBox;
				break;
			default:
				break;
			}
			// Sections without a partner section use a zero anchor point from here on.
			if (si != null && nis == null)
				anchorPoint = new RealPoint();
			if (ai.getAppl() == KeyA.Appl.no) {
				addAccessory(arc, si, ai, ai.getID(), ai.getMark(), (short) 1, offset, length, anchorPoint, limitBox, rvJ, frame);
				continue;
			}
			if (lengthBox != null) {
				try {
					// Each child index matching the box is placed with its own piece count; a
					// DataException is reported as a missed accessory and the remaining indexes go
					// on.
					for (AccIdx xi: ai.findChildren(arc, lengthBox)) {
						addAccessory(arc, si, ai, xi.getID(), ai.getMark(), xi.getHowmany(),
								offset, length, anchorPoint, limitBox, rvJ, frame);
					}
				} catch (DataException e) {
					ArchiveIf.reportMissed(ArchiveIf.Missed.missedAccessory, e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Window-level accessories first, then each section's, then each child subtree.
	 */
	private void addAccessoriesRec(CompsArchive arc, int rvJ) throws ArchiveException {
		addAccessoriesFor(arc, null, rvJ);
		for (Section si: m_sections)
			addAccessoriesFor(arc, si, rvJ);
		for (VirtualWindow w: getChildren())
			w.addAccessoriesRec(arc, rvJ);
	}
	
	private void sortAccessories() {
		m_sections.forEach(si -> Works.sort(si.getWorks()));
		getChildren().forEach(VirtualWindow::sortAccessories);
	}
	
	/** Clears accessories of built windows; does not reset the built flag */
	private void clearBuildState() {
		if (built) {
			accessories.clear();
			m_sections.forEach(Section::clearAccs);
		}
		// Children are visited even when this window is not built.
		getChildren().forEach(VirtualWindow::clearBuildState);
	}
	
	/**
	 * Walks the sections run by run, writing one JointScheme per wing run with the joints that
	 * need rules. With rebuild set it stops at the first wing-0 run without writing it. The
	 * section list must not be empty.
	 */
	final void buildSchemes(final BuildContext bc, final boolean rebuild) throws ArchiveException {
		int i = 0, ni;
		do {
			final List<SamReport> items = new ArrayList<>();
			final int bi = sectionAt(i).getWingIdx();
			if (rebuild && bi == 0)
				return;
			ni = nextIndexOf(i, bi);
			for (Section si: subSections(i, ni)) {
				if (si.containsUse(EnumSet.of(ArchiveIf.Use.CassBomb, ArchiveIf.Use.CassSq)))
					continue;
				int wi = si.getWingIdx();
				for (int vi = 0; vi < 2; vi++) {
					// Negative wing indexes use this window's outline, others the child at that
					// index.
					VirtualWindow win = wi < 0 ? this : children[wi];
					final SectionAngle jn = new SectionAngle(this, angleOf(si), vi, si, win, i, ni);
					if (jn.m_section == null)
						continue;
					final RealPoint c0 = win.position(si.getSide()), c1 = win.position(win.next(si.getSide()));
					// Flip reverses the end index when the side runs towards larger x, or towards
					// larger y on a vertical side.
					final int flip = (Utils.isNear(c0.x, c1.x) ? c0.y < c1.y : c0.x < c1.x) ? 1 - vi : vi;
					//	Report the joints that need rules
					if (jn.m_angleType == KeyM.Angle.angle45) {
						// Each mitre is reported once: on rectangular windows only from sections
						// with slot -2, elsewhere only from end 1; type l for odd quarter turn
						// cuts, ve otherwise.
						if (isRectangular2() ? slotOf(si) == -2 : vi > 0)
							items.add(new SamReport(0, 0, Utils.isOddQuarterTurn(jn.cutAngle) ? Rules.Type.l.ordinal() : Rules.Type.ve.ordinal(),
									flip, 0.0, si, jn.m_section));
					} else if (!si.matchesUse(ArchiveIf.Use.RiduttoreVetro) && jn.isAngleAligned()) {
						// Aligned square joints are marked as butting, except on glazing beads,
						// and reported as te; RiduttoreVetro sections report none.
						if (!si.matchesUse(ArchiveIf.Use.GlazingBead))
							si.addButting(vi > 0);
						items.add(new SamReport(0, 0, Rules.Type.te.ordinal(), flip, 0.0, si, jn.m_section));
					}
				}
			}
			writeScheme(bc, new JointScheme(), items);
			i = ni;
		} while (i < m_sections.size());
	}//	buildSchemes(...)
	
	/**
	 * Type vi when the section's use differs from the window's and the corner at that end is not
	 * an odd quarter turn, te otherwise; sv 0 looks at the corner of the section's own side, else
	 * the next one.
	 */
	Rules.Type jointTypeOf(Section si, final int sv) {
		if (!si.matchesUse(use) && !Utils.isOddQuarterTurn(turnAngle(sv != 0 ? next(si.getSide()) : si.getSide())))
			return Rules.Type.vi;
		return Rules.Type.te;
	}

	/**
	 * Marks the window built and adds its single section on side sc with wing 0, then writes joint
	 * rules against the outward neighbours at both ends.
	 */
	final void buildWindow(final int sc, final BuildContext bc) throws ArchiveException {
		built = true;
		final Section si;
		if (use != ArchiveIf.Use.Empty) {
			ArchiveIf.Shape shape = ArchiveIf.Shape.T;
			ArchiveIf.Style style;
			SectionInp.Verse verse;
			ArchiveIf.Tubol tubol;
			final Optional<VirtualWindow> ancestor = findAncestor(VWSash.class);
			// Below a VWSash the open style and tubol and the sash's verse and shape apply;
			// otherwise the fixed style and tubol, verse internal for Threshold and AddSkirting
			// and Verse.fix for the rest, and shape Tinf under a VWFrame when the solution reports
			// hasLowerT.
			if (ancestor.isPresent()) {
				style = bc.getCompsSolution().m_styleOpen;
				verse = ancestor.get().getVerse();
				tubol = bc.getCompsSolution().m_tubolMullionOpen;
				shape = ancestor.get().getShape(bc.getCompsSolution());
			} else {
				style = bc.getCompsSolution().m_styleFix;
				verse = use != ArchiveIf.Use.Threshold && use != ArchiveIf.Use.AddSkirting ? SectionInp.Verse.fix : SectionInp.Verse.internal;
				tubol = bc.getCompsSolution().m_tubolMullionFix;
				if (hasAncestor(VWFrame.class) && bc.getCompsSolution().hasLowerT())
					shape = ArchiveIf.Shape.Tinf;
			}
			// Kind is the context's kind, except that Threshold sections and the SwingDoor,
			// Enblock, Pivoting and WindDoor kinds build as Normal.
			final SectionInp ni = new SectionInp(use, use != ArchiveIf.Use.Threshold && bc.m_kind != ArchiveIf.Kind.SwingDoor
					&& bc.m_kind != ArchiveIf.Kind.Enblock && bc.m_kind != ArchiveIf.Kind.Pivoting
					&& bc.m_kind != ArchiveIf.Kind.WindDoor ? bc.m_kind : ArchiveIf.Kind.Normal, bc.m_way, shape, bc.m_tickness);
			ni.setStyle(style);
			// Transom sections keep their default tubol.
			if (use != ArchiveIf.Use.Transom)
				ni.setTubol(tubol);
			ni.setVerse(verse);
			si = bc.addSection(ni);
		} else
			si = new Section();
		
		// Empty use appends a blank Section; joints are only reported for other uses.
		appendSection(si, 0, sc, null);
		if (!si.matchesUse(ArchiveIf.Use.Empty)) {
		List<SamReport> items = new ArrayList<>();
		for (int vi = 0; vi < 2; vi++) {
			final int fvi = vi;
			findNeighbor(si, vi).ifPresent(nb -> {
				if (!nb.matchesUse(ArchiveIf.Use.Empty)) {
					si.addButting(fvi > 0);
					items.add(new SamReport(0, 0, jointTypeOf(si, fvi).ordinal(), fvi, 0.0, si, nb));
				}
			});
		}
		writeScheme(bc, new JointScheme(), items);
		}
	}//	buildWindow(...)
	
	/**
	 * Takes the first blank-terminated code from the front; while the code just taken starts with
	 * R, the next one is appended too, without a blank. Example: "R1 F2 W3 " returns "R1F2" and
	 * leaves "W3 ". A code without a following blank makes substring fail.
	 */
	final String parseTypeCode(StringBuilder typeCodes) {
		built = true;
		StringBuilder ret = new StringBuilder();
		int idx;
		//	Take the first code; codes beginning with R also take the following one
		boolean two;
		do {
			idx = typeCodes.indexOf(" ");
			ret.append(typeCodes.substring(0, idx));
			two = typeCodes.charAt(0) == 'R';
			typeCodes.delete(0, idx + 1);
		} while (two);
		return ret.toString();
	}
	
	/**
	 * One copy of prot per side: NoDown skips the bottom side, SideVert keeps only the two
	 * vertical corners, other types use every side.
	 */
	final void addCFSections(CFType cftype, final Section prot, final int bi) {
		for (int sidx = 0; sidx < vertexCount(); sidx++) {
			switch (cftype) {
			case NoDown:
				if (sidx == firstHorizontalCorner())
					continue;
				break;
			case SideVert:
				if (sidx != firstVerticalCorner() && sidx != lastVerticalCorner())
					continue;
				break;
			default:
				break;
			}
			Section nsi = new Section(prot);
			appendSection(nsi, bi, sidx, null);
		}
	}

	/**
	 * Counterframe sections take wing index -1; returns the next free wing index, -2 after adding
	 * them and -1 when the type is Assente.
	 */
	final int addCounterFrame(final BuildContext bc, CFType cftype) throws ArchiveException {
		int bi = -1;
		if (cftype != CFType.Assente) {
			addCFSections(cftype, bc.addSection(new SectionInp(ArchiveIf.Use.CounterFrame, bc.getCompsSolution().getWay())), bi);
			bi--;
		}
		return bi;
	}
	
	/**
	 * Rules are applied under this window's mark with the context's progress, archives and
	 * choices.
	 */
	final void writeScheme(final BuildContext bc, final SchemeBase scheme, final List<SamReport> items) {
		scheme.applyRules(m_mark, bc.progress, bc.archive, bc.schemeArchive, bc.solution.getChoices(), items, bc.getCompsSolution().m_ss);
	}

	/**
	 * Entry point: each window consumes its own codes from the shared builder and hands the rest
	 * to its children.
	 */
	public final void buildFromCode(String code, final ProgressDialog progress, final CompsArchive arc, final SchemeArchive sa, final Solution solution)
			throws ArchiveException {
		buildFromChain(new StringBuilder(code), new BuildContext(progress, arc, sa, solution));
	}
 
	private void buildFromChain(StringBuilder code, final BuildContext bc) throws ArchiveException {
		// Cancellation closes the progress dialog and aborts with an ArchiveException before this
		// window is built.
		if (bc.progress.isCanceled()) {
			bc.progress.close();
			throw new ArchiveException();
		}
		bc.progress.advance(1);
		bc.progress.setNote(toString());
		buildRecursive(code, bc);
		// One usage report per non-Empty section, keyed by its corner index and shape.
		final List<SamReport> items = m_sections.stream().filter(si -> !si.matchesUse(ArchiveIf.Use.Empty))
				.map(si -> {
					final ArchiveIf.Shape shape = si.getShape();
					return new SamReport(0, 0, cornerIndex(si.getSide()), (byte) shape.ordinal(), 0.0, si);
				}).collect(Collectors.toList());
		writeScheme(bc, new UsageScheme(), items);
		for (int ci = 0; ci < childCount(); ci++) {
			String childCode = code.toString();
			// With several children the code is split: the leading '(' plus blank, or the single
			// blank left after a '+', is removed, and the child code runs to the next '+' or ')',
			// taking a nested group whole. Example: "( A + B ) " gives "A " then "B "; "( ( X + Y
			// ) + B ) " gives "( X + Y )" first. A single child gets the whole remaining code.
			if (childCount() > 1) {
				code.delete(0, code.charAt(0) == '(' ? 2 : 1);
				int pos = code.indexOf(")");
				final int jj = code.indexOf("+");
				if (jj >= 0 && jj < pos)
					pos = jj;
				final int ki = code.indexOf("(");
				if (ki >= 0 && ki < pos) {
					final int close = findClosingParen(code.toString(), ki, 1);
					childCode = code.substring(0, close + 1);
					code.delete(0, close + 1);
					pos = code.indexOf(")");
					//	Check for another plus following a child string bracketed in parentheses
					final int li = code.indexOf("+");
					if (li >= 0 && li < pos)
						pos = li;
				} else
					childCode = code.substring(0, pos);
				code.delete(0, pos + 1);
			}
			// Each child gets a fresh context that keeps kind, way and thickness but resets the
			// wing index and lastKind.
			children[ci].buildFromChain(new StringBuilder(childCode), new BuildContext(bc));
		}
	}
	
	/**
	 * Follows the first child down to a leaf; the base leaf sets anyWay.
	 */
	void findWay(CompsSolution sol, WayInfo wayInfo) {
		if (childCount() > 0)
			children[0].findWay(sol, wayInfo);
		else
			wayInfo.way = ArchiveIf.Way.anyWay;
	}
	
	/**
	 * Adds the wing sections when the way changes;
	 * each wing is marked by a decreasing index
	 */
	void addWings(final BuildContext bc) throws ArchiveException {
		WayInfo wayInfo = new WayInfo();
		findWay(bc.getCompsSolution(), wayInfo);
		// Nothing is added when the leaf way is anyWay or matches the current way.
		if (wayInfo.way == ArchiveIf.Way.anyWay || wayInfo.way == bc.m_way)
			return;
		bc.m_way = wayInfo.way;
		final ArchiveIf.Use wuse = getUse(bc.archive, bc.getCompsSolution(), bc.lastKind != null);
		if (wuse != ArchiveIf.Use.RabbetReversal)
			bc.lastKind = null;
		// Uses other than RabbetReversal clear lastKind and build SwingDoor kind sections.
		final Section prot = bc.addSection(new SectionInp(wuse, wuse != ArchiveIf.Use.RabbetReversal ? ArchiveIf.Kind.SwingDoor : ArchiveIf.Kind.Normal,
				bc.m_way, bc.m_tickness));
		for (int si = 0; si < vertexCount(); si++) {
			// One copy per side that is not slanted; once wingCount is positive, Threshold sides
			// are left out.
			if (!isSlanted(si) && (wayInfo.wingCount == 0 || useOf(si) != ArchiveIf.Use.Threshold))
				appendSection(new Section(prot), bc.m_wingIdx, si, null);
		}
		// Each later wing gets the next lower index.
		bc.m_wingIdx--;
	}
	
	/**
	 * Collects the IDs of the ml accessories on sections of this window's use that belong to sashes
	 * @return this window or one of its children is a sash
	 */
	private boolean collectSashTypes(final ArrayList<String> barCodes) {
		boolean ret = this instanceof VWSash;
		for (Section si: m_sections) {
			if (!si.matchesUse(use))
				continue;
			// An ml accessory counts when its index is found in the tree and the window it belongs
			// to, this one for negative levels or else the one with that mark, is a VWSash; each
			// ID is added once.
			si.getAccs().stream().filter(ai -> ai.getUm() == KeyA.UM.ml
					&& getRoot().findAccIdx(ai.getMark()).map(aj -> (aj.getLevel() < 0 ? this : getRoot().findByMark(aj.getLevel())) instanceof VWSash).orElse(false)
					&& !barCodes.contains(ai.getID()))
			.forEach(aj -> barCodes.add(aj.getID()));
		}
		// Children are searched only when this window is not a sash.
		if (!ret) {
			for (VirtualWindow w: getChildren())
				if (w.collectSashTypes(barCodes))
					ret = true;
		}
		return ret;
	}
	
	/**
	 * Own accessory first, else the first found in the children in pre-order; the children are
	 * searched even when an own accessory exists.
	 */
	public final Accessory findAccessory() {
		return getOwnAccessory()
				.orElse(getChildren().stream().map(VirtualWindow::findAccessory)
				.filter(Objects::nonNull).findFirst()
				.orElse(null));
	}
	
	/**
	 * Keeps the descendant accessory with the smallest getRw, the first found winning ties; this
	 * window's own accessory is not considered.
	 */
	private void findNearestAccessory(Holder<Accessory> nearest) {
		getChildren().forEach(w -> {
			w.getOwnAccessory().ifPresent(acc -> {
				if (nearest.getItem() == null || acc.getRw() < nearest.getItem().getRw())
					nearest.setItem(acc);
			});
			w.findNearestAccessory(nearest);
		});
	}
	
	Optional<Accessory> getOwnAccessory() {
		return Optional.empty();
	}
	
	void onHover(RealPoint hp, boolean debugMode) {
		getChildren().forEach(w -> w.onHover(hp, debugMode));
	}
	
	boolean hasAnyLeafEmpty() {
		return getChildren().stream().anyMatch(w -> w.hasAnyLeafEmpty());
	}
	
	/**
	 * Only built windows with a code resolved by CrossNode contribute. Series flags pick the slot
	 * passed to forEachAt, 1 for woodOrPVC, 2 for termico, else 0, with pr as bi. Without empty
	 * leaves the sash accessory codes give the item count; with no sash the count is 2 and col
	 * becomes 4. Returns col, taken from the archive when 0.
	 */
	public final byte applyUw(final Uw uw, final CompsArchive arc, final ArrayList<CrossStore> crossStores, int pr, byte col) {
		String xm;
		if (built && (xm = CrossNode.resolveCode(uw, arc, this, crossStores)) != null) {
			forEachAt(arc.hasSeriesFlag(xm, KeyS.Flags.woodOrPVC) ? 1 : arc.hasSeriesFlag(xm, KeyS.Flags.termico) ? 2 : 0, pr, uw);
			if (col == 0)
				col = arc.getAcousticClass(xm);
			final double ff = area();
			int items;
			if (!hasAnyLeafEmpty()) {
				final ArrayList<String> sashCodes = new ArrayList<>();
				if (collectSashTypes(sashCodes))
					items = sashCodes.size();
				else {
					items = 2;
					col = 4;
				}
				if (items > 0) {
					Holder<Accessory> aib = new Holder<>();
					findNearestAccessory(aib);
					uw.applyAccessory(aib.getItem(), ff, items, col);
				}
			}
		}
		return col;
	}
	
	/**
	 * Curved sides count as blocked.
	 */
	private boolean isSlotBlocked(final int pos, final int bi) {
		return getSpace(bi).isCurve(pos);
	}
	
	boolean isBlockedSection(final Section si) {
		return isSlotBlocked(si.getSide(), si.getWingIdx());
	}
	
	final int sideCodeOf(final Section for_unit) {
		return sideCode(for_unit.getSide(), for_unit.getWingIdx());
	}
	
	/** @return 1 for sides at multiples of PI, 0 for odd quarter turns, -1 otherwise or if blocked */
	final int sideCode(final int slot, final int bi) {
		if (isSlotBlocked(slot, bi))
			return -1;
		final double angle;
		if (Utils.isMultipleOfPi(angle = getSpace(bi).segmentAngle(slot)))
			return 1;
		if (Utils.isOddQuarterTurn(angle))
			return 0;
		return -1;
	}

	/**
	 * Tests, on the wing's outline, whether the section's side is axis aligned with the true flag.
	 */
	private boolean isVerticalSection(final Section si) {
		return getSpace(si.getWingIdx()).isAxisAligned(si.getSide(), true);
	}
	
	boolean matchesNode(final CrossNode cb, int index, final int mark1) {
		return cb.matches(m_mark, index, mark1);
	}
	
	Object dropTarget(boolean dropMode, boolean start, int mode, RealPoint hp) {
		return null;
	}
	
	Color getColor(int index) {
		return Color.black;
	}
	
	/**
	 * All-zero modes: every side and every joint is drawn.
	 */
	static void drawOpenings(Graphics2D gg, boolean dyn, Space space, Space reference, KeyM.Angle base, ArchiveIf.Use def) {
		drawOpenings(gg, dyn, space, reference, base, def, new byte[space.vertexCount()]);
	}
	
	/** Draws the sides of space and the corner joints towards reference; mode 1 skips a side, mode 2 omits its joint */
	static void drawOpenings(Graphics2D gg, boolean dyn, Space space, Space reference, KeyM.Angle base, ArchiveIf.Use def, final byte[] mode) {
		for (int i = 0; i < space.vertexCount(); i++) {
			if (mode[i] != 1) {
				gg.draw(space.sideShape(i));
				if (mode[i] == 0) {
					// Corners that are not odd quarter turns use angle45; square corners take
					// angle90_H when def is not Empty and either side meeting there has another
					// use; otherwise base. The joint line runs from the corner to a point chosen
					// from reference by that angle.
					KeyM.Angle angle = base;
					if (!Utils.isOddQuarterTurn(space.turnAngle(i)))
						angle = KeyM.Angle.angle45;
					else if (def != ArchiveIf.Use.Empty && (space.useOf(i) != def || space.useOf(space.prev(i)) != def))
						angle = KeyM.Angle.angle90_H;
					// angle90_H keeps x and takes reference's y, angle90_L the reverse, angle45
					// the midpoint of both corners.
					RealPoint mid = new RealPoint(space.position(i));
					switch (angle) {
					case angle90_H:
						mid.y = reference.position(i).y;
						break;
					case angle90_L:
						mid.x = reference.position(i).x;
						break;
					case angle45:
						mid.set(mid.midpoint(reference.position(i)));
						break;
                        default:
                            break;
					}
					gg.setColor(dyn ? highlightColor : Color.black);
					gg.draw(mid.lineTo(space.position(i)));
					gg.setColor(Color.black);
				}
			}
		}
	}
	
	/**
	 * Draws the counterframe band with this window's angle.
	 */
	final void drawSpace(Graphics2D g, Space raws, boolean flag) {
		drawSectionsWith(g, raws, flag, ArchiveIf.Use.CounterFrame, getAngle());
	}
	
	/**
	 * Widths come from the leading sections of the given use, stopping at the first other section;
	 * the array is sized by the first child's vertex count, so a child is needed. A SpaceException
	 * skips drawing.
	 */
	final void drawSectionsWith(Graphics2D g, Space ws, boolean flag, ArchiveIf.Use use, KeyM.Angle angleType) {
		double[] br = new double[children[0].vertexCount()];
		for (Section si: m_sections) {
			if (!si.matchesUse(use))
				break;
			br[si.getSide()] = si.getQuote(SectionP.Quote.quotaTubolare) + si.getQuotaCv(false);
		}
		try {
			ws.setAllValues(br);
			drawOpenings(g, flag, ws, this, angleType, use);
		} catch (SpaceException se) {
			return;
		}
	}
	
	/**
	 * Fills only when the low two bits of mode equal 1: the outline takes the first section's
	 * finish colour unless its finish is "-" or no colour is found.
	 */
	void drawFill(CompsArchive arc, Graphics2D g, byte mode) {
		if ((byte) (mode & 3) != 2) {
			if ((byte) (mode & 3) == 1) {
				Color fill = null;
				Section fSection;
				if (m_sections.size() > 0 && !(fSection = sectionAt(0)).getFinish().equals("-"))
					fill = fSection.getFinishColor(arc);
				if (fill != null) {
					final Shape area = getOutline();
					g.setColor(fill);
					g.fill(area);
					g.setColor(Color.black);
				}
			}
		}
	}
	
	/**
	 * Children draw first, then this window fills its own outline, which excludes them.
	 */
	public void drawAll(CompsArchive arc, Graphics2D g, byte mode) {
		getChildren().forEach(w -> w.drawAll(arc, g, mode));
		drawFill(arc, g, mode);
	}
	
	final boolean locateSection(Section si, Holder<RealPoint> vh) {
		return getSpace(si.getWingIdx()).fillHandle(si.getSide(), vh);
	}
	
	/**
	 * Outline path from the handle point, if locateSection found one.
	 */
	private GeneralPath getPath(Section si) {
		Holder<RealPoint> vh = new Holder<>();
		final boolean lb = locateSection(si, vh);
		return si.buildOutline(vh.getItem(), lb);
	}
	
	public final void drawSection(Graphics2D g, Section si, final Works ap) {
		if (!si.hasVertices())
			return;
		try (GraphicsStateSaver save = new GraphicsStateSaver(g)) {
			g.setColor(Color.red);
			if (si.matchesUse(ArchiveIf.Use.ShutterSlat))
				g.draw(space.shape());
			else
				g.draw(getPath(si));
			if (ap != null) {
				g.setColor(Color.blue);
				Stroke oldStroke = g.getStroke();
				g.setStroke(thickStroke);
				final RealPoint vji = si.getVertexAt(0, -ap.offsetStart(si.getLength(), si.isReversed()), true);
				g.draw(vji.lineTo(vji.offsetSideways(si.getEdgeAngle(), -96.0)));
				g.setStroke(oldStroke);
			}
		}
	}
	
	/**
	 * One polyline with tangent angles per section, then each child subtree.
	 */
	public final void exportDxf(DxfFile ot) {
		m_sections.forEach(si -> {
			final double[] angles = new double[4];
			RealPoint[] p4 = new RealPoint[4];
			Holder<RealPoint> vh = new Holder<>();
			final boolean lb = locateSection(si, vh);
			si.computeTangents(angles, p4, vh.getItem(), lb);
			ot.addPolyline(p4, angles);
		});
		getChildren().forEach(w -> w.exportDxf(ot));
	}
	
	/**
	 * XOR fill: a second call on the same area restores the pixels.
	 */
	public final void highlight(Graphics2D gfx) {
		gfx.setXORMode(Color.white);
		Shape area = getOutline();
		gfx.fill(area);
		gfx.setPaintMode();
	}
	
	/**
	 * Fills whole shapes, children included, in one XOR pass.
	 */
	public static void highlightAll(Graphics2D gfx, ArrayList<VirtualWindow> wins) {
		gfx.setXORMode(Color.white);
		wins.forEach(w -> gfx.fill(w.shape()));
		gfx.setPaintMode();
	}

	/**
	 * The image is the content size plus a margin on each side; paint is called with centre true,
	 * which merges duplicate measure lines, and with f as the rod-label flag.
	 */
	public final BufferedImage renderImage(CompsArchive arc, final Dimension dims, final Dimension margins, final int mode,
			final boolean measure, final boolean trim, final boolean f) {
		final Rectangle2D.Double r = new Rectangle2D.Double(margins.width, -margins.height, dims.width, dims.height);
		final BufferedImage bi = new BufferedImage(dims.width + 2 * margins.width, dims.height + 2 * margins.height, BufferedImage.TYPE_INT_RGB);
		paint(arc, BestFit.FitOptions.prepareGraphics(bi), r, mode, measure, trim, true, f, null, null);
		return bi;
	}
	
	public void collectItems(ArrayList<ExportItem> location, Dimension margins) {
		getChildren().forEach(w -> w.collectItems(location, margins));
	}

	/**
	 * Mode bit 0x40 clear means preview. Measure lines are built first so the region shrinks
	 * before fitting; the tree is then drawn, with shape names for non-negative-wing sections when
	 * allRods is set on a built window, the mixer's selected stores and the highlight.
	 */
	public final void paint(CompsArchive arc, final Graphics2D g, Rectangle2D.Double r, int mode, boolean measure, boolean trim, boolean center, boolean allRods, CrossStore.StorePair mixer, VirtualWindow contains) {
		ArrayList<Measure>[] measured = measure ? new ArrayList[2] : null;
		final RealPoint scale = new RealPoint();
		final AffineTransform tc = computeMeasureTransform(r, center, measured, trim, (mode & 0x40) == 0, scale);
		final RealPoint offset = new RealPoint(r.x, r.y);
		try (GraphicsStateSaver save = new GraphicsStateSaver(g)) {
			Utils.transformRect(r, tc);
			g.transform(viewTransform(r, (mode & 0x40) == 0));
			drawAll(arc, g, (byte) mode);
			
			if (allRods && built) {
				FontRenderContext context = g.getFontRenderContext();
				for (Section si: m_sections) {
					if (si.getWingIdx() >= 0) {
						final RealPoint roughPos = pointAlongSegment(segmentMidpoint(si.getSide()), si.getSide(), 80.0, false);
						g.setColor(Color.black);
						TextLayout layout = new TextLayout(si.getShapeName(), labelFont.deriveFont(200.0f), context);
						layout.draw(g, (float) (roughPos.x - layout.getBounds().getWidth() / 2), (float) (roughPos.y - layout.getBounds().getHeight() / 2));
					}
				}
			}
			if (mixer != null)
				for (int sidx = 0; sidx < 2; sidx++)
					if (mixer.stores[sidx] != null)
						mixer.stores[sidx].drawSelected(g);
			if (contains != null)
				contains.highlight(g);
		}
		if (measure) {
			final int cxo;
			// Measure lines are drawn with tc applied to g; cxo adds a 32-unit margin in preview.
			g.transform(tc);
			cxo = (mode & 0x40) != 0 ? 0 : 32;
			final RealPoint nf = new RealPoint((span(false) + cxo) * scale.x + offset.x, cxo * scale.y + offset.y);
			double bottomPos;
			for (int sidx = 0; sidx < 2; sidx++) {
				bottomPos = minCoord(sidx != 0) - cxo;
				for (int li = 0; li < measured[sidx].size(); li++) {
					Measure moi = measured[sidx].get(li);
					//	Convert positions from model to drawing coordinates
					for (int vi = 0; vi < moi.positions.length; vi++)
						moi.positions[vi] = (moi.positions[vi] - bottomPos) * scale.getCoordinate(sidx != 0) + offset.getCoordinate(sidx != 0);
					try (GraphicsStateSaver save = new GraphicsStateSaver(g)) {
						FontRenderContext context = g.getFontRenderContext();
						// Lanes are 16 apart with the first line farthest out: with three
						// horizontal lines the lanes are -48, -32 and -16.
						final int lane = 16 * (measured[sidx].size() - li) * (sidx != 0 ? 1 : -1);
						g.draw(new RealPoint(moi.positions[0], nf.getCoordinate(sidx == 0) + lane, sidx != 0)
								.lineTo(new RealPoint(moi.positions[moi.positions.length - 1], nf.getCoordinate(sidx == 0) + lane, sidx != 0)));
						for (int vi = 0; vi < moi.positions.length; vi++) {
							final RealPoint os = new RealPoint(moi.positions[vi], nf.getCoordinate(sidx == 0) + lane, sidx != 0);
							// A 6 by 6 tick at each position; each size label is rounded and
							// placed midway between its two ticks, coloured by the line's owner.
							g.fill3DRect((int) os.x - 3, (int) os.y - 3, 6, 6, true);
							if (vi > 0) {
								double size = moi.sizes[vi - 1];
								String remark = Integer.toString((int) Math.round(size));
								os.setCoordinate(sidx != 0, os.getCoordinate(sidx != 0) - (moi.positions[vi] - moi.positions[vi - 1]) / 2);
								os.setCoordinate(sidx == 0, os.getCoordinate(sidx == 0) + (sidx == 0 ? 1 : -1));
								TextLayout layout = new TextLayout(remark, sidx != 0 ? labelFontRotated : labelFont, context);
								g.setColor(moi.owner.getColor(vi - 1));
								layout.draw(g, (float) os.x, (float) os.y);
							}
						}
					}
				}
			}
		}
	}
	
	public final Icon createIcon(CompsArchive arc, final int trace, final byte lm) {
		return new WindowIcon(this, arc, trace, lm);
	}
	
	/**
	 * Uses the fixed values 32 and 33 for trace and mode.
	 */
	public final Icon createDefaultIcon(CompsArchive arc, final int traceFrame) {
		return createIcon(arc, 32, (byte) 33);
	}
	
	/** Measure line: owner window, tick positions and the sizes between them */
	static final class Measure {
		double[] sizes;
		double[] positions;
		VirtualWindow owner;
	
		Measure(final VirtualWindow owner) {
			this.owner = owner;
		}
	}

	/** Result of a section hit test */
	static final class HitInfo {
		VirtualWindow hitWindow;
		int side;
		/**
		 * -1 means no hit; in collect mode it is a section index of hitWindow, otherwise
		 * hitTestSpan stores a side index, with side holding the child's wing.
		 */
		int index;
		/** look up the section at the hit side instead of returning the side */
		boolean collectAll;

		HitInfo(boolean collectAll) {
			this.collectAll = collectAll;
			index = -1;
		}
		
		final Optional<Section> getHitSection() {
			return index < 0 ? Optional.empty() : Optional.of(hitWindow.sectionAt(index));
		}
	}

	/**
	 * Layout for addCFSections: Assente adds none, NoDown all sides but the bottom, SideVert the
	 * vertical sides, AllSide every side; toString looks the name up in res.
	 */
	enum CFType {
		Assente, NoDown, AllSide, SideVert;
		
		@Override
		public final String toString() {
			return res.getString(name());
		}
	}
	
	/**
	 * Images are loaded when the enum is initialised. paintIcon centres the image on os, scales x
	 * by side so -1 mirrors it, and with rotate turns it by side quarter turns.
	 */
	enum IconT {
		handle(new ImageIcon(VirtualWindow.class.getResource("/NorriNix/img/handle.gif"))),
		hinge(new ImageIcon(VirtualWindow.class.getResource("/NorriNix/img/hinge.gif")));
		
		ImageIcon icon;
		
		IconT(ImageIcon icon) {
			this.icon = icon;
		}
		
		final void paintIcon(Graphics2D gg, RealPoint os, boolean rotate, int side) {
			Image image = icon.getImage();
			AffineTransform transform = new AffineTransform(side, 0.0, 0.0, 1.0, os.x, os.y);
			if (rotate)
				transform.rotate(side * Math.PI / 2.0);
			transform.translate(-icon.getIconWidth() / 2, -icon.getIconHeight() / 2);
			gg.drawImage(image, transform, null);
		}
	}
	
	/**
	 * Defaults: no skirt, no sill, no wings, anyWay; findWay fills in the way.
	 */
	final class WayInfo {
		boolean hasSkirt, hasSill;
		int wingCount;
		ArchiveIf.Way way;
		
		WayInfo() {
			hasSill = hasSkirt = false;
			wingCount = 0;
			way = ArchiveIf.Way.anyWay;
		}
	}
	
	/**
	 * The image is allocated only when a size is given.
	 */
	public final class ExportItem {
		public BufferedImage image = null;
		public String m_code;
		public String m_descr, label;
		public int row, column;
		public int count;

		ExportItem(Dimension size) {
			if (size != null)
				image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		}
	}
	
	/**
	 * Build state handed down the tree: buildRecursive and the build helpers read kind, way and
	 * thickness from it and add sections through addSection.
	 */
	final class BuildContext {
		ArchiveIf.Kind m_kind;
		ArchiveIf.Way m_way;
		ArchiveIf.Kind lastKind;
		int m_wingIdx;
		double m_tickness;
		ArchiveIf.Shape leftShape = ArchiveIf.Shape.T, rightShape = ArchiveIf.Shape.T;
		Solution solution;
		CompsArchive archive;
		SchemeArchive schemeArchive;
		ProgressDialog progress;
		
		BuildContext(ProgressDialog progress, CompsArchive arc, SchemeArchive sa, Solution solution) {
			this.progress = progress;
			this.archive = arc;
			this.schemeArchive = sa;
			this.solution = solution;
			m_kind = ArchiveIf.Kind.Normal;
			m_way = ArchiveIf.Way.anyWay;
			m_tickness = 0;
			m_wingIdx = -1;
			lastKind = null;
		}
		
		/**
		 * Children inherit kind, way and thickness but start with wing index -1 and no lastKind;
		 * leftShape and rightShape go back to T.
		 */
		BuildContext(BuildContext bc) {
			this.progress = bc.progress;
			this.archive = bc.archive;
			this.schemeArchive = bc.schemeArchive;
			this.solution = bc.solution;
			this.m_kind = bc.m_kind;
			this.m_way = bc.m_way;
			this.m_tickness = bc.m_tickness;
			m_wingIdx = -1;
			lastKind = null;
		}
		
		/**
		 * The solution is looked up for the current kind, so changing m_kind changes where
		 * sections are built from.
		 */
		final CompsSolution getCompsSolution() {
			return solution.getSolution(m_kind);
		}
		
		final Section addSection(final SectionInp ni) throws ArchiveException {
			return ni.buildSection(progress, archive, getCompsSolution());
		}
	}
}
