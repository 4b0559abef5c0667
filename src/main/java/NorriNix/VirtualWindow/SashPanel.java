/*
 * Lets the user choose wing count, opening type, handle side, cut angle, drip, guide and closing
 * rod for a sliding sash. The wing-count and opening-type combos use item classes that decide
 * whether they are enabled from wingMask and from the sash's resolveType; opening types are drawn
 * as icons from a static table. verify(false) loads the fields, enables controls from enabledFlag
 * and the sash class, and sets initialized. After that, any change of wing count or opening type
 * commits the form and recomputes whether the handle combo is enabled.
 */
package NorriNix.VirtualWindow;

import Comps.Scheme.Rules;
import Comps.compsarchive.KeyM;

import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemDecoration;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.Toggleable;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.utils.Utils;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;

/** Pannello per la scelta del tipo di anta.
	*/
public class SashPanel extends FormPanel {
	private static ResourceBundle res = ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");

	public SashPanel() {
		super(new PanelLayout());
		// Changes are ignored until the first verify(false) has set initialized, so nothing is
		// committed before the controls have been loaded.
		Consumer consumer= o-> {
				if (initialized) {
					tryCommit(true);
					updateHandleEnabled();
				}
			};
		createControls(getClass(),res);
		// Offers one to four wings; item n is enabled only when bit n-1 of wingMask is set. For
		// example, wingMask 0b0101 enables one and three wings.
		setComboModel("m_totWings",new ItemListModel(IntStream.rangeClosed(1,4).mapToObj(i->new WingCountItem((byte)i))));
		addChangeListener("m_totWings",consumer);
		// Offers three opening types, indices 0 to 2, whose enabled state and icon depend on the
		// current sash and m_totWings.
		setComboModel("m_openType",new ItemListModel(IntStream.range(0,3).mapToObj(i->new OpenTypeItem(i))));
		addChangeListener("m_openType",consumer);
		this.setComboModel("m_angleType",new ItemListModel(KeyM.angleItems(true)));
	}
	
	/** Seleziona il numero di ante.
		*/
	@Data(control=DataPanel.Ctrl.ComboBoxEx, format="Ante")
	public byte m_totWings;
	/** Se 0, l'anta è incernierata a sinistra; se 1, a destra. Se l'anta non prevede questa selezione,
		  il controllo è disabilitato.
		*/
	@Data(control=DataPanel.Ctrl.ComboBox, options={"Left", "Right"}, format="Apertura")
	byte m_handle;
	/** Tipo di apertura.
		*/
	@Data(control=DataPanel.Ctrl.ComboBoxEx, format="Tipo_di_apertura")
	byte m_openType;
	/** Tipo di angolo di taglio.
		*/
	@Data(control=DataPanel.Ctrl.ComboBoxEx, format="Angoli_di_taglio")
	KeyM.Angle m_angleType;
	/** Gocciolatoio.
		*/
	@Data(control=DataPanel.Ctrl.ComboBox, format="Gocciolatoio", editable=true)
	VWSash.Drip m_drip;
	/** Guida superiore oppure superiore e inferiore.
		*/
	@Data(control=DataPanel.Ctrl.ComboBox, format="Guida", options={"Superiore", "Superiore_e_inferiore"})
	boolean m_guida;
	/** Asta di chiusura.
		*/
	@Data(control=DataPanel.Ctrl.CheckBox, format="Asta_di_chiusura")
	boolean m_bCR;
	
	/**
	 * Bit mask of allowed wing counts: bit 0 for one wing up to bit 3 for four.
	 */
	byte wingMask;
	VWSliding sash;
	boolean enabledFlag;

	@Override
	public final void verify(boolean toContext) throws DataException {
		transferData(toContext, this);
		if (!toContext) {
			setControlEnabled("m_totWings",enabledFlag);
			setControlEnabled("m_guida", sash instanceof SashSlideWG);
			updateHandleEnabled();
			setControlEnabled("m_openType",enabledFlag);
			// Set here after the first load, which turns on the change listeners registered in the
			// constructor.
			initialized=true;
		}
	}

	public boolean initialized;

	/**
	 * Enables the handle combo from the wing count, the sash class and the index of the selected
	 * opening type.
	 */
	private void updateHandleEnabled() {
		JComboBox c=(JComboBox) getControl("m_openType");
		c.getModel().setSelectedItem(c.getSelectedItem());
		
		int ct=c.getSelectedIndex();
		boolean b=false;
		// One or three wings always allow a handle choice. With two wings, a SashLift allows it
		// unless the type is 1; other sashes allow it only for type 0, and a SashUpAndDown always
		// allows it. With four wings, a SashLift allows it only for type 2; other sashes allow it
		// unless the type is 1. Any other count leaves it disabled. Example: two wings, type 1,
		// SashLift gives disabled.
		switch(m_totWings) {
			case 1:
				b=true;
				break;
			case 2:
				if (sash instanceof SashLift) b= ct!=1;
				else b= (ct==0 || sash instanceof SashUpAndDown) ? true : false;
				break;
			case 3:
				b=true;
				break;
			case 4:
				if (sash instanceof SashLift) b=(ct==2);
				else b= ct!=1;
				break;
		}
		setControlEnabled("m_handle", b);
	}

	final class WingCountItem extends ComboItem<Byte> implements Toggleable {
		public WingCountItem(byte value) {
			super(Byte.valueOf(value),Integer.toString(value));
			wingCount = value;
		}

		@Override
		public final boolean isEnabled() {return Utils.testBit(owner.wingMask,wingCount-1);}

		private byte wingCount;
		private SashPanel owner=SashPanel.this;
	}

	/**
	 * An opening-type item is enabled when sash.resolveType finds a rule type for its index and
	 * the current wing count. It then shows an empty label beside its icon; otherwise it shows
	 * "----".
	 */
	final class OpenTypeItem implements ItemDecoration, Toggleable {
		public OpenTypeItem(int index) {
			idx=index;
		}

		@Override
		public final Icon getIcon() {
			// For SashUpAndDown, the last three table slots are used directly: idx 0, 1 and 2 map
			// to 12, 13 and 14 of the 15 entries, and slot 13 is null, so idx 1 has no icon.
			if (owner.sash instanceof SashUpAndDown)
				return icons[icons.length-3+idx];
			
			Rules.Type code= owner.sash.resolveType((byte) idx, owner.m_totWings);
			// Otherwise the table is indexed by the rule type's offset from scor1_1, so its order
			// follows Rules.Type from scor1_1 onward; a null type yields no icon.
			if (code!=null) return icons[code.ordinal()-Rules.Type.scor1_1.ordinal()];
			else return null;
		}
		@Override
		public final String toString() {
			if (isEnabled()) return "";
			else return "----";
		}
		@Override
		public final boolean isEnabled() { 
			if (owner.sash.resolveType((byte) idx, owner.m_totWings)!=null)
				return true;
			else return false;
		}
		
		private int idx;
		private SashPanel owner=SashPanel.this;
	}

	/**
	 * File names are resolved under /NorriNix/img/; a null slot means that position has no icon.
	 */
	private static final String iconFiles[]={
		"S1-T0.GIF"
		,"S2-T1.GIF"
		,"S2-T0.GIF"
		,"S2-T2.GIF"
		,null
		,"S3-T0.GIF"
		,"S3-T1.GIF"
		,"S3-T2.GIF"
		,"S4-T0.GIF"
		,"S4-T1.GIF"
		,"S4-T2.GIF"
		,"S4-T3.GIF"
		,"SAL-T0.GIF"
		,null
		,"SAL-T1.GIF"
	};
	private static final Icon[] icons=new ImageIcon[iconFiles.length];
	static {
		// Built once when the class loads; null names become null entries, which getIcon returns
		// as no icon.
		Arrays.setAll(icons,i->{
			if (iconFiles[i]==null) return null;
			else return new ImageIcon(SashPanel.class.getResource("/NorriNix/img/"+iconFiles[i]));
		});
	}
}
