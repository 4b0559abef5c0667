/*
 * Writes a job as one XML document made of a job header, one component per window with its own
 * accessories and the profile groups that cut pieces for it, and a job-wide materials list of
 * profile bars and bulk accessories. exportCommercial builds the DOM into the shared m_doc field
 * and the private writers append to it, so they only work during an export. The result is saved as
 * "Commercial1" inside the target directory. The class also keeps a map of toggle states per item,
 * which updateSelection reads.
 */
package com.mirivia.swingEx.calendar;

import BestFit.AccInfo;
import BestFit.BarItem;
import BestFit.BestFit;
import BestFit.FitItem;
import BestFit.PieceGroup;

import Comps.ArchiveIf;

import NorriNix.ActualWindow;
import NorriNix.commercial.CommercialIf;

import com.mirivia.storage.DtdXmlReader;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.buttons.IconToggleButton;
import com.mirivia.swingEx.dialogs.Commitable;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Esporta una commessa in un file XML con questa struttura:<br/>
 * <pre>
 * &lt;root&gt;
 *   &lt;job&gt;
 *     &lt;job_id/&gt; &lt;job_year/&gt; &lt;job_name/&gt;
 *     &lt;wind&gt; // un &lt;component&gt; per finestra, con accessori e profili in &lt;materials&gt;
 *     &lt;materials&gt; // un &lt;material&gt; per ogni stecco di profilo e per ogni accessorio
 *   &lt;/job&gt;
 * &lt;/root&gt;
 * </pre>
 */
public class XmlExporter<T extends Commitable> implements CommercialIf {
	private IconToggleButton sele;
	private BestFit m_fit;
	private Document m_doc;
	private final HashMap<T, Boolean> m_selected = new HashMap<>();

	/**
	 * The button is set from m_selected, and an item with no entry counts as selected.
	 */
	public final void updateSelection(T item) {
		Boolean selected;
		sele.setSelected((selected = m_selected.get(item)) == null ? true : selected);
	}

	@Override
	public void exportCommercial(BestFit fit, File dir, ArrayList<Couple<ActualWindow, ArrayList<AccInfo>>> prods, List<ArrayList<PieceGroup>> slots, ArrayList<AccInfo> bulks) throws TransformerException, TransformerConfigurationException, SAXException, IOException, ParserConfigurationException, StorageException {
		// Kept for the FitItem length computation in writeWindows.
		m_fit = fit;
		// Creates the target directory and any missing parents; an existing directory is left as
		// it is.
		dir.mkdirs();
		// Prepara il documento xml con la struttura descritta
		m_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Root tag
		Element root = (Element) m_doc.appendChild(m_doc.createElement("root"));
		// Job tag
		Element job = (Element) root.appendChild(m_doc.createElement("job"));
		// job_id and job_name both come from the directory name, passed through Utils.truncate
		// with a limit of 24.
		job.appendChild(m_doc.createElement("job_id")).setTextContent(Utils.truncate(dir.getName(), 24));
		// The year is the current date formatted with the two-digit "yy" pattern.
		job.appendChild(m_doc.createElement("job_year")).setTextContent(LocalDate.now().format(DateTimeFormatter.ofPattern("yy")));
		job.appendChild(m_doc.createElement("job_name")).setTextContent(Utils.truncate(dir.getName(), 24));
		// Wind tag
		Element wins = (Element) job.appendChild(m_doc.createElement("wind"));
		// Windows are written before the job-level materials, so the wind element comes before
		// materials in the file.
		writeWindows(prods, slots, wins);
		// Materials tag
		Element matls = (Element) job.appendChild(m_doc.createElement("materials"));
		// Profiles are written before accessories, so the job-level list holds every profile bar
		// first and then the bulk accessories.
		writeProfiles(matls, slots);
		writeAccessories(matls, bulks);
		DtdXmlReader.write(m_doc, dir + File.separator + "Commercial1", null);
	}

	/**
	 * For each window, position is m_rif passed through CommercialIf.padNumber, and system and
	 * series split the window's first label with ArchiveIf.prefix and suffix. Price is the
	 * per-unit total times quantity, for example 150.0 for 3 units at 50.0.
	 */
	private void writeWindows(ArrayList<Couple<ActualWindow, ArrayList<AccInfo>>> prods, List<ArrayList<PieceGroup>> slots, Element root) throws IOException {
		for(Couple<ActualWindow, ArrayList<AccInfo>> perm : prods) {
			ActualWindow win = perm.getFirst();
			final String key = win.firstLabel();
			// Dettagli della finestra
			Element comp = (Element) root.appendChild(m_doc.createElement("component"));
			comp.appendChild(m_doc.createElement("position")).setTextContent(CommercialIf.padNumber(win.m_rif));
			comp.appendChild(m_doc.createElement("name")).setTextContent(win.m_name);
			comp.appendChild(m_doc.createElement("category")).setTextContent(win.m_ctg);
			comp.appendChild(m_doc.createElement("description")).setTextContent(win.m_note);
			comp.appendChild(m_doc.createElement("system")).setTextContent(ArchiveIf.prefix(key));
			comp.appendChild(m_doc.createElement("series")).setTextContent(ArchiveIf.suffix(key));
			comp.appendChild(m_doc.createElement("quantity")).setTextContent(Integer.toString(win.quantity));
			// measure(false) gives the width and measure(true) gives the height, both written with
			// one decimal.
			comp.appendChild(m_doc.createElement("width")).setTextContent(Utils.formatOneDecimal(win.measure(false)));
			comp.appendChild(m_doc.createElement("height")).setTextContent(Utils.formatOneDecimal(win.measure(true)));
			comp.appendChild(m_doc.createElement("price")).setTextContent(Utils.formatOneDecimal(win.workspace.unitsTotal * win.quantity));
			// Materiali specifici della finestra
			Element mtls = (Element) comp.appendChild(m_doc.createElement("materials"));
			// The same writer as the job level, applied to this window's own accessory list, the
			// second element of the pair.
			writeAccessories(mtls, perm.getSecond());
			// Profili specifici della finestra
			String ref = win.m_rif;
			for(ArrayList<PieceGroup> groups : slots)
				for(PieceGroup group : groups) {
					// A group belongs to this window when any fit item on any of its bars refers
					// to the window's m_rif. The whole group is then written, including bars and
					// items of other windows, so a group shared by two windows appears under both.
					if(group.m_barItems.stream().flatMap(bar -> bar.getFitItems().stream()).anyMatch(item -> ref.equals(item.side.m_rif))) {
						Element mat = (Element) mtls.appendChild(m_doc.createElement("material"));
						mat.appendChild(m_doc.createElement("name")).setTextContent(ArchiveIf.suffix(group.m_id));
						mat.appendChild(m_doc.createElement("system")).setTextContent(ArchiveIf.prefix(group.m_id));
						mat.appendChild(m_doc.createElement("description")).setTextContent(group.m_descr);
						mat.appendChild(m_doc.createElement("type")).setTextContent("profile");
						mat.appendChild(m_doc.createElement("profile_type")).setTextContent(ArchiveIf.prefix(group.m_extra));
						mat.appendChild(m_doc.createElement("color")).setTextContent(group.m_finish);
						// Tag names differ from the fields: hm holds the index, crop the rotated
						// flag, len the fill, tlen the size and rem the price.
						for(BarItem bar : group.m_barItems) {
							Element b = (Element) mat.appendChild(m_doc.createElement("bar"));
							b.appendChild(m_doc.createElement("hm")).setTextContent(Integer.toString(bar.index));
							b.appendChild(m_doc.createElement("crop")).setTextContent(Boolean.toString(bar.rotated));
							b.appendChild(m_doc.createElement("len")).setTextContent(Utils.formatOneDecimal(bar.fill));
							b.appendChild(m_doc.createElement("tlen")).setTextContent(Utils.formatOneDecimal(bar.size));
							b.appendChild(m_doc.createElement("rem")).setTextContent(Utils.formatOneDecimal(bar.price));
							for(FitItem it : bar.getFitItems()) {
								Element v = (Element) b.appendChild(m_doc.createElement("item"));
								v.appendChild(m_doc.createElement("idx")).setTextContent(Integer.toString(it.m_idx));
								v.appendChild(m_doc.createElement("uid")).setTextContent(it.side.m_comment);
								v.appendChild(m_doc.createElement("orientation")).setTextContent(it.side.m_orientation.toString());
								// The item length comes from getTotalLength with the fit passed to
								// exportCommercial.
								v.appendChild(m_doc.createElement("len")).setTextContent(Utils.formatOneDecimal(it.getTotalLength(m_fit)));
								// Angles are held in radians and written in degrees, for example
								// 0.7854 becomes 45.0.
								v.appendChild(m_doc.createElement("angleL")).setTextContent(Utils.formatOneDecimal(Math.toDegrees(it.m_angleL)));
								v.appendChild(m_doc.createElement("angleR")).setTextContent(Utils.formatOneDecimal(Math.toDegrees(it.m_angleR)));
								v.appendChild(m_doc.createElement("howmany")).setTextContent(Integer.toString(it.group));
								v.appendChild(m_doc.createElement("reference")).setTextContent(it.side.m_rif);
								v.appendChild(m_doc.createElement("h")).setTextContent(Utils.formatOneDecimal(it.side.m_stockLen));
								// Commas in the label, and below in the family, are replaced by
								// hyphens before writing.
								v.appendChild(m_doc.createElement("order")).setTextContent(it.side.m_label.replace(',', '-'));
								v.appendChild(m_doc.createElement("orderNo")).setTextContent(Integer.toString(it.side.m_orderNo));
								v.appendChild(m_doc.createElement("client")).setTextContent(it.side.m_client);
								v.appendChild(m_doc.createElement("type")).setTextContent(it.side.m_family.replace(',', '-'));
								v.appendChild(m_doc.createElement("wingIdx")).setTextContent(Integer.toString(it.side.m_wingIdx));
								v.appendChild(m_doc.createElement("side")).setTextContent(Integer.toString(it.side.m_side));
								v.appendChild(m_doc.createElement("sideS")).setTextContent(it.side.m_material);
							}
						}
					}
				}
		}
	}

	/**
	 * Writes one material element of type accessory per AccInfo, with name and system split from
	 * m_name and the amount given one decimal. It is used both for each window's list and for the
	 * job-wide bulks, and an empty list adds nothing.
	 */
	private void writeAccessories(Element root, ArrayList<AccInfo> bulks) throws IOException {
		for(AccInfo info : bulks) {
			// Dettagli dell'accessorio
			Element acc = (Element) root.appendChild(m_doc.createElement("material"));
			acc.appendChild(m_doc.createElement("name")).setTextContent(ArchiveIf.suffix(info.m_name));
			acc.appendChild(m_doc.createElement("system")).setTextContent(ArchiveIf.prefix(info.m_name));
			acc.appendChild(m_doc.createElement("description")).setTextContent(info.m_descrizione);
			acc.appendChild(m_doc.createElement("type")).setTextContent("accessory");
			acc.appendChild(m_doc.createElement("quantity")).setTextContent(Utils.formatOneDecimal(info.amount));
			acc.appendChild(m_doc.createElement("unit")).setTextContent(info.getUnit().toString());
		}
	}

	/**
	 * Writes one material element per bar of every group, across all slots. A group with three
	 * bars gives three entries sharing name, system and description, each with its own bar's
	 * capacity as quantity and barLength(i, false) as width.
	 */
	private void writeProfiles(Element matls, List<ArrayList<PieceGroup>> slots) throws IOException {
		// Profili complessivi
		for(ArrayList<PieceGroup> groups : slots) {
			for(PieceGroup group : groups)
				for(int i = 0; i < group.barCount(); ++i) {
					Element mat = (Element) matls.appendChild(m_doc.createElement("material"));
					mat.appendChild(m_doc.createElement("name")).setTextContent(ArchiveIf.suffix(group.m_id));
					mat.appendChild(m_doc.createElement("system")).setTextContent(ArchiveIf.prefix(group.m_id));
					mat.appendChild(m_doc.createElement("description")).setTextContent(group.m_descr);
					mat.appendChild(m_doc.createElement("type")).setTextContent("profile");
					mat.appendChild(m_doc.createElement("profile_type")).setTextContent(ArchiveIf.prefix(group.m_extra));
					mat.appendChild(m_doc.createElement("quantity")).setTextContent(Integer.toString(group.bar(i).capacity));
					mat.appendChild(m_doc.createElement("width")).setTextContent(Utils.formatOneDecimal(group.barLength(i, false)));
				}
		}
	}
}
