/*
 * Main application window that owns the storage locations, parameter maps, splash screen, status
 * bar and close handling of a Swing program. The constructor sets the look and feel and resolves
 * the storage directory. startup must then be called, after any setUpgradePath or setLaunchInfo.
 * It opens file storage, sets up logging, builds the hardware card, runs any upgrade, shows the
 * splash, loads the common, user and table parameters and adds the status bar. The last
 * constructed frame is published through getInstance and used as owner by Splash. Window closing
 * goes through close, which asks each CloseGuard and canClose before saving table parameters and
 * exiting.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.crypto.HwCard;
import com.mirivia.printing.Arrange;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageManager;
import com.mirivia.utils.ParamMap;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.LogManager;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.JTextComponent;

public class AppFrame extends JFrame {

  /**
   * Shared bundle for the frame's own texts, such as splash messages, the version prefix and the
   * delete confirmation pattern.
   */
  private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
  /**
   * Bundles loaded by getText, keyed by base name and language joined with a bar, e.g.
   * "app.Res|it". It is static, so all frames share it, and entries are never removed.
   */
  private static HashMap<String,ResourceBundle> bundleCache = new HashMap<String,ResourceBundle>();

  /**
   * usato per rintracciare il focus e selezionarlo
   */
  static FocusSelector focusListener = null;

  /**
   * Holds the document-handling parameters from setLaunchInfo until startup passes them to
   * Arrange.init. startup does that only when launch info was set and storage opened.
   */
  private class LaunchInfo {
    private final URL documentUrl;
    private final ResourceBundle documentBundle;
    private final String baseUrl;
    private final boolean autoArrange;
    private LaunchInfo(URL url,ResourceBundle bundle,String baseUrl,boolean autoArrange) {
      documentUrl = url;
      documentBundle = bundle;
      this.baseUrl = baseUrl;
      this.autoArrange = autoArrange;
    }
  }

  private LaunchInfo launchInfo = null;

  /**
   * Canonical path of the storage directory, or null when none was given or it could not be
   * resolved. Null means there is no per-application user file, and storage is opened on an empty
   * node path.
   */
  private String storageDir = null;
  private HwCard card = null;
  private final String appName;
  /**
   * commonStorage comes from the caller of startup, while userStorage and tableStorage are
   * children of the file storage opened there. extraStorage is only held for callers.
   */
  private ConfigNode commonStorage,userStorage = null,tableStorage = null,extraStorage = null;
  /**
   * Language code used by getText and changed by switchLanguage. It starts from the default
   * locale, but neither method leaves the default locale changed.
   */
  private String m_language = Locale.getDefault().getLanguage();
  private String upgradePath = null;
  private boolean upgradeRequired = true;
  private Splash splash;
  private ParamMap userConfig,tableConfig = null,commonConfig;
  private JLabel statusLabel;
  private JPanel statusPanel;
  /**
   * Guards asked in list order by close; one refusal stops the close.
   */
  private final ArrayList<CloseGuard> closeVetoes = new ArrayList<CloseGuard>();
  
  /**
   * Set by each constructor call, so it refers to the most recently created frame, or null before
   * any exists.
   */
  private static AppFrame instance = null;
  public  static AppFrame getInstance() { return instance; }

  // questi servono per mettere a posto con MAC e OSX
  private static Object macApplication = null;
  static {
    // On Mac, reflection reaches the platform application object and sets its quit strategy to
    // close all windows. Any failure is ignored. If the application object could not be obtained,
    // macApplication stays null and setAppIcon later skips the dock icon.
    if (Utils.currentPlatform() == Utils.Platform.mac)
      try {
        @SuppressWarnings( {"unchecked", "rawtypes"})
        Class appClass = Class.forName("com.apple.eawt.Application");
        Method application = appClass.getMethod("getApplication");
        macApplication = application.invoke(appClass);
        @SuppressWarnings( {"unchecked", "rawtypes"})
        Class quitStrategyClass = Class.forName("com.apple.eawt.QuitStrategy");
        @SuppressWarnings("unchecked")
        Enum closeAll = Enum.valueOf(quitStrategyClass, "CLOSE_ALL_WINDOWS");
        Method setQuitStrategy = appClass.getMethod("setQuitStrategy", quitStrategyClass);
        setQuitStrategy.invoke(macApplication, closeAll);
      }
      catch (ClassNotFoundException ex) { }
      catch (NoSuchMethodException ex) { }
      catch (SecurityException ex) { }
      catch (IllegalAccessException ex) { }
      catch (IllegalArgumentException ex) { }
      catch (InvocationTargetException ex) { }
  }

  /**
   * riferimento al content pane della finestra
   */
  public Container contentPane = null;

  public AppFrame(String name,String directory) {
    this(name,directory,true);
  }
  
  /**
   * Installs the cross-platform look and feel and replaces the option pane OK and Cancel texts
   * with HTML image tags, so dialog buttons show icons. Look-and-feel failures are ignored.
   */
  private AppFrame(String name,String directory,boolean strict) {
    super(name);
    try {
      UIManager.setLookAndFeel(
        UIManager.getCrossPlatformLookAndFeelClassName());
      UIManager.put(
        "OptionPane.cancelButtonText","<html><img src=\"" +
        ResourceHandler.Img.IMG_CANCEL.getImage() +"\"></html>");
      UIManager.put(
        "OptionPane.okButtonText","<html><img src=\"" +
        ResourceHandler.Img.IMG_APPROVE.getImage() +"\"></html>");
     }
    catch (UnsupportedLookAndFeelException ex) { }
    catch (ClassNotFoundException ex) { }
    catch (InstantiationException ex) { }
    catch (IllegalAccessException ex) { }
       
    // A directory that cannot be resolved leaves storageDir null, the same as passing null.
    try {
      if (directory != null)
        storageDir = SystemHelper.resolvePath(directory).getCanonicalPath();
    }
    catch (IOException ex) { }
    contentPane = getContentPane();
    appName = name;
    // The frame is published for getInstance only once its fields are set.
    instance = this;
  }

  public final void setUpgradePath(String path) { upgradePath = path; }

  /**
   * Replaces any earlier launch info. It is read only by startup, so it must be set before that
   * call.
   */
  public final void setLaunchInfo(
    URL documentUrl,ResourceBundle documentBundle,String baseUrl,boolean autoArrange) {
    launchInfo = new LaunchInfo(documentUrl,documentBundle,baseUrl,autoArrange);
  }

  /**
   * imposta l'icona della finestra, e su Mac OSX anche la relativa icona alla
   * dock bar
   */
  public final void setAppIcon(ImageIcon appIcon) {
    // A null icon changes nothing. On Mac the same image also becomes the dock icon through
    // reflection, with failures ignored.
    if (appIcon != null) {
      setIconImage(appIcon.getImage());
      if (macApplication != null)
        try {
          @SuppressWarnings( {"unchecked", "rawtypes"})
          Class appClass = Class.forName("com.apple.eawt.Application");
          Method setDockIcon = appClass.getMethod("setDockIconImage", new Class[] {Image.class});
          setDockIcon.invoke(macApplication, appIcon.getImage());
        }
        catch (ClassNotFoundException ex) { }
        catch (NoSuchMethodException ex) { }
        catch (SecurityException ex) { }
        catch (IllegalAccessException ex) { }
        catch (IllegalArgumentException ex) { }
        catch (InvocationTargetException ex) { }
    }
  }

  public final void startup(
    ConfigNode commonStorage,HwCard.Product product,int[] crypto) {

    // procede al setup dei repositories di memorizzazione
    ConfigNode storage = null;
    // Opens file storage rooted at storageDir, or at an empty path without one. Table.xml is
    // always used; creating the directory and using appName.xml happen only with a storage
    // directory. Any failure here, including logging setup or handler install, is swallowed and
    // leaves the storage fields not yet set as null.
    try {
      storage = (new StorageFactory.Provider(StorageFactory.FactoryType.file,"",null)).
        open(null,false,0,null).getNode(storageDir == null ? "" : storageDir);
      tableStorage = storage.getChild("Table.xml");
      if (storageDir != null) {
        if (!storage.exists()) storage.mkdir();
        userStorage = storage.getChild(appName + ".xml");
      }
      this.commonStorage = commonStorage;
      prepareStorage();
      ExceptionHandler.install();
    }
    catch (Exception ex) { }

    // setup della protezione hardware
    if (product != null) {
      // Only the major part of the version reaches the card: "2.3" gives 2, and the fallback "1.0"
      // gives 1. A version without a dot, such as "7", throws.
      int dot;
      String version = getVersion();
      if ((dot = version.indexOf('.')) < 0)
        throw new IllegalArgumentException("Invalid version number");
      card = new HwCard(Integer.parseInt(version.substring(0,dot)),product,storageDir,crypto);
    }

    String versNum = " " + res.getString("Ver") + getVersion();
    ImageIcon img = null;
    // The splash shows the card logo only when a card was built.
    if (card != null) img = new ImageIcon(card.getLogo());

    // verifica se ci sono aggiornamenti
    if (upgradePath != null)
      try {
        // The upgrade runs before the splash opens, and only when the code location maps to a
        // file. I/O failures are shown to the user and startup goes on.
        File jarFile;
        if ((jarFile = getJarFile()) != null)
          (new Upgrader(this)).upgrade(
            HwCard.resolveUrl("Upgrade/" + upgradePath),jarFile,upgradeRequired);
      }
      catch (IOException ex) { reportError(ex); }
    
    // imposta e attiva la finestra
    // dello splash screen
    splash = new Splash(img,res.getString("Caricamento"),appName + versNum + " ",Splash.Mode.center_up);
    splash.open();

    // prepara le impostazioni sulla uscita dall'applicativo
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // With the default close disabled, each close request from the window goes through close,
    // where guards can refuse it.
    addWindowListener(new WindowAdapter() {
      @Override
      public final void windowClosing(WindowEvent e) { AppFrame.this.close(); }
    });

    // carica i parametri globali
    if (this.commonStorage != null)
      try {
        // The map is assigned before loading, so commonConfig is non-null even when the load
        // fails.
        commonConfig = new ParamMap();
        commonConfig.load(this.commonStorage);
        splash.setMessage(res.getString("LoadedCommon"));
      }
      catch (Exception ex) { }
    if (userStorage != null)
      try {
        userConfig = new ParamMap();
        userConfig.load(userStorage);
      }
      catch (Exception ex) { }

    // prepara la gestione dei documenti allegati
    if ((launchInfo != null) && (storage != null))
      try {
        // The per-application document list is downloaded from baseUrl only when it is missing
        // locally. Arrange then works on the doc subdirectory of storageDir. Failures are logged
        // and reported but do not stop startup.
        ConfigNode documentsStorage = storage.getChild(appName + "-P.xml");
        if ((launchInfo.baseUrl != null) && !documentsStorage.exists())
          documentsStorage.write((new URL(HwCard.resolveUrl(launchInfo.baseUrl + "/" +
            documentsStorage.getName()))).openStream());
        Arrange.init(this,new File(storageDir,"doc"),documentsStorage,launchInfo.documentUrl,
          launchInfo.documentBundle,launchInfo.autoArrange);
      }
      catch (Exception ex) { SystemHelper.logException(ex); reportError(ex); }

    splash.setMessage(res.getString("LoadedLocal"));
    if (tableStorage != null)
      try {
        // Any Throwable from loading is ignored, and the map stays assigned.
        tableConfig = new ParamMap();
        tableConfig.load(tableStorage);
      }
      catch (Throwable t) { }

    statusLabel = new JLabel();
    statusPanel = new JPanel();
    statusPanel.add(statusLabel);
    // The status bar sits at the bottom of the content pane. setStatus depends on this label, so
    // it cannot be used before startup.
    contentPane.add(statusPanel, BorderLayout.SOUTH);

    // prepara la gestione del focus
    if (focusListener == null) {
      focusListener = new FocusSelector();
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(
        "focusOwner",focusListener);
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public final void run() {
          if (focusListener != null) KeyboardFocusManager.
            getCurrentKeyboardFocusManager().removePropertyChangeListener(
              "focusOwner",focusListener);
          
        }
      });
    }
  }

  public final HwCard getCard() { return card; }
  
  /**
   * setup della gestione della memorizzazione
   */
  private void prepareStorage() throws IOException {
    // Sets up logging in the storage directory under the application name. flushLog runs it again
    // after resetting the log manager.
    SystemHelper.setupLogging(storageDir,appName);
  }
     
  /**
   * questo metodo permette esplicitamente di svuotare il file di <i>log</i> e
   * fare avviare un nuovo file riutilizzando comunque quello esistente
   * ATTENZIONE: per recuperare l'errore se si verifica, chiama, qui, il 
   * metodo <code>{@link #prepareStorage}</code> dopo l'operazione
   */
  public final void flushLog() {
    // Resetting first detaches the handlers so the log can be read and truncated. The whole log is
    // copied into memory and emptied only when HwCard.verify accepts it for the current card,
    // which may be null. Errors are ignored, and logging is always reinstalled afterwards.
    LogManager.getLogManager().reset();
    try {
      ConfigNode logStorage;
      logStorage = StorageManager.getInstance().getNode(storageDir + "/log");
      ByteArrayOutputStream oStream = new ByteArrayOutputStream();
      try {
        logStorage.copyTo(oStream);
        if (HwCard.verify(card,oStream.toByteArray()))
          logStorage.truncate(0);
      }
      finally { oStream.close(); }
    }
    catch (Throwable t) { } // ignora qualsiasi errore
    try { prepareStorage(); }
    catch (IOException ex) { }
  }

  /**
   * localizzazione di un messaggio basata sull'uso di un bundle di risorse
   * dalla base che indica il nome della risorsa
   */
  public final String getText(String target,String baseName) {
    // Bundles are cached per base name and language. The default locale is swapped only for the
    // lookup and then restored.
    ResourceBundle bundle = bundleCache.get(baseName + "|" + m_language);
    // With m_language "it" and baseName "app.Res", the key is "app.Res|it". A later call with the
    // same pair reuses the cached bundle and leaves the default locale alone.
    if (bundle == null) {
      Locale defLocale = Locale.getDefault();
      Locale.setDefault(new Locale(m_language));
      bundle = ResourceBundle.getBundle(baseName);
      bundleCache.put(baseName + "|" + m_language,bundle);
      Locale.setDefault(defLocale);
    }
    return Utils.localize(target,bundle);
  }

  /**
   * restituisce, se definito, il linguaggio corrente dell'applicativo
   */
  public final String getLanguage() { return m_language; }

  /**
   * imposta la lingua corrente e restituisce il relativo bundle di risorse
   */
  public final ResourceBundle switchLanguage(String language,String baseName) {
    // m_language changes for good, but the default locale is restored in finally even if loading
    // fails. Formats are set up for the new locale, and the bundle goes to Arrange as well as to
    // the caller. The getText cache is not filled here.
    Locale defLocale = Locale.getDefault();
    m_language = language;
    Locale newLocale = new Locale(m_language);
    try {
      Locale.setDefault(newLocale);
      Utils.initFormats(newLocale);
      ResourceBundle bundle = ResourceBundle.getBundle(baseName);
      Arrange.setBundle(bundle);
      return bundle;
    }
    finally { Locale.setDefault(defLocale); }
  }
  
  /**
   * imposta un repository di memorizzazione aggiuntivo
   */
  public final void setExtraStorage(ConfigNode storage) { extraStorage = storage; }
  public final ConfigNode getExtraStorage() { return extraStorage; }

  public final String getStorageDir() { return storageDir; }
    
  public final String getAppName() { return appName; }
  
  /**
   * Returns the code source location as a File, either a jar or a class directory. It returns null
   * when the location is missing or is not a valid URI.
   */
  private File getJarFile() {
    URL url;
    if ((url = getClass().getProtectionDomain().getCodeSource().
      getLocation()) == null) return null;
    try { return new File(url.toURI()); }
    catch (URISyntaxException ex) { return null; }
  }

  /**
   * ottiene la versione corrente dell'applicativo da un file jar
   */
  public final String getVersion() {
    // Falls back to "1.0" when there is no code location or no manifest version, so the version
    // parsing in startup still finds a dot.
    String ret = null;
    File jarFile = getJarFile();
    if (jarFile != null)
      ret = SystemHelper.readManifestVersion(jarFile);
    if (ret == null) ret = "1.0";
    return ret;
  }

  public final void setStatus(String msg) {
    // Needs the label created by startup.
    statusLabel.setText(msg); statusLabel.repaint();
  }
  /**
   * User parameters are saved whenever they were loaded. Common ones are saved only when isGlob is
   * true and common storage was supplied. Failures are logged, not thrown.
   */
  public final void saveConfig(boolean isGlob) {
    try {
      if (userConfig != null) userConfig.save(userStorage);
      if (isGlob && (commonStorage != null)) commonConfig.save(commonStorage);
    }
    catch (Throwable t) { SystemHelper.logException(t); }
  }

  public final void close() {
    // Guards are asked in registration order. The first refusal ends close without asking the rest
    // or calling canClose.
    for (CloseGuard closeGuard : closeVetoes) {
      if (!closeGuard.canClose()) return;
    }
    // Table parameters are written only when non-empty. Any failure there, including a missing
    // map, is ignored before the process exits with status 0.
    if (canClose()) {
      try {
        if (!tableConfig.isEmpty()) tableConfig.save(tableStorage);
      }
      catch (Throwable t) { }
      System.exit(0);
    }
  }
  /**
   * Overridable last check after all guards; by default it always allows closing.
   */
  public boolean canClose() {return true;}

  public final ParamMap getConfig(boolean common) {
    return common ? commonConfig : userConfig;
  }
  public final ParamMap getTableConfig() { return tableConfig; }

  public final Splash getSplash() { return splash; }
   
  public final boolean confirmDelete(String name,String subject) {
    // The ConfirmDelete pattern receives name as {0} and subject as {1}. A yes answer returns
    // true.
    return confirm(MessageFormat.format(res.getString("ConfirmDelete"),name,subject),appName);
  }
  
  /**
   * propone a schermo una interrogazione per la scelta in OK oppure cancella
   */
  public final boolean confirmWithCancel(Object message,String appName) {
    // A plain string is wrapped in a label. Only OK returns true, so Cancel and dismissing the
    // dialog both give false.
    if (message instanceof String) message = new JLabel((String)message);
    if (JOptionPane.showConfirmDialog(this,message,appName,JOptionPane.OK_CANCEL_OPTION) ==
      JOptionPane.OK_OPTION) return true;
    else return false;
  }

  /**
   * interrogazione booleana con risposta sì o no alla finestra corrente
   */
  public final boolean confirm(Object message,String appName) {
    // Only YES returns true; NO or dismissing the dialog gives false.
    if (message instanceof String) message = new JLabel((String)message);
    if (JOptionPane.showConfirmDialog(this,message,appName,JOptionPane.YES_NO_OPTION) ==
      JOptionPane.YES_OPTION) return true;
    else return false;
  }

  /**
   * appare una finestra di dialogo con il messaggio specificato
   */
  public final void showMessage(String msg) {
    JOptionPane.showMessageDialog(this,new JLabel(msg));
  }

  /**
   * appare una finestra di dialogo con il messaggio specificato riportando un
   * errore di <i>runtime</i>
   */
  public final void error(String msg,String title) {
    JOptionPane.showMessageDialog(this,new JLabel(msg),title,
      JOptionPane.ERROR_MESSAGE);
  }

  /**
   * viene riportato a schermo un errore con un certo messaggio
   */
  public final void reportError(Throwable ex,String msg) {
    String errMsg;
    // Only unchecked throwables are logged; checked ones are only shown. A non-null msg goes
    // before the exception message, separated by a newline.
    if ((ex instanceof RuntimeException) || (ex instanceof Error))
      SystemHelper.logException(ex);
    if (msg != null) errMsg = msg + "\n" + ex.getMessage();
    else errMsg = ex.getMessage();
    JOptionPane.showMessageDialog(this,new JLabel(errMsg),appName,JOptionPane.ERROR_MESSAGE);
  }
  public final void reportError(Throwable ex) {
    reportError(ex,null);
  }

  /**
   * Registered for focusOwner changes, so it runs each time focus moves to a new component.
   */
  static final class FocusSelector implements PropertyChangeListener {

    @Override
    public final void propertyChange(PropertyChangeEvent e) {
      JTextComponent currentFocus;
      // Selects all text only in an editable text component whose caret is at the end. With length
      // 5 and caret 5, everything is selected; with caret 2, nothing changes. Components that are
      // not text components are ignored.
      if (e.getNewValue() instanceof JTextComponent) {
        currentFocus = (JTextComponent)e.getNewValue();
        if (!currentFocus.isEditable() ||
            (currentFocus.getDocument().getLength() !=
             currentFocus.getCaretPosition()))
          return;
      }
      else return;
      currentFocus.selectAll();
    }
    
  }
  
}
