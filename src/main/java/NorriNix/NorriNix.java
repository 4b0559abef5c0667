/*
 * Runs the main window of a desktop tool that opens a component archive and edits two kinds of
 * document, templates and orders. Each kind has its own tree beside a tab pane of open documents.
 * loadDatabase reads settings and opens the archive. initialize builds the trees, the tabs and a
 * toolbar. The Preferences action copies application fields and the current document's fields into
 * dialog pages, and on OK writes them back and notifies the document once. commit swaps the
 * toolbar and print menu as tabs are left and entered. attach and upgrade adjust print groupings
 * and print-layout XML.
 */
package NorriNix;

import Comps.Accessory.Accessory;
import Comps.WinAidApp;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyP;

import NorriNix.Preferences.BarcodePage;
import NorriNix.Preferences.CompanyPage;
import NorriNix.Preferences.CostsPage;
import NorriNix.Preferences.ExportPreferences;
import NorriNix.Preferences.GeneralPreferences;
import NorriNix.Preferences.PreferencesPage;
import NorriNix.Preferences.ThermalZonePreferences;

import com.mirivia.crypto.HwCard;
import com.mirivia.printing.Arrange;
import com.mirivia.printing.Group;
import com.mirivia.printing.GroupingSet;
import com.mirivia.printing.HeaderProvider;
import com.mirivia.printing.PrintSupport;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageManager;
import com.mirivia.swingEx.RPanel;
import com.mirivia.swingEx.apps.ConditionalAction;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.apps.Document2.DocumentType;
import com.mirivia.swingEx.apps.DocumentTabs;
import com.mirivia.swingEx.dialogs.Commitable;
import com.mirivia.swingEx.dialogs.DataAccessor;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.TabbedDialog;
import com.mirivia.swingEx.tree.LazyTreeModel;
import com.mirivia.utils.ClassListMap;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NorriNix extends WinAidApp implements PrintSupport,HeaderProvider,DataAccessor {
	/**
	 * Labels and messages throughout the window are looked up by key in this bundle.
	 */
	public static ResourceBundle bundle=ResourceBundle.getBundle("NorriNix.Res");
	private static ImageIcon appIcon=new ImageIcon(NorriNix.class.getResource("/NorriNix/img/WB.png"));
	/**
	 * Tells the document how much to refresh after a preference change. components is chosen when
	 * the price setting changes, and descr when the language changes.
	 */
	static enum Reload { no,components,descr }
	/**
	 * Entries follow the order of DocumentTypeE. docType and typeOf index this array by ordinal,
	 * so both must keep the same order.
	 */
	private static final DocumentType[] documentTypes=new DocumentType[] {
			new DocumentType(TypeDoc.class,TypePanel.class,"Tipologia",new ImageIcon(NorriNix.class.getResource("/NorriNix/img/tp.gif"))),
			new DocumentType(OrderDoc.class,OrderPanel.class,"Commessa",new ImageIcon(NorriNix.class.getResource("/NorriNix/img/cm.gif"))) };
	/**
	 * canLoad and save act on whichever page is current. The config is saved with the admin flag
	 * only when the role is Admin.
	 */
	private final TabbedDialog<PreferencesPage> prefsDialog=new TabbedDialog<PreferencesPage>(this,bundle.getString("Preferenze"),TabbedDialog.DEFAULTS) {
		@Override
		public final boolean canLoad() throws Exception {
			return getCurrent().get().load();
		}
		@Override
		public boolean commit(PreferencesPage a_,boolean a_leaving) {
			if (super.commit(a_,a_leaving)==false) return false;
			// After the superclass accepts the commit, button 7 is enabled only for the Admin
			// role; a refused commit returns false and leaves the button as it was.
			this.setButtonEnabled(7,NorriNix.this.role==WinAidApp.Role.Admin);
			return true;
		}
		@Override
		public final void save() throws Exception {
			getCurrent().get().save();
			NorriNix.this.saveConfig(NorriNix.this.role==WinAidApp.Role.Admin);
		}
	};
	private DocumentTabs<DocView> documentTabs;
	private GeneralPreferences generalPrefs;
	private ExportPreferences exportPrefs;
	private ThermalZonePreferences thermalPrefs;
	private CompanyPage companyPrefs;
	private CostsPage costsPage;
	BarcodePage barcodePage;
	/**
	 * Holds one tree per DocumentTypeE, indexed by ordinal and filled in initialize.
	 */
	private final DocumentTree[] trees= new DocumentTree[DocumentTypeE.values().length];
	private JMenu printMenu;

	public enum DocumentTypeE {
		typeTemplate,
		typeOrder;
	}

	public NorriNix() {
		super("NorriNix");
		this.setAppIcon(appIcon);
	}
	@Override
	protected final void loadDatabase() throws Exception {
		String fp_logo=getConfig(true).getString("Logo");
		logo=fp_logo==null ? null : StorageManager.getInstance().getNode(fp_logo);
		try {
			// If the logo cannot be read, logo is cleared and the error reported, and logoImage
			// keeps whatever value it had.
			logoImage=Arrange.readLogo(logo);
		} catch (Exception e_) {
			logo=null;
			this.reportError(e_);
		}

		// A true Debug setting only sets the wb.debug system property; false leaves any existing
		// value in place.
		if (getConfig(false).getBoolean("Debug",false)) System.setProperty("wb.debug","true");
		m_bMeasure=getConfig(false).getBoolean("Measure",false);
		m_fillType=getConfig(false).getInt("FillType",0);
		m_reloadDB=getConfig(false).getInt("ReloadDB",0);
		m_xbf=getConfig(false).getInt("ExportBF",0);
		m_xcm=getConfig(false).getInt("ExportCM",0);
		m_xpl=getConfig(false).getInt("ExportPL",0);
		m_bImgPL=getConfig(false).getBoolean("ImgPL",false);
		czt=getConfig(false).getString("CZT");
		m_commercial=getConfig(false).getString("Commercial");
		m_buttingTime=getConfig(false).getDouble("ButtingTime");
		m_cuttingTime=getConfig(false).getDouble("CuttingTime");
		// A new user's settings have no currency rate yet: rate 1.
		if (getConfig(false).get("Currency")==null) getConfig(false).setDouble("Currency",1);
		dUnique = getConfig(false).getBoolean("D_UNIQUE", false);

		WinDoc.setTypes(documentTypes);

		barcodePage=new BarcodePage();
		barcodePage.load();

		final String folder=getFolder("cfg").description();
		// The archive is opened first with the second argument false, then retried with true. If
		// both attempts fail, the program shows a message and exits.
		if (openArchive(folder,false,true,true)==false)
			if (openArchive(folder,true,true,true)==false) {
				JOptionPane.showMessageDialog(this,"Database error!!!!!!");
				System.exit(0);
			}
		// Fills comuni and zoneValues from cfg.xml in the same folder as the archive.
		Accessory.loadConfig(storage.getNode(folder+"/cfg.xml"),comuni,zoneValues);
		if (archive!=null) applyLanguage();
		// In demo mode the storage is made read-only after everything is loaded.
		if (isDemo()) storage.setWritable(false);
	}

	/**
	 * Sets the archive language, and when feature 32 is present also syncs the external source. A
	 * failed sync is logged and reported but not rethrown, so the language change still stands.
	 */
	private void applyLanguage() {
		archive.setLanguage(getLanguage(),false);
		if (hasFeature((short)32)) {
			try {
				archive.syncExternalSource();
			} catch (Throwable e_) {
				SystemHelper.logException(e_);
				reportError(e_);
			}
		}
	}

	/**
	 * Runs only when the archive is stale. The ReloadDB setting decides what happens: 0 never
	 * reloads, 1 asks first, and any other value reloads without asking, because the switch falls
	 * through.
	 */
	public final void reloadDatabase() {
		if (archive.isStale()==false) return;
		switch (m_reloadDB) {
		case 0: return;
		case 1: if (confirm(bundle.getString("Larchivio_stato"),null)==false) return;
		}
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The old archive is released and dropped before reopening, and a collection is requested
		// before the new one is built.
		archive.release();
		archive=null;
		System.gc();
		try {
			final String folder=getFolder("cfg").description();
			if (openArchive(folder,false,true,true)==false)
				if (openArchive(folder,true,true,true)==false) {
					JOptionPane.showMessageDialog(this,"Database error!!!!!!");
					System.exit(0);
				}
			// Every open view's arrangement is told it changed, so it rebuilds against the
			// reopened archive.
			for (DocView p: documentTabs.getAll()) p.getArrange().fireChanged();
		} catch (Throwable e_) {
			this.reportError(e_);
		}
		// If reopening threw and left no archive, the user is told and the window closes instead
		// of running without one.
		if (archive==null) {
			JOptionPane.showMessageDialog(this,bundle.getString("DbError"));
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			this.close();
			return;
		}
		applyLanguage();
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	//{{ Helpers
	public static NorriNix getInstance() {
		return (NorriNix)WinAidApp.getInstance();
	}
	public static DocumentType docType(DocumentTypeE a_) {
		return documentTypes[a_.ordinal()];
	}
	final ConfigNode folderOf(DocumentType a_) {
		return getFolder(a_.getPath());
	}
	/**
	 * The root node has no parent and points at the document type's folder.
	 */
	private LazyTreeModel createModel(DocumentTypeE a_) {
		return new LazyTreeModel(new DocNode(null,folderOf(docType(a_)),a_));
	}
	/**
	 * DocNode.loadChildren is a static switch. It is turned off while the new model is set and
	 * shown, then turned back on.
	 */
	public final void showType(DocumentTypeE a_) {
		DocNode.loadChildren=false;
		trees[a_.ordinal()].setModel(createModel(a_));
		trees[a_.ordinal()].showDocumentType(a_);
		DocNode.loadChildren=true;
	}
	//}}

	final JToolBar createToolBar() {
		final JToolBar toolbar=new JToolBar();
		toolbar.add(new ConsumerAction(preferencesIcon,bundle.getString("Preferenze"),(action)-> {
			final Optional<DocView> current=documentTabs.getCurrent();
			// The five pages are created together on first use, so this one null check guards all
			// of them.
			if (exportPrefs==null) {
				exportPrefs=new ExportPreferences();
				thermalPrefs=new ThermalZonePreferences();
				companyPrefs=new CompanyPage();
				generalPrefs=new GeneralPreferences();
				costsPage=new CostsPage();
			}
			if (archive!=null) generalPrefs.m_language=getLanguage();
			generalPrefs.m_dataPath=getFolder(null);
			generalPrefs.m_docPath=getDocPath();
			generalPrefs.m_imgPath=getImgPath();
			generalPrefs.passwordChanged=false;
			// The general page is always added. The export page is added when a document is open,
			// and the costs, thermal and company pages only when that document can print. The
			// barcode page is added when the arrangement has "et" section texts.
			prefsDialog.setPanel(generalPrefs);
			if (current.isPresent()) {
				final DocView pane=current.get();
				final WinDoc doc=(WinDoc)pane.getDoc();
				exportPrefs.m_bMeasure=m_bMeasure;
				exportPrefs.m_bShape=m_bShape;
				exportPrefs.editable=doc.canPrint();
				exportPrefs.m_fillType=m_fillType;
				exportPrefs.m_reloadDB=m_reloadDB;
				exportPrefs.m_xbf=m_xbf;
				exportPrefs.m_xcm=m_xcm;
				exportPrefs.m_xpl=m_xpl;
				exportPrefs.m_bImgPL=m_bImgPL;
				exportPrefs.m_commercial=m_commercial;
				exportPrefs.m_buttingTime=m_buttingTime;
				exportPrefs.m_cuttingTime=m_cuttingTime;
				exportPrefs.m_currPrice=doc.m_currPrice;
				exportPrefs.document=null;
				if (doc.canPrint()) {
					// A document that can print is handled as an OrderDoc; any other class would
					// throw ClassCastException at this cast.
					final OrderDoc od=(OrderDoc)doc;
					exportPrefs.document=doc;
					exportPrefs.m_bPastePar=m_bPastePar;
					exportPrefs.m_ref=od.m_ref;
					exportPrefs.m_bConf=od.packagingEnabled;
					exportPrefs.m_bXclCurve=od.m_bXclCurve;
					exportPrefs.m_nRows=od.m_nRows;
					exportPrefs.m_currency=od.m_currency;
					exportPrefs.m_client=od.m_client;
					exportPrefs.m_orderNo=od.m_orderNo;
					costsPage.costs=od.costs;
					costsPage.hasChanges=false;
					// exchange(false, page) copies the costs into the page. The later
					// exchange(true, page) writes them back and reports whether anything changed.
					od.costs.exchange(false,costsPage);
					// With no m_com, the page's municipality is cleared and the other thermal values
					// are not reloaded; on return they are written back only when the page has one.
					if (od.m_com!=null) {
						thermalPrefs.m_com=od.m_com;
						thermalPrefs.m_uw=od.m_uw;
						thermalPrefs.m_sampleUw=od.m_sampleUw;
					} else
						thermalPrefs.m_com=null;
					thermalPrefs.m_czt=czt;
					thermalPrefs.m_fshut=od.m_fshut;
					companyPrefs.m_logo=logo;
					companyPrefs.m_address=od.m_address;
					companyPrefs.m_city=od.m_city;
					companyPrefs.m_company=od.m_company;
					companyPrefs.m_tel=od.m_tel;
					companyPrefs.m_fax=od.m_fax;
					companyPrefs.m_others=od.companyOthers;
					companyPrefs.m_legal=od.m_legal;
					companyPrefs.m_cciaa=od.companyChamberCommerce;
					companyPrefs.m_cciaan=od.companyChamberNumber;
					companyPrefs.m_iva=od.companyVat;
					companyPrefs.m_dUnique=dUnique;
				}
				prefsDialog.setPanel(exportPrefs);
				if (doc.canPrint()) {
					prefsDialog.setPanel(costsPage);
					prefsDialog.setPanel(thermalPrefs);
					prefsDialog.setPanel(companyPrefs);
				}
				String[] barcode=doc.arrange.getSectionTexts("et",0);
				if (barcode!=null) {
					barcodePage.setFieldValues(barcode);
					prefsDialog.setPanel(barcodePage);
				}
			}
			// Only a result of 1 applies the edits; any other result leaves every field untouched.
			int ret=prefsDialog.showDialog();
			if (ret==1) {
				boolean changes=false;
				Reload reload=Reload.no;
				// The language is switched only when an archive is open and the chosen language
				// differs from the current one.
				if (archive!=null && generalPrefs.m_language!=null && getLanguage().equals(generalPrefs.m_language)==false) {
					archive.setLanguage(generalPrefs.m_language,false);
					switchLanguage(generalPrefs.m_language,"NorriNix.Res");
					reload=Reload.descr;
					changes=true;
				}
				if (current.isPresent()) {
					final DocView pane=current.get();
					final WinDoc doc=(WinDoc)pane.getDoc();
					if (doc.canPrint()) {
						OrderDoc od=(OrderDoc)doc;
						od.m_orderNo=exportPrefs.m_orderNo;
						od.m_client=exportPrefs.m_client;
						doc.arrange.setNote(od.m_client+" "+od.m_orderNo);
						// The thermal values are written back only when the page has a
						// municipality. A change is flagged if the municipality, m_uw or
						// m_sampleUw differs.
						if (thermalPrefs.m_com!=null) {
							if (thermalPrefs.m_com.equals(od.m_com)==false
								|| od.m_uw!=thermalPrefs.m_uw || od.m_sampleUw!=thermalPrefs.m_sampleUw) changes=true;
							od.m_com=thermalPrefs.m_com;
							od.m_uw=thermalPrefs.m_uw;
							od.m_sampleUw=thermalPrefs.m_sampleUw;
						}
						// A czt that was null counts as a change, even when the page returns the
						// same value.
						if (czt==null || czt.equals(thermalPrefs.m_czt)==false || od.m_fshut!=thermalPrefs.m_fshut) changes=true;
						czt=thermalPrefs.m_czt;
						od.m_fshut=thermalPrefs.m_fshut;
						logo=companyPrefs.m_logo;
						try {
							// If the logo fails to read, the error is reported and the previous
							// logoImage is given to every open view again.
							logoImage=Arrange.readLogo(logo);
						} catch (DataException ex) {
							getInstance().reportError(ex);
						}
						for (DocView p: documentTabs.getAll()) p.getArrange().setImage(logoImage);
						od.m_address=companyPrefs.m_address;
						od.m_city=companyPrefs.m_city;
						od.m_company=companyPrefs.m_company;
						od.m_tel=companyPrefs.m_tel;
						od.m_fax=companyPrefs.m_fax;
						od.companyOthers=companyPrefs.m_others;
						od.m_legal=companyPrefs.m_legal;
						od.companyChamberCommerce=companyPrefs.m_cciaa;
						od.companyChamberNumber=companyPrefs.m_cciaan;
						od.companyVat=companyPrefs.m_iva;
						od.packagingEnabled=exportPrefs.m_bConf;
						od.m_bXclCurve=exportPrefs.m_bXclCurve;
						// A currency change only flags changes. A price-setting change also sets
						// reload to components, which replaces descr if the language changed too.
						if (od.m_currency!=exportPrefs.m_currency) changes=true;
						od.m_currency=exportPrefs.m_currency;
						od.m_nRows=exportPrefs.m_nRows;
						dUnique= companyPrefs.m_dUnique;
					}
					if (doc.m_currPrice!=exportPrefs.m_currPrice) { changes=true; reload=Reload.components; }
					doc.m_currPrice=exportPrefs.m_currPrice;
					if (doc.canPrint()) {
						m_bPastePar=exportPrefs.m_bPastePar;
						doc.m_ref=exportPrefs.m_ref;
					}
					m_bMeasure=exportPrefs.m_bMeasure;
					m_bShape=exportPrefs.m_bShape;
					m_fillType=exportPrefs.m_fillType;
					m_reloadDB=exportPrefs.m_reloadDB;
					m_xbf=exportPrefs.m_xbf;
					m_xcm=exportPrefs.m_xcm;
					m_xpl=exportPrefs.m_xpl;
					m_bImgPL=exportPrefs.m_bImgPL;
					m_commercial=exportPrefs.m_commercial;
					// The times are compared as exact doubles, so any difference at all triggers
					// the update.
					if (m_buttingTime!=exportPrefs.m_buttingTime || m_cuttingTime!=exportPrefs.m_cuttingTime) changes=true;
					m_buttingTime=exportPrefs.m_buttingTime;
					m_cuttingTime=exportPrefs.m_cuttingTime;
					if (doc.canPrint()) {
						if (((OrderDoc)doc).costs.exchange(true,costsPage)) changes=true;
					}
					// All the flags above lead to a single notifyUpdate carrying the reload level
					// chosen last.
					if (changes) {
						pane.getDoc().notifyUpdate(WinDoc.UpdateMsg.changePrefs,reload);
					}
				}
				// A null password leaves that role's password as it was. The config is saved with
				// the admin flag whenever either password was edited.
				if (generalPrefs.passwordChanged) {
					if (generalPrefs.adminPassword!=null) this.setPassword(generalPrefs.adminPassword,true);
					if (generalPrefs.userPassword!=null) this.setPassword(generalPrefs.userPassword,false);
					this.saveConfig(true);
				}
				if (generalPrefs.m_dataPath!=null) {
					ConfigNode folder=generalPrefs.m_dataPath;
					// A new data folder is stored in the user preferences under "WinAid", then the
					// user is told to restart and the window is closed. The steps after close
					// still run.
					if (getExtraStorage()==null || getExtraStorage().equals(folder)==false) {
						setExtraStorage(folder);
						Preferences.userRoot().put("WinAid",folder.description());
						JOptionPane.showMessageDialog(this,bundle.getString("Restart"));
						this.close();
					}
				}
				// Both trees are rebuilt only when setDocPath reports true.
				if (this.setDocPath(generalPrefs.m_docPath)) {
					showType(DocumentTypeE.typeTemplate);
					showType(DocumentTypeE.typeOrder);
				}
				this.setImgPath(generalPrefs.m_imgPath);
			}
		}));
		toolbar.add(new ConsumerAction(printDocsIcon,bundle.getString("Print_doc"),(action) -> Arrange.openOutput()));
		// Opens the manual in the system browser. Failures are only logged, so nothing is shown to
		// the user.
		toolbar.add(new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_ABOUT.getImage()),bundle.getString("Info"),(action)-> {
			try {
				Desktop desktop=Desktop.getDesktop();
				desktop.browse(URI.create(HwCard.resolveUrl("Manuale/ManualeWB.html")));
			} catch (Throwable e_) {
				SystemHelper.logException(e_);
			}
		}));
		toolbar.addSeparator();
		return toolbar;
	}

	/**
	 * Matches by reference against documentTypes and returns null when no entry is the given
	 * object.
	 */
	private static DocumentTypeE typeOf(DocumentType a_) {
		return Arrays.stream(DocumentTypeE.values())
				.filter((p)-> documentTypes[p.ordinal()]==a_ ? true : false )
				.findFirst()
				.orElse(null);
	}

	@Override
	public final List<DocView> getAll() {
		return documentTabs.getAll();
	}
	@Override
    public final Optional<DocView> getCurrent() {
		return documentTabs.getCurrent();
	}

	@Override
	protected final void initialize() {
		clipboard=new ClassListMap();
		history=new ClassListMap();
		documentTabs=new DocumentTabs<DocView>(this) {
			@Override
			public final void refreshType(DocumentType a_) {
				showType(typeOf(a_));
			}
			@Override
			public final Object[] getMenuActions(JPopupMenu a_) {
				// A new print menu is created each time the popup is built. commit later fills
				// whichever menu printMenu refers to.
				printMenu=new JMenu(bundle.getString("Print"));
				a_.add(printMenu);
				a_.addSeparator();
				return super.getMenuActions(a_);
			}
			@Override
			protected final void paintComponent(Graphics g) {
				super.paintComponent(g);
				try {
					if (documentTabs.getTabCount()==0) {
						int x=(documentTabs.getWidth()-workbenchIcon.getIconWidth())/2;
						g.drawImage(workbenchIcon.getImage(),x,documentTabs.getHeight()/2-workbenchIcon.getIconHeight()-50,this);
						FontMetrics fm=this.getFontMetrics(this.getFont());
						String str=NorriNix.this.getAppName();
						int h=fm.stringWidth(str);
						g.drawString(str,(documentTabs.getWidth()-h)/2,documentTabs.getHeight()/2-fm.getHeight());
						str=bundle.getString("StartMsg");
						String[] rows=str.split("\n");
						for (int r=0; r<rows.length; r++) {
							h=fm.stringWidth(rows[r]);
							g.drawString(rows[r],(documentTabs.getWidth()-h)/2,documentTabs.getHeight()/2+(r+1)*fm.getHeight());
						}
					}
				} catch (Throwable e_) {
					SystemHelper.logException(e_);
				}
			}
		};

		JPanel treePanel=new JPanel(new BorderLayout());
		// A type with ordinal above 0 goes WEST and ordinal 0 goes EAST, so the order tree sits
		// left of the template tree.
		for (DocumentTypeE e: DocumentTypeE.values()) {
			trees[e.ordinal()]=new DocumentTree(createModel(e),documentTabs);
			trees[e.ordinal()].showDocumentType(e);
			JScrollPane scroller=new JScrollPane(trees[e.ordinal()]);
			// With LockTree set, each tree's scroller asks for 200 by 500 pixels.
			if (getInstance().getConfig(false).getBoolean("LockTree",false)) scroller.setPreferredSize(new Dimension(200,500));
			RPanel subPanel=new RPanel(contentPane,scroller);
			treePanel.add(subPanel,e.ordinal()>0 ? BorderLayout.WEST : BorderLayout.EAST);
		}
		// loadChildren is switched on only after all trees are built.
		DocNode.loadChildren=true;
		contentPane.add(treePanel,BorderLayout.WEST);
		contentPane.add(documentTabs,BorderLayout.CENTER);
		// The toolbar is kept in a field so commit can remove it and add it back when no document
		// is current.
		toolBar=createToolBar();
		contentPane.add(toolBar,BorderLayout.NORTH);
	}

	/**
	 * Commits the edits still pending in the current document's view, before the windows are
	 * assembled.
	 */
	final void flushEdits() {
		documentTabs.getCurrent().ifPresent(v -> v.tryCommit(true));
	}

	/**
	 * Asks whether to go on although check number code failed (2: a window without a valid type).
	 */
	final boolean askContinue(short code) {
		// The message key is built from the code, so code 2 reads "Continuare_2".
		return confirm(bundle.getString("Continuare_" + code), getAppName());
	}

	/**
	 * With no current document the answer is false. For a current order, an order node is allowed
	 * only when not adding. A template node that is not a PatternDoc is always allowed, while a
	 * PatternDoc is allowed only when not adding and not modified; if it is modified, an error is
	 * shown. For a current template, the answer is true when adding or when the node is a
	 * template.
	 */
	final boolean canInsertDocument(DocNode a_,boolean add) {
		if (!documentTabs.getCurrent().isPresent()) return false;
		switch (typeOf(documentTabs.getCurrent().get().getDoc().getType())) {
		case typeOrder:
			switch (a_.getDocType()) {
			case typeOrder: if (!add) return true; else break; 
			case typeTemplate:
				if (a_.getDocument() instanceof PatternDoc) {
					if (!add) {
						if (a_.getDocument().isModified()) {
							JOptionPane.showMessageDialog(this,bundle.getString("Non_possibile"),null,JOptionPane.ERROR_MESSAGE);
							break;
						}
						return true;
					}	
				} else
					return true;
				break; 
			}
			break;
		case typeTemplate:
			if (add || a_.getDocType()==DocumentTypeE.typeTemplate) return true;
		}
		return false;
	}

	public final void insertDocument(DocNode a_,boolean add) {
		documentTabs.getCurrent().ifPresent(pane-> {
			// The wait cursor is shown only while showIn runs.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			((WinDoc)pane.getDoc()).showIn(a_,add);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		});
	}
	public final void openType(DocumentType a_,boolean a_new,ConfigNode a_node) {
		// A new document is signalled with Boolean.TRUE; otherwise null is passed, not FALSE.
		documentTabs.openDocument(a_,a_new ? Boolean.TRUE : null,a_node);
	}

	@Override
	public final boolean canClose() {
		// The window stays open if any document refuses to close.
		if (documentTabs!=null && documentTabs.closeAll()==false) return false;
		return super.canClose();
	}

	private ConfigNode logo;
	BufferedImage logoImage;
	/**
	 * comuni and zoneValues are filled from cfg.xml during loadDatabase.
	 */
	public HashMap<String,HashMap<String,String>> comuni=new HashMap<String,HashMap<String,String>>();
	public HashMap<String,HashMap<String,Double>> zoneValues=new HashMap<String,HashMap<String,Double>>();
	ClassListMap clipboard,history;
	int m_fillType;
	private int m_reloadDB;
	public boolean m_bPastePar=true;
	String m_commercial,czt;
	int m_xbf,m_xcm,m_xpl;
	boolean m_bImgPL,m_bMeasure,m_bShape;
	public double m_buttingTime,m_cuttingTime;
	public boolean dUnique;

	public static void main(String[] args) {
		final NorriNix wb=new NorriNix();
		wb.startup(true,bundle);
	}
	@Override
	public final String headerTitle(int idx,Integer column) {
		// column is unboxed, so it must not be null. Indices at or above KeyP.Material.count() use
		// the archive's other index set.
		return archive.getDescription(CompsArchive.selectIdx(true,idx>=KeyP.Material.count()),column.intValue());
	}

	private JToolBar toolBar;

	// Adds every archive index missing from the groupings to the first group, then drops indices without a description
	@Override
	public final void attach(Arrange a_) {
		// Without an archive the groupings are left as they are. Grouping i uses the second index
		// set when i is at least KeyP.Material.count(); for example, if that count were 3,
		// groupings 3 and up would use it.
		if (archive==null) return;
		for (int i=0; i<a_.getGroupings().length; i++) {
			final GroupingSet g=a_.getGroupings()[i];
			archive.getIndexes(CompsArchive.selectIdx(true,i>=KeyP.Material.count())).forEach((j)-> {
				if (g.findGroupOf(j).isPresent()==false) g.getGroup(0).getIndices().add(Integer.valueOf(j));
			});
		}
		for (int i=0; i<a_.getGroupings().length; i++) {
			final GroupingSet g=a_.getGroupings()[i];
			for (Group p: g.getGroups()) {
				final boolean b=i>=KeyP.Material.count();
				p.getIndices().removeIf((j)-> archive.getDescription(CompsArchive.selectIdx(true,b),j.intValue()).isEmpty());
			}
		}
	}

	// Adds the sections and columns missing from older print layouts; returns true if the document was changed
	@Override
	public final boolean upgrade(Document a_) {
		try {
			boolean up=false;
			XPath xpath=XPathFactory.newInstance().newXPath();
			XPathExpression expr=xpath.compile("//Section[@title='Abaco']/Column[@title='Rw']");
			NodeList keys=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
			if (keys.getLength()==0) {
				up=true;
				expr=xpath.compile("//Section[@title='Abaco']/Column[@title='Uw']");
				NodeList nodes=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
				for (int i=0; i<nodes.getLength(); i++) {
					Element add,parent=(Element)nodes.item(i).getParentNode();
					// Both columns are inserted before the same Uw node, so the order ends as RwG,
					// Rw, Uw.
					add=(Element)parent.insertBefore(a_.createElement("Column"),nodes.item(i));
					add.setAttribute("title","RwG");
					add.setAttribute("align","Left");
					add.setAttribute("width","0");
					add=(Element)parent.insertBefore(a_.createElement("Column"),nodes.item(i));
					add.setAttribute("title","Rw");
					add.setAttribute("align","Left");
					add.setAttribute("width","0");
				}
			}
			expr=xpath.compile("//Section[@title='Abaco']/Column[@title='Hhandle']");
			keys=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
			// A missing Hhandle is added before Note in ar and at Abaco sections and in every
			// Sezione_info. It is also appended at the end of Testata, once for each matching
			// Dim_LH.
			if (keys.getLength()==0) {
				up=true;
				expr=xpath.compile("//Print[@suffix='ar' or @suffix='at']/Section[@title='Abaco']/Column[@title='Note']");
				NodeList nodes=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
				for (int i=0; i<nodes.getLength(); i++) {
					Element add,parent=(Element)nodes.item(i).getParentNode();
					add=(Element)parent.insertBefore(a_.createElement("Column"),nodes.item(i));
					add.setAttribute("title","Hhandle");
					add.setAttribute("align","Left");
					add.setAttribute("width","0");
				}
				expr=xpath.compile("//Section[@title='Sezione_info']/Column[@title='Note']");
				nodes=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
				for (int i=0; i<nodes.getLength(); i++) {
					Element add,parent=(Element)nodes.item(i).getParentNode();
					add=(Element)parent.insertBefore(a_.createElement("Column"),nodes.item(i));
					add.setAttribute("title","Hhandle");
					add.setAttribute("align","Left");
					add.setAttribute("width","0");
				}
				expr=xpath.compile("//Print[@suffix='ar' or @suffix='at']/Section[@title='Testata']/Column[@title='Dim_LH']");
				nodes=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
				for (int i=0; i<nodes.getLength(); i++) {
					Element add,parent=(Element)nodes.item(i).getParentNode();
					add=(Element)parent.appendChild(a_.createElement("Column"));
					add.setAttribute("title","Hhandle");
					add.setAttribute("align","Left");
				}
			}
			expr=xpath.compile("//Section[@title='Year']");
			keys=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
			if (keys.getLength()==0) {
				up=true;
				expr=xpath.compile("//Print[@suffix='ce']/Section[@title='Norm']");
				NodeList nodes=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
				for (int i=0; i<nodes.getLength(); i++) {
					Element add,parent=(Element)nodes.item(i).getParentNode();
					// The sibling is captured before the inserts so the logo section can be moved
					// in front of the original neighbour of Norm. The new order is Year, then the
					// declaration section, then Norm.
					Node previousSibling=nodes.item(i).getPreviousSibling();
					add=(Element)parent.insertBefore(a_.createElement("Section"),nodes.item(i));
					add.setAttribute("title","Year");
					add=(Element)add.appendChild(a_.createElement("Column"));
					add.setAttribute("title","Year");
					add.setAttribute("align","Center");
					add=(Element)parent.insertBefore(a_.createElement("Section"),nodes.item(i));
					add.setAttribute("title","Dichiarazione di prestazione");
					add=(Element)add.appendChild(a_.createElement("Column"));
					add.setAttribute("title","Dichiarazione di prestazione N");
					add.setAttribute("align","Center");
					add.setAttribute("header","Internal");
					NodeList nl=parent.getChildNodes();
					IntStream.range(0,nl.getLength()).mapToObj((j)-> (Element)nl.item(j))
							.filter((j)-> j.getAttribute("title").equals("logo")).findFirst().ifPresent((j)-> parent.insertBefore(j,previousSibling));
				}
				expr=xpath.compile("//Print[@suffix='ce']/Section[@title='Infissi']");
				nodes=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
				for (int i=0; i<nodes.getLength(); i++) {
					Element add,section,parent=(Element)nodes.item(i).getParentNode();
					section=a_.createElement("Section");
					section.setAttribute("title","Prestazione");
					add=(Element)section.appendChild(a_.createElement("Column"));
					add.setAttribute("title","Nome");
					add.setAttribute("align","Left");
					add=(Element)section.appendChild(a_.createElement("Column"));
					add.setAttribute("title","Valore");
					add.setAttribute("align","Left");
					add=(Element)section.appendChild(a_.createElement("Column"));
					add.setAttribute("title","Rapporto");
					add.setAttribute("align","Left");
					// Infissi is replaced by Prestazione, and Punti is then inserted just before
					// it.
					parent.replaceChild(section,nodes.item(i));
					section=(Element)parent.insertBefore(a_.createElement("Section"),section);
					section.setAttribute("title","Punti");
					add=(Element)section.appendChild(a_.createElement("Column"));
					add.setAttribute("title","Nome");
					add.setAttribute("align","Left");
					add=(Element)section.appendChild(a_.createElement("Column"));
					add.setAttribute("title","Valore");
					add.setAttribute("align","Left");
				}
				expr=xpath.compile("//Print[@suffix='ce']/Section[@title='Rapporto Fine']");
				nodes=(NodeList)expr.evaluate(a_,XPathConstants.NODESET);
				for (int i=0; i<nodes.getLength(); i++) {
					// The first child node of Rapporto Fine is cast to Element and aligned left.
					Element cell=(Element)nodes.item(i).getFirstChild();
					cell.setAttribute("align","Left");
				}
			}
			return up;
		} catch (XPathExpressionException ex) {
			SystemHelper.logException(ex);
		}
		return false;
	}

	@Override
	public final boolean commit(Commitable a_,boolean a_leaving) {
		final Optional<DocView> current=documentTabs.getCurrent();
		// Leaving takes the current toolbar and print items out, and the false branch puts in
		// those of whatever tab is then current.
		if (a_leaving) {
			if (current.isPresent()) {
				DocView pane=current.get();
				if (pane.toolBar!=null) contentPane.remove(pane.toolBar);
				printMenu.removeAll();
			} else
				contentPane.remove(toolBar);
		} else {
			// A document entered is shown against the archive as it is now on disk.
			reloadDatabase();
			if (current.isPresent()) {
				DocView pane=current.get();
				if (pane.toolBar!=null) contentPane.add(pane.toolBar,BorderLayout.NORTH);
				// The Page item is enabled only while the current view has an enabled arrangement.
				// Registering it with the view's settings lets refresh re-evaluate that condition.
				final ConditionalAction action=new ConditionalAction(bundle.getString("Page"),(a)->
					documentTabs.getCurrent().get().getArrange().showDialog(),
					(a)-> {
						final DocView pane2=documentTabs.getCurrent().get();
						if (pane2!=null && pane2.getArrange()!=null
								&& pane2.getArrange().isEnabled()) return true;
						return false;
					});
				printMenu.add(action);
				pane.settings.register(action);
				for (Object o: pane.actions) printMenu.add((Action)o);
				// The title shows the document's storage root, or the application name when no
				// document is open.
				getInstance().setTitle(pane.storageRoot);
			} else {
				contentPane.add(toolBar,BorderLayout.NORTH);
				getInstance().setTitle(getInstance().getAppName());
			}
			// validate and repaint are needed for the swapped toolbar to appear in the layout.
			contentPane.validate();
			contentPane.repaint();
			current.ifPresent((p)-> p.settings.refresh());
		}
		return true;
	}

}
