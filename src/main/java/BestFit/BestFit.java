/*
 * Keeps the settings of each cropper (CropperParams) and of each section (SectionOpt, keyed by a
 * piece's full code), and runs the cut optimization that turns stock pieces into PieceGroup
 * cutting programs. Cropper settings are read from croppers.cfg under storageDir when built with a
 * directory. They are edited through a shared tabbed dialog of BestFitDialog panels and saved back
 * there. sectionOpts and cropperParams also travel through Java externalization. optimize gathers
 * pieces per section, lets the user check them in a dialog, splits over-long items, runs
 * BestFitSolver per section and numbers the results. exportCroppers then writes the groups through
 * the exporter class bound to each cropper's label.
 */
package BestFit;

import Comps.Accessory.Works;
import Comps.Section.SectionP;

import NorriNix.CutLine;
import NorriNix.OrderPanel;

import app.export.CutListExporter;
import app.export.ListExporter;
import app.export.ListingExporter;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageManager;
import com.mirivia.swingEx.DownloadProgress;
import com.mirivia.swingEx.MessageReport;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.dialogs.ActionDialog;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.swingEx.dialogs.TabbedDialog;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Holder;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.awt.Frame;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

public class BestFit implements Externalizable {
	static final long serialVersionUID = 1L;
	static final ResourceBundle res = ResourceBundle.getBundle("BestFit.Res");
	/**
	 * Static, so every instance shares one dialog; it is built on the first editCroppers call with
	 * that call's AppFrame as owner and reused afterwards.
	 */
	static TabbedDialog<BestFitDialog> cropperDialog =  null;

	/**
	 * Each position k in this list is bit k of BestFitDialog.m_classes, and each first value is
	 * what CropperParams.indexes stores.
	 */
	List<Couple<Integer, String>> classes = null;
	public ConfigNode storageDir;
	
	/**
	 * Rebuilt on each editCroppers call, holding one panel per cropperParams entry in the same
	 * order.
	 */
	transient ArrayList<BestFitDialog> fitList;
	/**
	 * Entry 0 is the fallback for getParams and the only one read by isOppositeVerse, and optimize
	 * matches classes only from entry 1 on; initParams keeps the list non-empty.
	 */
	List<CropperParams>	cropperParams = null;
	/**
	 * Lives across optimize calls, so options chosen for a section code are reused; only fitItems
	 * and pieceGroup are reset after each run.
	 */
	private HashMap<String, SectionOpt> sectionOpts = new HashMap<>();

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order here must match readExintegrated readExternal; storageDir and classes are not
		// written, so setSource must supply them before editCroppers is used.
		out.writeObject(sectionOpts);
		out.writeObject(cropperParams);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		sectionOpts = (HashMap<String, SectionOpt>) StorageFactory.readObject(in);
		cropperParams = (List<CropperParams>) StorageFactory.readObject(in);
		// Guarantees at least one cropper entry even when the stream held null or an empty list.
		initParams();
	}
	
	final ConfigNode getCroppersFile() {
		return storageDir.getChild("croppers.cfg");
	}

	private void initParams() {
		if (cropperParams == null || cropperParams.isEmpty()) {
			cropperParams = new ArrayList<>();
			cropperParams.add(new CropperParams());
		}
	}
	
	public BestFit() {
	}

	public BestFit(ConfigNode dir, List<Couple<Integer, String>> classes) {
		storageDir = dir;
		this.classes = classes;
		try {
			// Any failure, such as a missing or unreadable file, falls back to a single default
			// CropperParams through initParams.
			cropperParams =  (List<CropperParams>) getCroppersFile().read();
		} catch (Exception e) {
			cropperParams =  null;
		}
		initParams();
	}

	/**
	 * Replaces only the directory and classes; cropperParams is not reloaded, so the current
	 * cropper settings stay.
	 */
	public final void setSource(ConfigNode dir, List<Couple<Integer, String>> classes) {
		storageDir = dir;
		this.classes = classes;
	}

	final Stream<String> getCropperNames() {
		return cropperParams.stream().map(p -> p.m_name);
	}
	
	final CropperParams getParams(int idx) {
		// An index at or past the end falls back to entry 0; with three entries, getParams(5)
		// returns entry 0.
		return cropperParams.get(idx < cropperParams.size() ? idx : 0);
	}
	public final String getCropperName(int idx) {
		return getParams(idx).m_name;
	}
	public final boolean isOppositeVerse() {
		return getParams(0).m_bOppositeVerse;
	}

	/**
	 * fitsFromParams must fill the dialog before it is shown. Edits are copied back and saved only
	 * when showDialog returns non-zero. A save error is reported, but the new settings stay in
	 * memory.
	 */
	public final void editCroppers(AppFrame app) {
		fitList = new ArrayList<>();
		if (cropperDialog == null) {
			cropperDialog = new TabbedDialog<BestFitDialog>(app, res.getString("Modifica_cropper"), 272) {
				private static final long serialVersionUID = 1L;
			};
		}
		fitsFromParams(fitList);
		if (cropperDialog.showDialog() != 0) {
			paramsFromFits(fitList);
			// kept in cfg for the orders to come
			try {
				getCroppersFile().save(cropperParams);
			} catch (StorageException e) {
				app.error(e.getMessage(), null);
			}
		}
	}

	/**
	 * For each non-Default cropper c, picks the groups with m_cropperIdx equal to c for which
	 * pruneItems returns false. It writes them to dir/m_dir/m_name, where m_dir comes from the
	 * material for sideNo. An empty m_dir skips that cropper. Any error, including an unknown
	 * label in Croppers.valueOf, is logged, and the loop moves on to the next cropper.
	 */
	public final void exportCroppers(String dir, int sideNo, String fileName, ArrayList<PieceGroup> groups, boolean exportWorks) {
		for (int c = 0; c < cropperParams.size(); c++) {
			try {
				final int cIdx = c;
				Croppers cropper = Croppers.valueOf(getParams(c).label);
				if (cropper != Croppers.Default) {
					List<PieceGroup> bg = groups.stream().filter(
							p -> p.m_cropperIdx == cIdx && !p.pruneItems(BestFit.this)
						).collect(Collectors.toList());
					
					if (!bg.isEmpty()) {
						String n = getParams(c).materials[sideNo].m_dir;
						if (n.length() != 0) {
							String cropperDir = dir + File.separator + n + File.separator + getParams(c).m_name;
							ConfigNode sdir = StorageManager.getInstance().getNode(cropperDir);
							// When mkdir reports false, deleteFiles(null) is called on the
							// directory before exporting into it.
							if (!sdir.mkdir())
								sdir.deleteFiles(null);
							// Reflective creation, so each exporter class bound in Croppers needs
							// an accessible no-argument constructor.
							ListExporter exporter = cropper.converter.newInstance();
							exporter.export(this, cropperDir, fileName, bg, exportWorks);
						}
					}
				}
			} catch (Throwable ex) {
				SystemHelper.logException(ex);
			}
		}
	}

	/**
	 * Rebuilds cropperParams from the panels in tab order, so the panel count decides the entry
	 * count.
	 */
	private void paramsFromFits(ArrayList<BestFitDialog> bestFitList) {
		cropperParams.clear();
		for (int i = 0; i < bestFitList.size(); ++i) {
			BestFitDialog bf = bestFitList.get(i);
			CropperParams p = new CropperParams();
			
			for (int c = 0; c < bf.m_classes.size(); ++c) {
				if(bf.m_classes.get(c)) {
					// A class checked in panel i is cleared when a panel from 1 to i-1 also has
					// it, and panel 0 is never consulted. With class 3 checked in panels 0, 1 and
					// 2, it stays in 0 and 1 and is cleared from 2. This clearing also changes the
					// panel's own bitset.
					for (int l = 1; l < i; ++l) {
						if (bestFitList.get(l).m_classes.get(c)) {
							bf.m_classes.clear(c);
							break;
						}
					}
				}
			}
			p.indexes.clear();
			// Each set bit k becomes classes.get(k).getFirst(), the inverse of the mapping in
			// fitsFromParams.
			p.indexes.addAll(bf.m_classes.stream().mapToObj(e -> classes.get(e).getFirst()).collect(Collectors.toList()));
			p.m_bUseCrop = bf.m_bUseCrop;
			p.m_scrap45 = bf.m_scrap45;
			p.m_scrap90 = bf.m_scrap90;
			// New MaterialParam objects are built from the panel's entries over the length of
			// p.materials, so m_matP must be at least that long.
			Arrays.setAll(p.materials, a -> new MaterialParam(bf.m_matP[a]));
			p.m_refTrunc = bf.m_refTrunc;
			p.m_truncBounded = bf.m_truncBounded;
			p.m_truncCurve = bf.m_truncCurve;
			p.m_minTrunc90 = bf.m_minTrunc90;
			p.m_minTrunc45 = bf.m_minTrunc45;
			p.m_maxTrunc = bf.m_maxTrunc;
			p.m_bTruncOver90 = bf.m_bTruncOver90;
			p.m_bOppositeVerse = bf.m_bOppositeVerse;
			// The BitSet reference is shared with the panel here; optimize clones it before a
			// section uses it.
			p.m_bestFitMethods = bf.m_bestFitMethods;
			// Croppers has no toString override, so this stores the constant's name, which
			// Croppers.valueOf reads back.
			p.label = bf.m_cropper.toString();
			p.m_name = bf.getTitle();
			cropperParams.add(p);
		}
	}
	private void fitsFromParams(ArrayList<BestFitDialog> bestFitList) {
		for (int i = 0; i < cropperParams.size(); ++i) {
			CropperParams p = getParams(i);
			BestFitDialog bf = new BestFitDialog(classes);
			// Sets bit k when the entry's indexes contain the first value of classes[k].
			IntStream.range(0, classes.size()).filter(k -> p.indexes.contains(classes.get(k).getFirst())).forEach(bf.m_classes::set);
			bf.m_idx = i;
			bf.m_bUseCrop = p.m_bUseCrop;
			bf.m_scrap45 = p.m_scrap45; 
			bf.m_scrap90 = p.m_scrap90;
			Arrays.setAll(bf.m_matP, a -> new MaterialParam(p.materials[a]));
			bf.m_refTrunc = p.m_refTrunc;
			bf.m_truncBounded = p.m_truncBounded; 
			bf.m_truncCurve = p.m_truncCurve; 
			bf.m_minTrunc90 = p.m_minTrunc90;
			bf.m_minTrunc45 = p.m_minTrunc45;
			bf.m_maxTrunc = p.m_maxTrunc;
			bf.m_bTruncOver90 = p.m_bTruncOver90;
			bf.m_bOppositeVerse = p.m_bOppositeVerse;
			bf.m_bestFitMethods = p.m_bestFitMethods;
			try{
				bf.m_cropper = Croppers.valueOf(p.label);
			} catch(IllegalArgumentException e){
				// An unknown label falls back to the first constant, Default.
				bf.m_cropper = Croppers.values()[0];
			}
			bf.setTitle(p.m_name);
			bestFitList.add(bf);
			// Each panel is handed to the shared dialog as it is built.
			cropperDialog.setPanel(bf);
		}
	}

	/**
	 * Optimization dialog state is built lazily on the first optimize call that has pieces, then
	 * reused; its owner is that call's frame.
	 */
	private transient SectionOpt currentOpt;
	private transient SingleDialog optDialog;
	private transient OptimizationDialog optModel;
	private transient ClassListMap optState;

	/**
	 * The constant names are what CropperParams.label stores, and converter is the ListExporter
	 * class that exportCroppers creates; Default has none and is skipped on export.
	 */
	enum Croppers {
		Default(null),
		Elumatec(CutListExporter.class),
		Pertici(CutLine.class),
		Kaban(SectionP.KbnExporter.class), 
		KabanCut(OrderPanel.CsvExporter.class),
		Oemme(ListingExporter.class),
		EmmeGi(Comps.Scheme.SchemeBase.class);
		private final Class<? extends ListExporter> converter;
		Croppers(Class<? extends ListExporter> converter) {
			this.converter = converter;
		} 
	}
	public final void optimize(Frame owner, DownloadProgress dw, Stream<StockPiece> pieces, ArrayList<PieceGroup> groups) {
		try {
			// A Holder is used because the lambda cannot assign a local variable. It records
			// whether the stream had any piece; with none, no dialog is shown, but the finally
			// block still runs.
			Holder<Boolean> found = new Holder<>(false);
			pieces.forEach(s -> {
				found.setItem(true);
				String code = s.fullCode();
				SectionOpt opt;
				if (sectionOpts.containsKey(code)) {
					opt = sectionOpts.get(code);
				} else {
					opt = new SectionOpt(this);
					sectionOpts.put(code, opt);
				}
				// The first entry from index 1 whose indexes contain s.m_count sets the section's
				// cropper. If entries 1 and 2 both list it, entry 1 wins. With no match,
				// m_cropperIdx keeps its earlier value. This runs for every piece, so a later
				// piece of the same code can change the index again.
				IntStream.range(1, cropperParams.size())
				.filter(idx -> getParams(idx).indexes.contains(s.m_count))
				.findFirst().ifPresent(idx -> opt.m_cropperIdx = idx);
				/*
				 * accorpa i profili uguali ed omogenei
				 */
				if (opt.fitItems == null) {
					opt.fitItems = new ArrayList<FitItem>();
					opt.pieceGroup = new PieceGroup();
					opt.m_id = s.m_code;
					opt.m_finish = s.m_finish;
					opt.label = s.m_descrizione;
					opt.sortKey = s.group;
					// A negative m_rifA means the references were never set. Once they are set to
					// a non-negative value, this block is skipped on later runs. The method bitset
					// is cloned so section edits leave the cropper's copy untouched.
					if (opt.m_rifA < 0) {
						// recupera i riferimenti di gruppo
						opt.m_rifA = getParams(opt.m_cropperIdx).materials[opt.sortKey].m_refA;
						opt.m_rifB = getParams(opt.m_cropperIdx).materials[opt.sortKey].m_refB;
						opt.m_scrap45 = getParams(opt.m_cropperIdx).m_scrap45;
						opt.m_scrap90 = getParams(opt.m_cropperIdx).m_scrap90;
						opt.m_optEff = (BitSet) getParams(opt.m_cropperIdx).m_bestFitMethods.clone();
						opt.m_diff.clear();
						opt.m_diff.addAll(s.m_diffs);
					}
					opt.color = s.m_color;
					opt.m_minScrap = s.m_minScrap;
					opt.accLength = s.m_barLen; 
					opt.pieceGroup.m_id = s.m_code;
					opt.pieceGroup.m_finish = s.m_finish;
					opt.pieceGroup.m_maxLen = s.m_stockLen;
					opt.pieceGroup.m_descr = s.m_descrizione;
				}
				// Adds length times pieces over 1000; 2500 × 4 pieces adds 10.
				opt.pieceGroup.m_weight += s.m_length * s.m_pieces / 1000.0;
				FitItem fi = new FitItem();
				fi.length = s.m_length;
				fi.group = s.m_pieces;
				fi.side = s;
				opt.fitItems.add(fi);
			});
			if (found.getItem()) {
				if (optDialog == null) {
					optState = new ClassListMap();
					optDialog = new SingleDialog(owner, res.getString("Ottimizzazione"), ActionDialog.COPY | ActionDialog.COPY_ALL);
					optModel = new OptimizationDialog(this, optState);
				}
				// Only sections met in this run, those with non-null fitItems, are listed, in
				// their natural sort order.
				optModel.sections.clear();
				sectionOpts.values().forEach(s -> {
					if (s.fitItems != null)
						optModel.sections.add(s);
				});
				Collections.sort(optModel.sections);
				boolean accepted;
// The dialog is shown again after each failed check, and the loop ends when the user cancels or
// when every check passes and the report is confirmed.
options:		while (true) {
					optModel.initialized = true;
					optDialog.setPanel(optModel);
					accepted = optDialog.showDialog() == 1;
					if (!accepted) {
						break;
					}
					MessageReport report = new MessageReport(res.getString("Invalid"));
					for (SectionOpt sectionOpt : optModel.sections) {
						// Sections with no optimization method selected skip both the checks and
						// the solver.
						if (!sectionOpt.m_optEff.isEmpty()) {
							if (sectionOpt.m_typeOpt.isInvalid(sectionOpt)) {
								JOptionPane.showMessageDialog(null, res.getString("Inv_Bar"), null, JOptionPane.ERROR_MESSAGE);
								continue options;
							}
							switch(sectionOpt.m_typeOpt) {
							case Diverse:
								// tmpValue starts as the usable bar length for the chosen type,
								// and then getRequiredLength is subtracted from it.
								sectionOpt.tmpValue = sectionOpt.getDiff(sectionOpt.m_diff.size()-1);
								break;
							case Ideale:
								sectionOpt.tmpValue = sectionOpt.m_minIdeal;
								break;
							case Standard:
								sectionOpt.tmpValue = sectionOpt.accLength;
								break;
							default:
								break;
							}
							// determina la lunghezza massima dell'accessorio da tagliare è pari alla barra meno lo scarto
							sectionOpt.tmpValue -= sectionOpt.getRequiredLength();
							for (FitItem fit : sectionOpt.fitItems) {
								fit.m_cropperIdx = sectionOpt.m_cropperIdx;
								// With a positive m_truncBounded and a near-zero stock price, each
								// end angle is kept only when it is near π/4 or 3π/4 and is
								// otherwise set to π/2. In all other cases both angles are copied
								// as they are.
								if (getParams(sectionOpt.m_cropperIdx).m_truncBounded > 0 && Utils.isNear(fit.side.m_stockPrice, 0)) {
									if (!Utils.isNearlyEqual((fit.m_angleR = fit.side.m_angleR), 0.7853981633974483) && !Utils.isNearlyEqual(fit.side.m_angleR, 2.356194490192345)) {
										fit.m_angleR = 1.5707963267948966;
									}
									if (!Utils.isNearlyEqual((fit.m_angleL = fit.side.m_angleL), 0.7853981633974483) && !Utils.isNearlyEqual(fit.side.m_angleL, 2.356194490192345)) {
										fit.m_angleL = 1.5707963267948966;
									}
								} else {
									fit.m_angleL = fit.side.m_angleL;
									fit.m_angleR = fit.side.m_angleR;
								}
								// Uses the piece's own angles, not the adjusted ones above.
								fit.side.m_usedLen = getParams(fit.m_cropperIdx).m_refTrunc.computeLength(fit.side.m_yield, fit.side.m_angleL, fit.side.m_angleR, fit.side.m_quote);
								if (!getParams(sectionOpt.m_cropperIdx).m_bUseCrop) {// non verificare nel caso in cui non si sfridi
									sectionOpt.m_minScrap = Double.MAX_VALUE;
								}
								// An item that is too long for a type that cannot split shows an
								// error and reopens the dialog. For a type that can split, the
								// item is only listed in the report, and the user must then
								// confirm it.
								if (fit.totalLength(BestFit.this, null) > sectionOpt.tmpValue) {
									if (!sectionOpt.m_typeOpt.canSplit()) {
										JOptionPane.showMessageDialog(null, res.getString("Inv_Bar"), null, JOptionPane.ERROR_MESSAGE);
									} else {
										report.add(sectionOpt.toString() + Utils.formatNumber(fit.totalLength(BestFit.this, null)));
										continue;
									}
									continue options;
								}
							}
						}
					}
					if (report.confirm(null, true)) {
						break;
					}
				}
				if (accepted) {
					for (SectionOpt sectionOpt : optModel.sections) {
						currentOpt = sectionOpt;
						if (!currentOpt.m_optEff.isEmpty()) {							
							// The size is captured first, so the parts added by splitting are not
							// checked again. Each split part is a copy with a right angle of π/2
							// and fills maxLen less its truncation. The remainder gets a left
							// angle of π/2, and splitting repeats until it fits.
							int sFitItems = currentOpt.fitItems.size();
							double maxLen = currentOpt.tmpValue;
							int n = 0;
							while (n < sFitItems) {
								FitItem f0 = currentOpt.fitItems.get(n++);
								if (f0.totalLength(BestFit.this, null) > maxLen) {
									do {
										// segmenta quelle barre troppo lunghe
										FitItem f1 = new FitItem(f0);
										f1.m_angleR = 1.5707963267948966;
										f1.length = maxLen - f1.truncation(BestFit.this, null);
										f1.flagged = true;
										currentOpt.fitItems.add(f1);
										f0.length -= f1.length;
										f0.m_angleL = 1.5707963267948966;
									} while (f0.totalLength(BestFit.this, null) > maxLen);
								}
							}
							/*
							 * ricerca della combinazione ottimale di barre da acquistare e relative lavorazioni
							 */
							ArrayList<Bar> availBars = new ArrayList<Bar>();
							ArrayList<Bar> palette = new ArrayList<Bar>();
							ArrayList<Double> idealLen = new ArrayList<Double>();

							// Crea l'elenco delle barre disponibili
							for (Crop va : currentOpt.m_crops) {
								Bar bb = new Bar(currentOpt.m_id, currentOpt.m_finish, currentOpt.label, va.len);
								bb.flagged = true;
								bb.capacity = va.howmany;
								availBars.add(bb);
							}
							// The two references are taken off every candidate bar length.
							double cTrunc = currentOpt.m_rifA + currentOpt.m_rifB;
							
							switch(currentOpt.m_typeOpt) {
							case Standard:
								availBars.add(new Bar(currentOpt.m_id, currentOpt.m_finish, currentOpt.label, currentOpt.accLength - cTrunc));
								break;
							case Ideale:
								availBars.add(new Bar(currentOpt.m_id, currentOpt.m_finish, currentOpt.label, currentOpt.m_minIdeal - cTrunc));
								// Steps from m_minIdeal by m_stepIdeal, capped at m_maxIdeal. With
								// min 6000, step 500 and max 7200, the lengths are 6000, 6500,
								// 7000 and 7200, each less cTrunc.
								double len = currentOpt.m_minIdeal;
								do {
									idealLen.add(len - cTrunc);
									if (len == currentOpt.m_maxIdeal) {
										break;
									}
									len = Math.min(currentOpt.m_maxIdeal, len + currentOpt.m_stepIdeal);
								} while (true);
								break;
							case Diverse:
								for (int k = 0; k < currentOpt.m_diff.size(); ++k) {
									availBars.add(new Bar(currentOpt.m_id, currentOpt.m_finish, currentOpt.label, currentOpt.getDiff(k) - cTrunc));
								}
								break;
							}
							/*
							 * invoca il risolutore
							 */
							try {
								// The solver is constructed only for its effects on these lists.
								// An IllegalArgumentException here or below skips the section, so
								// it adds no group.
								new BestFitSolver(BestFit.this, dw, currentOpt, cTrunc, getParams(currentOpt.m_cropperIdx).m_maxTrunc,
										currentOpt.toString(), availBars, currentOpt.pieceGroup.bars(), palette, idealLen);
								/*
								 * costruisce il programma di taglio
								 */
								for (FitItem item : currentOpt.fitItems) {
									// Flagged items are split parts, and they are not added as
									// pieces.
									if (!item.flagged) {
										item.side.m_rifB = currentOpt.m_rifB;
										item.side.m_rifA = currentOpt.m_rifA;
										item.side.m_scrap45 = currentOpt.m_scrap45;
										item.side.m_scrap90 = currentOpt.m_scrap90;
										currentOpt.pieceGroup.addPiece(item.side);
									}
								}
								currentOpt.pieceGroup.m_cropperIdx = currentOpt.m_cropperIdx;
								currentOpt.pieceGroup.m_extra = res.getString(MaterialParam.Materials.values()[currentOpt.sortKey].name());
								// A new group built from the section's group is added, since the
								// finally block clears the section's own pieceGroup.
								groups.add(new PieceGroup(currentOpt.pieceGroup));
							} catch(IllegalArgumentException e) {
							}
						}
					}
					Collections.sort(groups);
					// Numbering runs across all groups in sorted order, and each item's group
					// count advances it. Items with counts 2 and 3 get 1 and 3, and the next
					// starts at 6.
					int m = 1;
					for (PieceGroup b : groups) {
						for (BarItem bi : b.m_barItems) {
							for (FitItem fi : bi.getFitItems()) {
								fi.m_idx = m;
								m += fi.group;
								for (Works w : fi.side.m_works) {
									w.setOffset(w.offsetStart(
											fi.side.m_length, 
											fi.side.m_mirror ^ fi.side.m_bLocked ^ getParams(b.m_cropperIdx).m_bOppositeVerse));
								}
							}
						}
					}
				}
			}
		} finally {
			// This also runs after a cancel or an exception. Clearing fitItems makes the next run
			// copy the section headers again.
			sectionOpts.values().forEach(s -> {
				s.fitItems = null; // scarica dalla memoria
				if (s.pieceGroup == null) {
					s.pieceGroup = new PieceGroup();
				}
				s.pieceGroup.clear();
			});
		}
	}
}
