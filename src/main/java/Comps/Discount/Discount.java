/*
 * Base for a price-variation entry: a name, a date and three variation values, which subclasses
 * write before their own fields. showDialog opens a tabbed dialog with an accessory page and a
 * section page, hands each its list and the archive, and adds load and save actions. Both actions
 * work on the current tab's rows through a file chooser rooted at the node given to setPath.
 */
package Comps.Discount;

import Comps.compsarchive.CompsArchive;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.FileChooser;
import com.mirivia.swingEx.dialogs.ActionDialog;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.TabbedDialog;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import java.awt.Frame;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class Discount implements TableData, Externalizable {
	public static final int fin = 8, accessory = 1, section = 2;
	static final long serialVersionUID = 1L;

	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	@Data(control = DataPanel.Ctrl.TextField, format = "Nome", required = true)
	String m_name;			// id dell'entità 

	/**
	 * Set to today by the constructor. readExternal replaces it with the stored date.
	 */
	LocalDate m_time; 	// data di inserimento (creazione/modifica)
	/**
	 * Three variation values, all zero on a new entry.
	 */
	@Data( control=DataPanel.Ctrl.TextField, format="Variazione")
	double[] m_vars = new double[3];

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_name);
		out.writeObject(m_time);
		out.writeObject(m_vars);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_name = (String)in.readObject();
		m_time = (LocalDate) in.readObject();
		m_vars = (double[]) in.readObject();
	}

	public Discount() {
		m_time = LocalDate.now();
	}

	public static void setPath(ConfigNode pp) {
		m_path = pp;
	}

	/**
	 * Both pages are created on the first showDialog and reused. Each call gives them new lists
	 * and a new archive.
	 */
	private static AccessoryDiscountPage m_pageA;
	private static DiscountDialog m_pageS;

	static ConfigNode m_path;

	/**
	 * Created by the first load or save from m_path's factory, then shared by both actions.
	 */
	private static FileChooser m_chooser = null;

	public static int showDialog(Frame f, CompsArchive archive,
			final int pages, List<DiscountSection> sectionDiscounts,
			List<DiscountAccessory> accessoryDiscounts) {

		if (m_pageA == null){
			m_pageA = new AccessoryDiscountPage();
			m_pageS = new DiscountDialog(false);
		}
		ActionDialog d = new TabbedDialog(f, res.getString("Variazioni"),	ActionDialog.FILES){

			@Override
			final public boolean canLoad() throws Exception {
				// setPath must be called before loading or saving.
				if ( m_path == null )
					throw new IllegalArgumentException("Call DiscountValue.init");
				DiscountPageBase p = (DiscountPageBase) getCurrent().get();
				TableModelSb tm;
				tm = p.getTableModel();
				// Loading replaces the existing rows, so a table that is not empty asks for
				// confirmation. Any answer but Yes cancels.
				if (tm.getRowCount() > 0
						&& JOptionPane.showConfirmDialog(null,	res.getString("Delete_prezzi"),
								null, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					return false;
		
				if (m_chooser == null)
					m_chooser = m_path.getFactory().createChooser();
				m_chooser.setFilter(p.getExtensionFilter(),	p.getExtensionFilter().ext );
				m_chooser.setRoot(m_path);
				m_chooser.setFolder(m_path);
				if (m_chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
					return false;
				final ConfigNode nf = m_chooser.getSelected();
				if (nf == null)
					return false;
		
				Object o = nf.read();
				// A stored list may be a Vector or an ArrayList; both become a List before
				// conversion.
				List<Discount> ll = o instanceof Vector ?
						new ArrayList<Discount>( (Vector<Discount>)o ) :
							(ArrayList<Discount>)o;
				// copyInto clears the rows, then fills them, turning legacy DiscountValue entries
				// into current subclasses.
				DiscountValue.copyInto(tm.getRows(), ll);
				tm.fireTableDataChanged();
		
				// Every path returns false. A successful load has already filled the table model
				// here.
				return false; 
		}
		
		@Override
		final public void save() throws Exception {
			if ( m_path == null )
				throw new IllegalArgumentException("Call DiscountValue.init");
			DiscountPageBase p = (DiscountPageBase) getCurrent().get();
			TableModelSb tm;
			tm = p.getTableModel();
			// If the table is empty, nothing is saved and no chooser opens.
			if (tm.getRowCount() == 0)
				return;
			
			if (m_chooser == null)
				m_chooser = m_path.getFactory().createChooser();
			m_chooser.setFilter(p.getExtensionFilter(),
					p.getExtensionFilter().ext );
			m_chooser.setRoot( m_path);
			m_chooser.setFolder( m_path);
			if (m_chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
				return;
			ConfigNode nf = m_chooser.getSelected();
			if ( nf == null )
				return;
			// A chosen name that lacks the tab's extension gets it added through withSuffix.
			if (!nf.description().endsWith( p.getExtensionFilter().ext ))
					nf = nf.withSuffix( p.getExtensionFilter().ext );
			// A target that cannot be written is skipped without any message.
			if (!nf.isWritable() )
				return;
			nf.save(tm.getRows());
		}
	};

	// The pages keep the caller's lists, so table commits made through page.discounts reach them.
	m_pageA.discounts = accessoryDiscounts;
	m_pageA.archive = archive;
	d.setPanel( m_pageA );

	m_pageS.discounts = sectionDiscounts;
	m_pageS.archive = archive;
	d.setPanel(m_pageS);

	return d.showDialog();
}

abstract public Object[] getValues();

}
