/*
 * Models a glazed panel as a VWPane and holds its own flags plus a grille specification: the
 * counts in m_grilles, orientation and mode. fillPanel edits these through a reusable PanelPage
 * dialog, and applyShape copies the dialog values back. buildRecursive then registers two grille
 * section inputs in sectionList. layoutChildren, drawAll and collectItems all turn those entries
 * into bar geometry via computeGrilleLayout, so sectionList must be filled by a build before any
 * of them reads it. Serialization writes the fields in a fixed order, and reading skips the grille
 * fields for storage versions below 28.
 */
package NorriNix.VirtualWindow;

import BestFit.FitOptions;

import Comps.ArchiveException;
import Comps.Accessory.Accessory;
import Comps.ArchiveIf;
import Comps.Section.Section;
import Comps.Section.SectionInp;
import Comps.Section.SectionP;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.KeyA;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.ActionDialog;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Holder;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.swing.JPanel;

public class Panel extends VWPane implements Externalizable
{
	static final long serialVersionUID = 1L;

	/**
	 * Superclass state comes first, and the four fields must stay in the same order readExternal
	 * reads them.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws java.io.IOException {
		super.writeExternal(out);
		
		out.writeBoolean(m_bScuro);
		out.writeBoolean(m_grilles_vertical);
		out.writeBoolean(m_grilles_mode);
        out.writeObject(m_grilles);
	}
	
	@Override
	public void readExternal(ObjectInput in)  throws java.io.IOException, ClassNotFoundException {
		super.readExternal(in);
		
		m_bScuro = in.readBoolean();
		// Streams older than version 28 hold no grille data, so those fields keep the values set
		// by the public no-arg constructor that Externalizable requires: vertical true, mode false
		// and a zero grille count.
		if (StorageFactory.readVersion() >= 28) {
			m_grilles_vertical = in.readBoolean();
			m_grilles_mode = in.readBoolean();
			m_grilles = (RealPoint)in.readObject();
		}
	}
	
	private boolean m_bScuro;
	/**
	 * Both x and y must be positive for grilles to exist; each coordinate is the per-direction
	 * value handed to workSpace.computeStep.
	 */
	private RealPoint m_grilles;
	/**
	 * Combined by XOR with k == 0 to decide which of the two sectionList entries runs
	 * horizontally.
	 */
	private boolean m_grilles_vertical;
	private boolean m_grilles_mode;
	/**
	 * Dialog page and dialog are created once by fillPanel and reused on later calls.
	 */
	transient private PanelPage m_pp = null;
	transient private SingleDialog m_dp = null;
	
	public Panel() {
		super(ArchiveIf.Use.AntaScuro, res.getString("Pannello"));
		
        m_bScuro = false;
    	m_grilles_vertical = true;
       	m_grilles = new RealPoint();
 	}

	@Override
	final boolean acceptsUse(final ArchiveIf.Use use) {
		return use == ArchiveIf.Use.Inglesina;
	}
	
	
	/**
	 * m_grilles.set copies the coordinates into this instance's own point, so the two panels do
	 * not end up sharing one RealPoint.
	 */
	@Override
	public final void copyState(final VirtualWindow tw) {
		super.copyState(tw);
		
		final var w = (Panel)tw;
        m_bScuro = w.m_bScuro;
       	m_grilles.set(w.m_grilles);
       	m_grilles_vertical = w.m_grilles_vertical;
       	m_grilles_mode = w.m_grilles_mode;
	}

	/**
	 * Same copy as copyState, then the enclosing VWSash, if any, re-applies its layer with the new
	 * m_flag; getParent() must be non-null here.
	 */
	@Override
	public final void takeSettings(final VirtualWindow tw) {
		super.takeSettings(tw);
		
		final var w = (Panel)tw;
        m_bScuro = w.m_bScuro;
       	m_grilles.set(w.m_grilles);
       	m_grilles_vertical = w.m_grilles_vertical;
       	m_grilles_mode = w.m_grilles_mode;
       	
       	getParent().findAncestor(VWSash.class).ifPresent(sash -> {
       		sash.applyLayer(m_flag);
       	});
	}


	@Override
	public final void collectProperties(final ArrayList<Couple<String, Object>> count) {
        super.collectProperties(count);
        
        count.add(new Couple<>(res.getString("Vetro"), m_system));
        // m_flag 0 shows the default text; otherwise it indexes GbPos shifted by one, e.g. m_flag
        // 2 reads values()[1].
        count.add(new Couple<>(
        	res.getString("Posizione_fermavetri"),
        	m_flag == 0 ? res.getString("Default") : CompsSolution.GbPos.values()[m_flag - 1].getDescr())
        );
        count.add(new Couple<>(res.getString("AntaScuro"), m_bScuro));
        
        // sections is filled only by buildRecursive and only when both grille counts are
        // positive, so the reads below need that call first.
        if (sectionList.isEmpty())
        	return;
        
        // n receives the bar step from countGrilles; the value reported is step minus bar width,
        // e.g. step 400 and width 20 report 380.
        final var n = new Holder<Double>();
        final double s0, s1;
       	// With m_grilles_vertical true the horizontal run uses sectionList[1], matching the XOR
       	// rule used in computeGrilleLayout.
       	s0 = sectionList.get(this.m_grilles_vertical ? 1 : 0).getQuote(SectionP.Quote.quotaTubolare);
       	countGrilles(true, s0, n);
       	count.add(new Couple<>(res.getString("InglesinaH"), n.getItem().doubleValue() - s0));
       	s1 = sectionList.get(m_grilles_vertical ? 0 : 1).getQuote(SectionP.Quote.quotaTubolare);
       	countGrilles(false, s1, n);
       	count.add(new Couple<>(res.getString("InglesinaL"), n.getItem().doubleValue() - s1));
	}

	
	/**
	 * A null tables argument aborts at once with a NOERROR SpaceException.
	 */
	@Override
	public final void fillPanel(final CompsArchive archive, final ClassListMap tables, 
    	final Frame owner, final JPanel contentPane, final Rectangle previewBounds) throws ArchiveException {
        
    	if (tables == null) {
            throw new SpaceException(SpaceException.Error.NOERROR);
    	}
    	
    	final var sash = getParent().findAncestor(VWSash.class);
    	
    	if (m_dp == null) {
    		m_pp = new PanelPage();
    		m_dp = new SingleDialog<>(owner, res.getString("Propriet_del_pannello"), ActionDialog.COPY);
        }
    	// These references are refreshed on every call, because the page is reused across panels.
    	m_pp.helper = tables;
        m_pp.window = this;
        m_pp.archive = archive;
        m_dp.setPanel(m_pp);
        
            
        m_pp.m_glass = m_system;
        m_pp.m_system = ArchiveIf.prefix(m_system);
        // Grille editing is offered only when the panel is rectangular; flagValue tells the page
        // whether a VWSash ancestor exists.
        m_pp.gridsEnabled = isRectangular2();
		m_pp.flagValue = sash.isPresent();
    	m_pp.m_bScuro = m_bScuro;
        m_pp.m_flag = m_flag;
        m_pp.m_grilles.set(m_grilles);
        m_pp.m_bGrillesVert = m_grilles_vertical;
        m_pp.m_bGrillesMode = m_grilles_mode;
        
        // A dialog result of 0 aborts with the same NOERROR exception; applyShape is then never
        // reached and the fields stay unchanged.
        if (m_dp.showDialog() == 0)
        	throw new SpaceException(SpaceException.Error.NOERROR);
        
        applyShape(m_pp, true);
        // After copying back, the sash layer is re-applied with the flag chosen in the dialog.
        sash.ifPresent(sash_ -> sash_.applyLayer(m_pp.m_flag));
    }

	@Override
	final void applyShape(final WindowDialog wd, final boolean check) {
		final var pp = (PanelPage)wd;
    	// The "-" choice is stored as an empty string, which makes prepareBuild fall back to the
    	// solution's glass.
    	m_system = pp.m_glass.equals("-") ? new String() : pp.m_glass;
        m_bScuro = pp.m_bScuro;
        m_flag = pp.m_flag;
        m_grilles.set(pp.m_grilles);
        m_grilles_vertical = pp.m_bGrillesVert;
        m_grilles_mode = pp.m_bGrillesMode;
	}
	
	@Override
	public final boolean isApplicable(final boolean kind) {
		// Applicable only when kind is false.
		return !kind;
	}

    
   /**
     * Restituisce il numero di inglesine e, in distance, il loro passo
     */
   	private int countGrilles(final boolean isHoriz, final double quota, final Holder<Double> distance) {
        // Returns the bar count from workSpace.computeStep and writes the bar step into distance;
        // the count comes from the grille coordinate for this direction.
        return workSpace.computeStep(m_grilles_mode, isHoriz, quota, m_grilles.getCoordinate(isHoriz), distance);
   	}
   	
   	/**
   	 * Layout of one bar direction: piece length, bar count, bar step (used for labels) and one
   	 * four-vertex quad per piece.
   	 */
   	final class GrilleRow
   	{
   		double len;
   		int n;
   		double labelY;
   		ArrayList<RealPoint[]> rects = new ArrayList<>();
   	}
   	
    /**
     * Compute x0,y0,x1,y1,x2,y2,x3,y3 di ogni inglesina
     */
   	private GrilleRow[] computeGrilleLayout() {
		// Runs in two passes. Pass 0 bars span the whole extent; pass 1 bars are cut into pieces
		// between pass 0 bars, using iNum and prevSpan carried from pass 0. sectionList must hold
		// two entries.
		int iNum = 0;
		double pv, len, prevSpan = 0;
   		final var gRows = new GrilleRow[2];
		for (int k = 0; k < 2; k++) {
			int nn;
			gRows[k] = new GrilleRow();
			final Section vt = sectionList.get(k);
			final double vtSpan = vt.getQuote(SectionP.Quote.quotaTubolare);
			final boolean isH = m_grilles_vertical ^ (k == 0);
			final double offs = workSpace.span(!isH);
			// Example: extent 1000, two pass 0 bars of width 20, gives len = (1000 - 40) / 3 =
			// 320, so three pieces per pass 1 bar.
			if (prevSpan > 0)
				len = (offs - prevSpan * iNum) / (iNum + 1);
			else
				len = offs; 
			gRows[k].len = len;
			final Holder<Double> dd = new Holder<>();
			nn = countGrilles(isH, vtSpan, dd);
			gRows[k].labelY = dd.getItem().doubleValue();
			gRows[k].n = nn;
			if (nn > 0) {
				// The first bar starts one step from the minimum edge, shifted back by the bar
				// width.
				pv = workSpace.minCoord(isH) + dd.getItem().doubleValue() - vtSpan;
				for (int i = 0; i < nn; i++) {
					for (int j = 0; j <= iNum; j++) {
						// Piece j starts j*(len + prevSpan) from the edge, e.g. 0, 340 and 680 in
						// the example above; in pass 0 iNum is 0, so there is one piece.
						final var vt0 = new RealPoint(workSpace.minCoord(!isH) + j * (len + prevSpan), pv, !isH);
						gRows[k].rects.add(new RealPoint[] { 
							vt0, 
							vt0.plus(new RealPoint(len, 0.0, !isH)),
							vt0.plus(new RealPoint(vtSpan, len, isH)), 
							vt0.plus(new RealPoint(vtSpan, 0.0, isH)) }
						);
					}
					// The next bar sits one step further along.
					pv += dd.getItem().doubleValue();
				}
			}
			// Bar count and width feed the splitting in the second pass.
			iNum = nn;
			prevSpan = vtSpan;
		}
		return gRows;
	}
	
	
	@Override
	final Space getBaseSpace() {
		return this;
	}

	@Override
	final void layoutChildren(final CompsArchive archive, final RealPoint end) throws ArchiveException
	{
		// Sections are laid out only after a build. Those before the first AntaScuro or
		// ProtectionBar use are measured against space and applied as a group.
		if (isBuilt()) {
			// section AntaScuro
        	
			int eo, os = eo = layoutSpaces();
			for (; eo < sectionCount(); eo++) {
				final var vt = sectionAt(eo);
				if (vt.containsUse(EnumSet.of(ArchiveIf.Use.AntaScuro, ArchiveIf.Use.ProtectionBar)))
					break;
				else
					measureSection(vt, space, os, sectionCount());
			}
			layoutAndApply(space, os, eo);

			eo = placeProtectionBar(eo);
			
			// Following AntaScuro sections are laid out on copySpace, inset on each side by the
			// glazing-bead wing minus glass offset of the earlier sections plus each section's
			// spost.
			if (eo < sectionCount()) {
				final var vt = sectionAt(eo);
				if (vt.matchesUse(ArchiveIf.Use.AntaScuro)) {
					final double[] offs = sumBySection(subSections(0, eo), s -> s.matchesUse(ArchiveIf.Use.GlazingBead), s -> s.getQuote(SectionP.Quote.alaVetro) - s.getGlassOffset());
					sectionsFrom(eo).forEach(s -> offs[s.getSide()] += s.getSpost());
					copySpace.setAllValues(offs);
					layoutAndApply(copySpace, eo, sectionCount());
				}
			}
			
			// Each quad from computeGrilleLayout becomes a new Section copied from the
			// corresponding sectionList entry.
			if (m_grilles.x > 0 && m_grilles.y > 0) {
				final var gRows = computeGrilleLayout();
				for (int k = 0; k < 2; k++) {
					final var vt = sectionList.get(k);
					final boolean isH = m_grilles_vertical ^ (k == 0);
					final var areas = gRows[k].rects;
					int cc = 0;
					for (var v : areas) {
						final Section ss = new Section(vt);
						appendSection(ss, 0, k, null);
						final var pv = v[0];
						// The position is the piece start moved by half its length, i.e. the
						// centre of the piece.
						ss.setPos(new RealPoint(pv.getCoordinate(isH), pv.getCoordinate(!isH) + gRows[k].len / 2D, isH));
						// Pass 1 pieces are lengthened by getIntestatura once at the row ends and
						// twice inside. cc cycles through the n+1 pieces of a row; with n = 2, cc
						// 0,1,2 adds 1,2,1 times.
						ss.setLengthWithAngles(gRows[k].len + (k == 0 ? 0 : (cc == 0 || cc == gRows[0].n ? 1 : 2) * ss.getIntestatura()), null);
						ss.setVerticesOffset(v, null);
						ss.setTopVertices(v[2], v[3]);
						cc = (cc + 1) % (gRows[0].n + 1);
					}
				}
			}
		}
		// The superclass layout runs whether or not this panel is built.
		super.layoutChildren(archive, end);
	}

	@Override
	final void prepareBuild(final BuildContext dc) throws ArchiveException {
		// Uses the panel's own glass if set, else the solution glass; with neither, no accessory
		// is added.
		final var gid = m_system.isEmpty() ? dc.solution.m_glass : m_system;
		if (!gid.isEmpty()) {
			final var thick = new Holder<>(dc.m_tickness);
			// The lookup may update thickness through the holder, which is written back to dc; if
			// no accessory is found, the build fails with NoAcc.
			final var acc = Accessory.createAccIdx(dc.archive, gid, dc.getCompsSolution().m_ss, (short)1, (byte)0, thick, dc.progress.m_finish)
    			.map(Function.identity())
    			.orElseThrow(() -> new ArchiveException(dc.m_kind, res.getString("NoAcc")));
			dc.m_tickness = thick.getItem().doubleValue();
			accIdxs.add(acc);
		}
	}
	
	@Override
	final void buildRecursive(final StringBuilder sb, final BuildContext dc) throws ArchiveException {

		super.buildRecursive(sb, dc);
		
    	// One AntaScuro section is appended per vertex, and only for the internal way.
    	if (m_bScuro && dc.m_way == ArchiveIf.Way.internalWay) {
			final Section si = dc.addSection(new SectionInp(ArchiveIf.Use.AntaScuro));
			for(int k = 0; k < vertexCount(); k++)
				appendSection(new Section(si), 0, k, null);
    	}
    	
    	//  SectionInp per le inglesine
        sectionList.clear();
        if (m_grilles.x > 0 && m_grilles.y > 0) {
        	SectionInp sInp = new SectionInp(ArchiveIf.Use.Inglesina);
        	
        	// The same input is added twice with a changed position, so index 0 is tipo2I and
        	// index 1 is tipo3I.
        	sInp.setMode(SectionInp.Idx.positional);
        	sInp.setPos(ArchiveIf.Pos.tipo2I);
         	sectionList.add(dc.addSection(sInp));
        	
        	sInp.setPos(ArchiveIf.Pos.tipo3I);
         	sectionList.add(dc.addSection(sInp));
        }
	}
    
    @Override
    final java.awt.Shape shape() {
    	// Once built, the outline comes from the working space rather than the superclass shape.
    	return isBuilt() ? workSpace.shape() : super.shape();
    }
    
	@Override
	final void forEachAt(final int slot, final int bi, final Uw uw) {
		getOwnAccessory().ifPresent(acc -> {
			// Glass area is weighted by the accessory's Ug. Side lengths are divided by 1000, so a
			// 1000 by 500 rectangle adds a length of 3.0, weighted by getBeValue(slot).
			final double area = workSpace.area();
    		uw.uGlassArea += area * acc.getUg();
   			uw.areaGlass += area;
    		final double len = IntStream.range(0, workSpace.vertexCount()).mapToDouble(x -> workSpace.sideLength(x) / 1000D).reduce(0D, Double::sum);
    		uw.lengthGlass += len;
    		uw.perimeterGlass += len * acc.getBeValue(slot);
		});
	}
	
	@Override
	final Object dropTarget(final boolean inside, final boolean horiz, final int distance, final RealPoint center) {
		return getOwnAccessory().map(acc -> acc.getID()).orElse(null);
	}

	@Override
	final Optional<Accessory> getOwnAccessory() {
		// The panel's own accessory is the first one measured in mq; without one, dropTarget
		// returns null and collectItems adds nothing.
		return getAccessories().stream().filter(acc -> acc.getUm() == KeyA.UM.mq).findFirst();
	}
    
    
    @Override
	public final void collectItems(final ArrayList<ExportItem> container, final Dimension imageSize) {

    	final var opt = getOwnAccessory();
    	if (!opt.isPresent())
    		return;

    	final var acc = opt.get();
        
        final var rec = new Rectangle(0, 0, imageSize.width, imageSize.height);
       	
    	// An image is made only for non-rectangular panels or panels with grilles; otherwise the
    	// size is null and the item has no picture.
    	final var eit = new ExportItem(isRectangular2() && !(m_grilles.x > 0 && m_grilles.y > 0) ? null : imageSize);
  		eit.count = (int)acc.getPieces();
  		eit.m_code = acc.name();
    	eit.m_descr = acc.description();
    	
       	final var dims = new StringBuilder();
       	
       	if (eit.image != null) {
       		final var g2 = FitOptions.prepareGraphics(eit.image);
       		// Leaves a 5-pixel margin before fitting the panel into the image.
       		rec.grow(-5, -5);
       		g2.transform(viewTransform(rec, true));
       		g2.setColor(Color.green);
       		final var space = this.space;
       		g2.draw(space.shape());
        
       		try {
       			// The inverse of the drawing scale is applied to the label font, so text keeps its
       			// pixel size whatever the zoom.
       			final var t = AffineTransform.getScaleInstance(g2.getTransform().getScaleX(), g2.getTransform().getScaleY()).createInverse();
        
       			// a is 5 pixels in model units and sizes the circle that marks vertex 0.
       			final int a = (int)(5 / g2.getTransform().getScaleX());
       			final FontRenderContext fCtx = g2.getFontRenderContext();
      
       			final var p0 = space.position(0);
     			g2.drawOval((int)p0.x - a, (int)p0.y - a, 2 * a + 1, 2 * a + 1);
       			g2.setColor(Color.black);
       			var f2d = labelFont.deriveFont(t);
       			// f1d is the same font turned by minus 90 degrees for labels along vertical bars.
       			t.rotate(-Math.PI / 2D);
       			var f1d = labelFont.deriveFont(t);
     	
       			// Non-rectangular panels get side lengths on the picture, plus a text line per
       			// vertex with the handle distance for curves and the turn angle in degrees.
       			if (!isRectangular2()) {
       				for(int k = 0; k < space.vertexCount(); k++) {
       					var vt = space.segmentMidpoint(k);
       					if (space.isCurve(k))
       						vt = vt.offsetSideways(space.segmentAngle(k), space.handleDistance(k) / 2D);
           				final String sl = Integer.toString((int)space.sideLength(k));
        
           				final var tl = new TextLayout(sl, f2d, fCtx);
       					Rectangle2D bounds = tl.getBounds();
       					tl.draw(g2, (float)(vt.x - bounds.getWidth() / 2D), (float)(vt.y - bounds.getHeight() / 2D));
       					if (dims.length() > 0)
       						dims.append('\n');
       					if (space.isCurve(k))
       						dims.append(Utils.formatNumber(space.handleDistance(k))).append(' ');
  	       				dims.append(Utils.formatNumber(Math.toDegrees(turnAngle(k)))).append('\u00B0');
       				}
       			}
     		
       			if (m_grilles.x > 0 && m_grilles.y > 0) {
       				var gRows = computeGrilleLayout();
       				for (int k = 0; k < 2; k++) {
       					final boolean isH = m_grilles_vertical ^ (k == 0);
       					final var ss = sectionList.get(k);
       					final var vtSpan = ss.getQuote(SectionP.Quote.quotaTubolare);
       					int cc = 0;
       					for (var v : gRows[k].rects) {
   							g2.setColor(Color.green);
       						g2.draw(v[0].lineTo(v[1]));
   							g2.setColor(Color.black);
       						// Every pass 0 bar is labelled, but only the first piece of each pass
       						// 1 row, each with the distance from the edge to the bar centre.
       						if (k == 0 || cc == 0) {
       		    				final var dist = Utils.formatGrouped(v[0].getCoordinate(isH) + vtSpan / 2 - workSpace.minCoord(isH), 1);
       		  					final var tl = new TextLayout(dist, isH ? f2d : f1d, fCtx);
       		   					Rectangle2D bounds = tl.getBounds();
       		   					tl.draw(g2, (float)(v[0].x - (isH ? 1 : -1) * bounds.getWidth() / 2D), (float)(v[1].y - bounds.getHeight() / 2D));
       	   					}
       						cc = (cc + 1) % (gRows[0].n + 1);
       					}
       				}  
       			}
       		} catch (NoninvertibleTransformException e) {
       		}
       		// If the scale cannot be inverted, labels are skipped but the outline already drawn is
       		// kept.
       		g2.dispose();
       	}
        
       	eit.row = (int)acc.getSize().x;
       	eit.column = (int)acc.getSize().y;
       	eit.label = dims.length() > 0 ? dims.toString() : acc.getDimensionText();
     	
    	// Items without pictures, the same code and the same label are merged by adding counts.
    	// New picture items go to the end; new imageless ones go to the front.
    	final var eex = container.stream().filter(ei -> ei.image == null && eit.image == null && ei.m_code.equals(eit.m_code) && ei.label.equals(eit.label)).findFirst();
    	if (eex.isPresent())
    		eex.get().count += eit.count;
    	else
    		if (eit.image != null)
    			container.add(eit);
    		else
    			container.add(0, eit);
    	
        super.collectItems(container, imageSize);
	}
    
	@Override
	public final void drawAll(final CompsArchive archive, final Graphics2D g2, final byte mode) {
		// The low two bits of mode select the style: 1 is selected, and 2 skips fills and draws
		// grilles as outlines. Bit 0x10 requests labels.
		boolean sel = (mode & 3) == 1;
		if ((mode & 3) != 2) {
			Color c = Color.white;
			if (sel) {
				final var opt = getOwnAccessory();
				c = opt.map(acc -> acc.getColor()).orElse(Color.cyan);
			}
			g2.setColor(c);
			g2.fill(shape());
		}
		g2.setColor(Color.black);
		
		AffineTransform t = null;
		FontRenderContext fCtx = null;
		Font f2d = null;
		Font f1d = null;
		if ((mode & 0x10) != 0) {
			try {
				t = AffineTransform.getScaleInstance(g2.getTransform().getScaleX(), g2.getTransform().getScaleY()).createInverse();
				fCtx = g2.getFontRenderContext();
				f2d = labelFont.deriveFont(t);
				t.rotate(-Math.PI / 2D);
				f1d = labelFont.deriveFont(t);
				// Turning back restores t to the plain inverse scale, since side labels later
				// rotate from it.
				t.rotate(Math.PI / 2D);
			} catch (NoninvertibleTransformException e) {
			}
		}
		
		if (sectionCount() > 0) {
			final var def = sectionAt(0);
			drawOpenings(g2, sel, workSpace, this, angleOf(def), ArchiveIf.Use.Empty);
			
			if (m_grilles.x > 0 && m_grilles.y > 0) {
				final var gRows = computeGrilleLayout();
				for (int k = 0; k < 2; k++) {
					final var vt = sectionList.get(k);
					g2.setColor(sel ? vt.getFinishColor(archive) : Color.gray);
					boolean lbl = (mode & 0x10) != 0;
					
					final boolean isH = m_grilles_vertical ^ (k == 0);
					for (var v : gRows[k].rects) {
						final var gp = new GeneralPath();
						gp.append(v[0].lineTo(v[1]), true);
						gp.append(v[2].lineTo(v[3]), true);
        				gp.closePath();
        				
						if ((mode & 3) != 2)
							g2.fill(gp);
						else
							g2.draw(gp);
   
						// Only the first piece of each bar direction gets a distance label; lbl
						// then turns off for the rest.
						if (lbl) {
							g2.setColor(Color.black);
	    					final var dist = Utils.formatGrouped(v[0].getCoordinate(isH) - workSpace.minCoord(isH), 1);
	    					// The label sits halfway between the edge and the bar. For horizontal
	    					// bars it is shifted by the other row's step.
	    					final var vt0 = new RealPoint((v[0].getCoordinate(isH) - workSpace.minCoord(isH)) / 2D + workSpace.minCoord(isH), copySpace.minCoord(!isH) + (isH ? gRows[k ^ 1].labelY : 0), isH);
	  						final var tl = new TextLayout(dist, isH ? f1d : f2d, fCtx);
	   						Rectangle2D bounds = tl.getBounds();
	   						
	   						if (isH)
	   							tl.draw(g2, (float)vt0.x - 16.0F, (float)(vt0.y - bounds.getHeight() / 2D));
	   						else
	   							tl.draw(g2, (float)(vt0.x - bounds.getWidth() / 2D), (float)vt0.y + 16.0F);
	   						lbl = false;
	   						g2.setColor(sel ? vt.getFinishColor(archive) : Color.gray);
	    				}
					}
					g2.setColor(Color.black);
				}  
			}
		} else
			g2.draw(shape());
			
		if ((mode & 0x10) != 0) {
			// Rectangular panels get two labels, width below and height beside; other shapes get
			// one label per side.
			if (isRectangular2()) {
				var vt = copySpace.segmentMidpoint(copySpace.cornerOf(0, true));
   				final String sl = Integer.toString((int)copySpace.span(false));
  	
   				var tl = new TextLayout(sl, f2d, fCtx);
				Rectangle2D bounds = tl.getBounds();
				tl.draw(g2, (float)(vt.x - bounds.getWidth() / 2D), (float)vt.y + 16.0F);    					                     

				vt = copySpace.segmentMidpoint(copySpace.cornerOf(0, false));
   				final String sh = Integer.toString((int)copySpace.span(true));
   				
   				tl = new TextLayout(sh, f1d, fCtx);
				bounds = tl.getBounds();
				tl.draw(g2, (float)vt.x + 48.0F, (float)(vt.y - bounds.getHeight() / 2D));
			} else
				for(int k = 0; k < copySpace.vertexCount(); k++) {
    				@SuppressWarnings("null")
					final var ft = new AffineTransform(t);
    				double ar = Utils.normalizeHalfTurn(0D, -copySpace.segmentAngle(k));
    				// The angle is kept within plus or minus 90 degrees so no side label is drawn
    				// upside down.
    				ft.rotate(ar >= Math.PI / 2D ? (ar - Math.PI) : ar);
    				var ff = labelFont.deriveFont(ft);
    				
    				var vt = copySpace.segmentMidpoint(k);
   					final String sl = Integer.toString((int)copySpace.sideLength(k));

    				final var tl = new TextLayout(sl, ff, fCtx);
    				final var bounds = tl.getBounds();
    				// The label is pushed off the side by 1.5 times the smaller dimension of its
    				// text bounds.
    				final double dd = -1.5 * Math.min(bounds.getWidth(), bounds.getHeight());
    				vt = new RealPoint(vt.offsetSideways(copySpace.segmentAngle(k), dd));
  					tl.draw(g2, (float)vt.x, (float)vt.y);
				}
		}
    }
}
