/*
 * Abstract application frame that boots the program and resolves its working folders. startup
 * configures file storage and restores or asks for a root folder remembered in user preferences.
 * It then runs the parent startup, builds ciphers from the hardware card, renders a stamp image
 * and optionally logs in a role, then calls the subclass hooks loadDatabase and initialize before
 * showing the maximised window. Document and image folders can be redirected through setters
 * backed by preferences, and getFolder resolves names against those overrides or the root storage.
 * Any failure during startup is reported and the process exits.
 */
package Comps;

import BestFit.FitOptions;

import Comps.Discount.Discount;
import Comps.Scheme.SchemeArchive;
import Comps.compsarchive.ArchiveIcons;
import Comps.compsarchive.CompsArchive;

import com.mirivia.crypto.CipherProvider;
import com.mirivia.crypto.HwCard;
import com.mirivia.dxf.DxfLoader;
import com.mirivia.printing.Arrange;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.ItemFilter;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.RoleLogin;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public abstract class WinAidApp extends AppFrame
{
	/**
	 * toString looks up the localized label using the constant's name as the bundle key.
	 */
	public enum Role
	{
		Guest,
		User,
		Admin;
		
		@Override 
		public final String toString()
		{
			return res.getString(name());
		}
	}
		
	private final RoleLogin<Role> roleSelector = new RoleLogin<>(this);
	public static final String solutionNames[] =
	{
		"SoluzioniC",
		"SoluzioniP",
		"SoluzioniA"
	};
	static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
	/**
	 * Hides names ending in ".lck" and names ending in "~" plus optional digits: "a.xml~" and
	 * "a.xml~3" are hidden, while "a~b" is not, because matches needs the whole name to fit.
	 */
	private static ItemFilter fileFilter = new ItemFilter(file -> !(file.getName().endsWith(".lck") || file.getName().matches(".*~\\d*")));
	private static final int printCodes[] = {7,15,26,33,34,43,51,62,72,77,79,88,94,97,102,107,112,117,122,131,0};
	
	public static ImageIcon preferencesIcon = new ImageIcon(WinAidApp.class.getResource("/Comps/img/Preferenze24.gif"));
	public static ImageIcon printDocsIcon = new ImageIcon(WinAidApp.class.getResource("/Comps/img/DocumentiStampa24.gif"));
	public static ImageIcon workbenchIcon = new ImageIcon(WinAidApp.class.getResource("/Comps/img/Wb2.png"));
	public static ImageIcon solutionIcon = new ImageIcon(WinAidApp.class.getResource("/Comps/img/solution.gif"));
	public BufferedImage stampImage;
	public CompsArchive archive = null;
	public SchemeArchive scheme = null;
	/**
	 * Built without a card key; activeCipher uses the card buffer when it can and falls back to
	 * this, and encrypted archives are opened with activeCipher.
	 */
	private CipherProvider defaultCipher = null;
	private CipherProvider activeCipher = null;
	/**
	 * Null means no override, so getFolder uses the root storage's own child folder instead.
	 */
	private ConfigNode m_docPath;
	private ConfigNode m_imgPath;
	public Role	role;
	public StorageFactory storage;
	private StorageFactory archiveStorage;
	
	public WinAidApp(String caption)
	{
		super(caption,"%HOME/WB");
	}
	
/*******************************************************************************************************************
* Metodi specializzati
*******************************************************************************************************************/
	protected abstract void loadDatabase() throws Exception;
	protected abstract void initialize() throws Exception;

/*******************************************************************************************************************
* Metodi pubblici per l'applicazione
*******************************************************************************************************************/
	
	protected final boolean openArchive(String name,boolean encrypted,boolean idx,boolean bc) throws StorageException
	{
		// A fresh storage is created on each call, and the cipher is applied only when encrypted
		// is true.
		archiveStorage = StorageFactory.create(encrypted ? activeCipher : null, true, 8, null);
		ConfigNode node = archiveStorage.getNode(CompsArchive.dbFilePath(name));
		// Made read-only before opening, so the archive cannot write through this node.
		node.setWritable(false);
		this.archive = (CompsArchive) CompsArchive.open(node);
      // The demo database replaces the real one only when the real archive opened, its Sections
      // index is non-empty and the card is not in the isOk state; the demo path is built directly
      // from name rather than through dbFilePath.
      if (archive != null && !archive.isIndexEmpty(CompsArchive.Idxs.Sections) && isDemo())
      {
      	ConfigNode demo = archiveStorage.getNode(name+"/Db.demo");
      	demo.setWritable(false);
      	archive = (CompsArchive) CompsArchive.open(demo);
      }
		// False whenever open returned null, including when the demo database failed to open.
		return archive != null;
	}
	
	/**
	 * If the rules cannot be loaded while a root is set, the root is cleared, the user must pick a
	 * new one (saved to preferences), and the process exits so the next launch uses it.
	 */
	private void loadScheme()
	{
		try
		{
			scheme = SchemeArchive.load(getFolder("cfg").getChild("rules"));
		}
		catch (Exception e)
		{
			SystemHelper.logException(e);
			if (getExtraStorage() != null)
			{
				setExtraStorage(null);
				ensureRootPath();
				System.exit(0);
			}
		}				
	}
	
	private void ensureRootPath()
	{
		// Repeats until a folder is selected; closing the dialog without a choice just shows it
		// again.
		while (getExtraStorage() == null)
		{
			com.mirivia.swingEx.PathChooser c = new com.mirivia.swingEx.PathChooser();
			c.setStorage(storage, JFileChooser.DIRECTORIES_ONLY, JFileChooser.OPEN_DIALOG);
			JOptionPane.showMessageDialog(null, c, res.getString("Path_insert"), JOptionPane.PLAIN_MESSAGE);
			setExtraStorage(c.getSelection());
		}
		// Stores the description so that startup can rebuild the node through storage.getNode on
		// the next launch.
		java.util.prefs.Preferences.userRoot().put("WinAid", getExtraStorage().description());
	}

	@Override public void setTitle(String caption)
	{
		// Appends heap use as a ratio, e.g. 256 MB in use out of a 1024 MB maximum gives 0.25,
		// formatted by formatPercent.
		super.setTitle(caption+" (M:"+Utils.formatPercent(1.0D*Runtime.getRuntime().totalMemory()/Runtime.getRuntime().maxMemory())+")");
	}
	
	/**
	 * The order matters: the root must exist before the parent startup reads cfg/WinAid.xml, the
	 * card is queried for the cipher only after that, and the folders are set before loadDatabase
	 * runs.
	 */
	public final void startup(boolean mercatoLibero,ResourceBundle documentBundle)
	{
		try
		{
			// The factory type must be configured before create is called.
			StorageFactory.configure(StorageFactory.FactoryType.file,"",null);
			storage = StorageFactory.create(null, false, 4, fileFilter);
			String rootPath;
			if ((rootPath = java.util.prefs.Preferences.userRoot().get("WinAid", null)) != null)
				setExtraStorage(storage.getNode(rootPath));
			else
				ensureRootPath();
					
			setLaunchInfo(WinAidApp.class.getResource("/Comps/img/Wb2.gif"), documentBundle, null, false);
			if (documentBundle != null)
				setUpgradePath("WB");
			startup(getExtraStorage().getChild("cfg").getChild("WinAid.xml"),HwCard.Product.NorriNix,printCodes);
			StorageFactory.setVersion(44);

			//	Gestione del database scambio informazioni
			try
			{
				// A failure here is only logged and leaves defaultCipher null.
				defaultCipher = new DesCipher(null);
			}
			catch (Throwable t)
			{
				SystemHelper.logException(t);
			}
			if (getCard().isPresent())
			{
				try
				{
					activeCipher = new DesCipher(getCard().getBuf());
				}
				catch (Throwable t)
				{
					SystemHelper.logException(t);
				}
			}
			if (activeCipher == null)
				activeCipher = defaultCipher;
			
			getSplash().setMessage(res.getString("AuthChecked"));

			String path;
			// The stored descriptions are turned back into nodes through the same file storage.
			if ((path = java.util.prefs.Preferences.userRoot().get("WinAidD", null)) != null)
				m_docPath = storage.getNode(path);
			if ((path = java.util.prefs.Preferences.userRoot().get("WinAidI", null)) != null)
				m_imgPath = storage.getNode(path);

			//	Immagine del marchio CE per la stampa
			ImageIcon icon = new ImageIcon(WinAidApp.class.getResource("/Comps/img/CE Stampa.gif"));
			// The border is a zero Dimension, so the image is exactly icon-sized: a 40x30 icon
			// gives a 40x30 image drawn at offset (0,0).
			Dimension border = new Dimension();
			BufferedImage image = null;
			// When the icon has zero width or height, stampImage stays null.
			if (icon != null && icon.getIconHeight() > 0 && icon.getIconWidth() > 0)
			{
				Graphics2D g = FitOptions.prepareGraphics(image = new BufferedImage(icon.getIconWidth()+2*border.width,
					icon.getIconHeight()+2*border.height, BufferedImage.TYPE_INT_RGB));
				new Point2D.Double(border.width, border.height);
				AffineTransform at = AffineTransform.getTranslateInstance(border.width, border.height);
				g.drawImage(icon.getImage(), at, this);
			}
			stampImage = image;
			
			// Guest is kept when no document bundle is given, so no login is shown.
			role = Role.Guest;
			if (documentBundle != null)	// Applicazione con pin
			{
				// The verifier compares the entered text with the SHA-1 hash that setPassword
				// stored under PasswordU or PasswordA.
				role = roleSelector.login(
					Role.values(),
					null,
					(r) -> r != Role.Guest,
					(r, s) ->
					{
						switch (r)
						{
							case User:
								return Utils.verifySha1(s,getConfig(true).getBytes("PasswordU"));
							case Admin:
								return Utils.verifySha1(s,getConfig(true).getBytes("PasswordA"));
							default:
								throw new UnsupportedOperationException("Not supported yet.");
						}
					});
			}			
			getSplash().setMessage(res.getString("LoadDb"));
			ConfigNode conf = getFolder("cfg");
			DxfLoader.configFolder = conf;
			ArchiveIcons.register(this,getFolder("Img"));
			// A database load failure is only logged and startup continues, whereas an exception
			// from initialize aborts the whole startup.
			try
			{
				loadDatabase();
			}
			catch (Throwable t)
			{
				SystemHelper.logException(t);
			}
			loadScheme();
			getSplash().setMessage(res.getString("EndLoadDb"));
			if (documentBundle != null)	//Diversifica i codici dei prezzi per le parti speciali
			{
				Discount.setPath(conf);
				getCard().getState();
			}
			getSplash().setMessage(res.getString("Initializing"));
			initialize();
			setExtendedState(JFrame.MAXIMIZED_BOTH);
			pack();
			setVisible(true);
			if (getSplash() != null)
				getSplash().close();
	    }
	    catch (Throwable t)
		{
	    	// Any error during startup is shown, logged under the app name and ends the process.
	    	reportError(t);
	    	SystemHelper.logInfo(getAppName(),"init", t);
			System.exit(0);
	    }
	}

	/**
	 * Sorts children by the natural String order of their descriptions, which is case-sensitive,
	 * so "B" comes before "a".
	 */
	public static List<ConfigNode> listSorted(ConfigNode parent)
	{
		return parent.listChildren(true).stream().sorted((n1,n2) -> n1.description().compareTo(n2.description())).collect(Collectors.toList());
	}

	public final boolean hasFeature(short fid)
	{
		return getCard().hasFeature(fid);
	}

	/**
	 * Every card state other than isOk counts as demo.
	 */
	public final boolean isDemo()
	{
		return getCard().getState() != HwCard.State.isOk;
	}
	
	protected final ConfigNode getDocPath()
	{
		return m_docPath;
	}
	
	/**
	 * A null path, or the root itself, clears the override and its preference. The method returns
	 * whether the effective override changed.
	 */
	protected final boolean setDocPath(ConfigNode path)
	{
		ConfigNode old = m_docPath;
		if (path == null || path.equals(getExtraStorage()))
		{
			m_docPath = null;
			java.util.prefs.Preferences.userRoot().remove("WinAidD");
		}
		else
		{
			m_docPath = path;
			java.util.prefs.Preferences.userRoot().put("WinAidD",path.description());
		}
		// Old null and new X gives true; old X and new X gives false; old X then cleared gives
		// true.
		return old == null ? m_docPath != null : m_docPath == null || !old.equals(m_docPath);
	}

	protected final ConfigNode getImgPath()
	{
		return m_imgPath;
	}
	
	/**
	 * Follows the same clearing rule as setDocPath, then re-registers the archive icons from the
	 * Img folder as now resolved.
	 */
	protected final void setImgPath(ConfigNode path)
	{
		if (path == null || path.equals(getExtraStorage()))
		{
			m_imgPath = null;
			java.util.prefs.Preferences.userRoot().remove("WinAidI");
		}
		else
		{
			m_imgPath = path;
			java.util.prefs.Preferences.userRoot().put("WinAidI",path.description());
		}
		ArchiveIcons.register(this,getFolder("Img"));		
	}
	
	/**
	 * A null name gives the root. "Tipologia" and "Commessa" go under the document path when one
	 * is set, and "Img" returns the image path itself rather than a child. Every other name is a
	 * child of the root, e.g. with doc path D, "Commessa" gives D/Commessa and "cfg" gives
	 * root/cfg.
	 */
	public final ConfigNode getFolder(String name)
	{
		return name == null ? getExtraStorage() : m_docPath != null && (name.equals("Tipologia") || name.equals("Commessa")) ? m_docPath.getChild(name) :
			m_imgPath != null && name.equals("Img") ? m_imgPath : getExtraStorage().getChild(name);
	}

	/**
	 * Closing is always allowed; a failed Arrange.save is only logged.
	 */
	@Override
	public boolean canClose()
	{
		try
		{
			Arrange.save();
		}
		catch (Exception e)
		{
			SystemHelper.logException(e);
		}
		return true;
	}

	/**
	 * Imposta la password di accesso utente o amministratore
	 */
	public final void setPassword(String pwd,boolean admin)
	{
		// Only the SHA-1 hash is stored, under the key the login verifier reads.
		getConfig(true).put(admin ? "PasswordA" : "PasswordU",Utils.sha1(pwd));
	}
}
