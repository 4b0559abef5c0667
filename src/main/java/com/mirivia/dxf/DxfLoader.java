package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.storage.ConfigNode;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Turns a DxfFile into a Drawable: each entity becomes shapes in drawing units, blocks are drawn
 * where INSERT and DIMENSION place them, texts with the DVFT font of their style.
 */
public class DxfLoader implements DxfConverter {
	/** Folder of the fonts: a style with font file F reads "F.dvf". */
	public static ConfigNode configFolder;
	/** Fonts by font file, each read once. */
	private static final HashMap<String, DxfFont> fonts = new HashMap<>();

	Drawable drawable;
	/** From the coordinates of the entities being converted to drawing coordinates. */
	private AffineTransform transform = new AffineTransform();

	public final void load(DxfFile dxfFile) {
		visitFile(dxfFile);
	}

	public final Drawable getDrawable() {
		return drawable;
	}

	@Override
	public void visitFile(DxfFile dxfFile) {
		drawable = new Drawable();
		if (dxfFile.getEntities() != null) {
			visit(dxfFile.getEntities().entitySet, dxfFile, null);
		}
	}

	@Override
	public void visit(DxfEntitySet entitySet, DxfFile dxfFile, Object colorOverride) {
		// Paper space belongs to the layouts, not to the drawing.
		for (DxfEntity entity : entitySet.entities) {
			if (!entity.isPaperSpace()) {
				entity.convert(this, dxfFile, colorOverride);
			}
		}
	}

	/**
	 * By layer (unset or 256) takes the layer's colour, by block (0) the one of the entity that
	 * placed the block, passed on as a Short colorOverride.
	 */
	private static short colorOf(DxfEntity entity, Object colorOverride) {
		short color = entity.getColorIndex();
		if ((color < 0 || color == 256) && entity.getLayer() != null) {
			color = entity.getLayer().getColorIndex();
		}
		return color == 0 && colorOverride instanceof Short ? (Short) colorOverride : color;
	}

	private void add(Shape shape, DxfEntity entity, Object colorOverride, boolean filled) {
		drawable.add(transform.createTransformedShape(shape), colorOf(entity, colorOverride), filled);
	}

	/**
	 * Adds to path the points center + u cos t + v sin t for t from t0 to t1, in steps of at most
	 * 5 degrees; move starts a new subpath, otherwise the curve goes on from the current point.
	 */
	private static Path2D arc(Path2D path, double cx, double cy, double ux, double uy, double vx, double vy,
			double t0, double t1, boolean move) {
		int steps = (int) Math.ceil(Math.abs(t1 - t0) / Math.toRadians(5)) + 1;
		for (int i = move ? 0 : 1; i <= steps; i++) {
			double t = t0 + (t1 - t0) * i / steps;
			double x = cx + ux * Math.cos(t) + vx * Math.sin(t), y = cy + uy * Math.cos(t) + vy * Math.sin(t);
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		return path;
	}

	/**
	 * Goes on to b along the arc that bulge gives (a straight line for 0).
	 */
	private static void bulgeTo(Path2D path, RealPoint a, RealPoint b, double bulge) {
		if (bulge == 0) {
			path.lineTo(b.x, b.y);
			return;
		}
		// The centre lies off the chord's midpoint by half the chord times cot(angle / 2).
		double k = (1 - bulge * bulge) / (4 * bulge);
		double cx = (a.x + b.x) / 2 - (b.y - a.y) * k, cy = (a.y + b.y) / 2 + (b.x - a.x) * k;
		double r = Math.hypot(a.x - cx, a.y - cy), t0 = Math.atan2(a.y - cy, a.x - cx);
		arc(path, cx, cy, r, 0, 0, r, t0, t0 + 4 * Math.atan(bulge), false);
	}

	/**
	 * Wide polylines fill each segment at the mean of its start and end width.
	 */
	private void polyline(List<? extends PolyVertex> vertices, boolean closed, boolean wide, DxfEntity entity,
			Object colorOverride) {
		int n = vertices.size();
		Path2D path = new Path2D.Double();
		if (n > 0) {
			path.moveTo(vertices.get(0).getLocation().x, vertices.get(0).getLocation().y);
		}
		for (int i = 0; i < (closed ? n : n - 1); i++) {
			PolyVertex vertex = vertices.get(i);
			RealPoint a = vertex.getLocation();
			if (wide) {
				path = new Path2D.Double();
				path.moveTo(a.x, a.y);
			}
			bulgeTo(path, a, vertices.get((i + 1) % n).getLocation(), vertex.getBulge());
			float width = (float) (vertex.getStartWidth() + vertex.getEndWidth()) / 2;
			if (wide) {
				add(width > 0 ? new BasicStroke(width).createStrokedShape(path) : path, entity, colorOverride, width > 0);
			}
		}
		if (!wide) {
			add(path, entity, colorOverride, false);
		}
	}

	@Override
	public void visit(DxfLINE entity, Object colorOverride) {
		RealPoint a = entity.points[0], b = entity.points[1];
		add(new Line2D.Double(a.x, a.y, b.x, b.y), entity, colorOverride, false);
	}

	@Override
	public void visit(DxfPOINT entity, Object colorOverride) {
		RealPoint p = entity.location;
		add(new Line2D.Double(p.x, p.y, p.x, p.y), entity, colorOverride, false);
	}

	@Override
	public void visit(DxfCIRCLE entity, Object colorOverride) {
		RealPoint c = entity.getCenter();
		double r = entity.getRadius();
		add(arc(new Path2D.Double(), c.x, c.y, r, 0, 0, r, 0, 2 * Math.PI, true), entity, colorOverride, false);
	}

	@Override
	public void visit(DxfARC entity, Object colorOverride) {
		RealPoint c = entity.getCenter();
		double r = entity.getRadius(), end = entity.getEndAngle();
		// counterclockwise from the start angle
		while (end <= entity.getStartAngle()) {
			end += 2 * Math.PI;
		}
		add(arc(new Path2D.Double(), c.x, c.y, r, 0, 0, r, entity.getStartAngle(), end, true), entity, colorOverride,
				false);
	}

	@Override
	public void visit(DxfELLIPSE entity, Object colorOverride) {
		// The major axis end is relative to the centre; the minor axis is turned 90 degrees from it.
		RealPoint c = entity.getCenter(), m = entity.getMajorAxisEnd();
		double ratio = entity.getAxisRatio(), end = entity.getEndAngle();
		while (end <= entity.getStartAngle()) {
			end += 2 * Math.PI;
		}
		add(arc(new Path2D.Double(), c.x, c.y, m.x, m.y, -m.y * ratio, m.x * ratio, entity.getStartAngle(), end, true),
				entity, colorOverride, false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void visit(DxfPOLYLINE entity, Object colorOverride) {
		polyline((List<DxfVERTEX>) (List<?>) entity.vertices.entities, (entity.type & 1) != 0, entity.isVariableWidth(),
				entity, colorOverride);
	}

	@Override
	public void visit(DxfLWPOLYLINE entity, Object colorOverride) {
		polyline(entity.vertices, (entity.type & 1) != 0, entity.hasWidth, entity, colorOverride);
	}

	/**
	 * Glyphs are scaled by the height. Horizontal alignment 1 centres, 2 ends and 4 centres both
	 * ways on the alignment point; vertical 2 centres, 3 hangs from the top.
	 */
	@Override
	public void visit(DxfTEXT entity, DxfFile dxfFile, Object colorOverride) {
		DxfSTYLE style = dxfFile.findStyle(entity.styleName != null ? entity.styleName : "STANDARD");
		DxfFont font = getFont(style != null ? style.fontFile : "TXT8");
		if (font == null || entity.text == null) {
			return;
		}
		Path2D path = new Path2D.Double();
		double width = 0;
		for (int i = 0; i < entity.text.length(); i++) {
			FontGlyph glyph = font.getGlyph(entity.text.charAt(i));
			glyph.appendTo(path, width);
			width += glyph.getWidth();
		}
		int h = entity.horizontalAlign, v = h == 4 ? 2 : entity.verticalAlign;
		RealPoint at = (h != 0 || v != 0) && entity.alignmentPoint != null ? entity.alignmentPoint
				: entity.insertionPoint;
		AffineTransform xf = AffineTransform.getTranslateInstance(at.x, at.y);
		xf.rotate(entity.rotation);
		xf.shear(Math.tan(entity.obliqueAngle), 0);
		xf.scale(entity.height * entity.widthFactor, entity.height);
		xf.translate(h == 1 || h == 4 ? -width / 2 : h == 2 ? -width : 0, v == 2 ? -.5 : v == 3 ? -1 : 0);
		add(xf.createTransformedShape(path), entity, colorOverride, false);
	}

	/**
	 * The font read from configFolder; null when it cannot be read.
	 */
	private static DxfFont getFont(String fontFile) {
		return fonts.computeIfAbsent(fontFile, name -> {
			try (InputStream stream = configFolder.getChild(name + ".dvf").getInputStream()) {
				return new DxfFontFromStream(stream);
			} catch (Exception e) {
				return null;
			}
		});
	}

	@Override
	public void visit(DxfATTRIB entity, DxfFile dxfFile, Object colorOverride) {
		if (entity.isVisible()) {
			visit((DxfTEXT) entity, dxfFile, colorOverride);
		}
	}

	@Override
	public void visit(DxfATTDEF entity, DxfFile dxfFile, Object colorOverride) {
		visit((DxfATTRIB) entity, dxfFile, colorOverride);
	}

	@Override
	public void visit(DxfINSERT entity, DxfFile dxfFile, Object colorOverride) {
		DxfBLOCK block = dxfFile.findBlock(entity.getBlockName());
		RealPoint p = entity.getInsertPoint();
		for (int row = 0; row < entity.getRows(); row++) {
			for (int column = 0; column < entity.getColumns(); column++) {
				AffineTransform xf = AffineTransform.getTranslateInstance(p.x, p.y);
				xf.rotate(entity.getRotation());
				xf.translate(column * entity.getColumnSpacing(), row * entity.getRowSpacing());
				xf.scale(entity.getScaleX(), entity.getScaleY());
				drawBlock(block, xf, dxfFile, entity, colorOverride);
			}
		}
		// Attributes stand in the coordinates of the INSERT itself.
		if (entity.getAttribSet() != null) {
			visit(entity.getAttribSet(), dxfFile, colorOverride);
		}
	}

	@Override
	public void visit(DxfDIMENSION entity, DxfFile dxfFile, Object colorOverride) {
		RealPoint p = entity.getInsertionPoint();
		drawBlock(dxfFile.findBlock(entity.getBlockName()), AffineTransform.getTranslateInstance(p.x, p.y), dxfFile,
				entity, colorOverride);
	}

	/**
	 * Draws block placed by xf in the current coordinates; its by-block entities take owner's
	 * colour.
	 */
	private void drawBlock(DxfBLOCK block, AffineTransform xf, DxfFile dxfFile, DxfEntity owner, Object colorOverride) {
		if (block == null) {
			return;
		}
		AffineTransform saved = transform;
		transform = new AffineTransform(saved);
		transform.concatenate(xf);
		block.convert(this, dxfFile, colorOf(owner, colorOverride));
		transform = saved;
	}

	@Override
	public void visit(DxfBLOCK entity, DxfFile dxfFile, Object colorOverride) {
		AffineTransform saved = transform;
		transform = new AffineTransform(saved);
		transform.translate(-entity.getBasePoint().x, -entity.getBasePoint().y);
		visit(entity.getEntities(), dxfFile, colorOverride);
		transform = saved;
	}
}
