/*
 * Edits the barcode preferences: the barcode kind, its width and height, and five expression
 * buttons that each format one part of a text. The @Data fields are bound to controls generated by
 * createControls, and verify moves values between controls and fields through transferData. load
 * and save keep the kind, width and height under BarCode, BarCodeW and BarCodeH in
 * getConfig(false), and each button loads and saves its own settings there too. Callers give the
 * buttons their choices with setFieldValues and then join the buttons' output for one record with
 * buildText.
 */
package NorriNix.Preferences;

import static NorriNix.NorriNix.bundle;

import NorriNix.NorriNix;

import com.mirivia.barcode.AbstractBarcode;
import com.mirivia.swingEx.FormattedExprButton;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.layout.PanelLayout;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public final class BarcodePage extends PreferencesPage
{
	/**
	 * Index into the barcode combo; load passes it to setSelectedIndex, so it must be a valid
	 * index, and it falls back to 0 when BarCode is missing.
	 */
	@Data(control=Ctrl.ComboBox,		format="Barcode") 		int m_bc;
	/**
	 * The min and max attributes bound the accepted width to 1 through 2.5, and the height below
	 * to 10 through 20.
	 */
	@Data(control=Ctrl.TextField,	format="BCWidth",min="1",max="2.5")	public double m_width;
	@Data(control=Ctrl.TextField,	format="BCHeight",min="10",max="20")	public double m_height;
	
	/**
	 * Fixed at five buttons, named Campo1 through Campo5; buildText joins their output in that
	 * order.
	 */
	private final FormattedExprButton fieldPanels[] = new FormattedExprButton[5];
	
	public BarcodePage()
	{
		super(new PanelLayout(2, true));
		setTitle(bundle.getString("Barcode"));
		add(new JLabel());
		add(new JLabel());
		// Must run before getControl("m_bc") below, because the controls are built here from the
		// @Data fields.
		createControls(this.getClass(), bundle);
		
		FormattedExprButton[] fep = fieldPanels;
		for( int i = 0; i < 5; i++ )
		{
			fep[i] = new FormattedExprButton(NorriNix.getInstance(),
					"Campo"+(i+1), bundle.getString("Campo"+(i+1)), null);
			add(fep[i]);
		}

		// m_bc is still its default 0 at this point; load later selects the stored index.
		AbstractBarcode.bindComboBox((JComboBox)getControl("m_bc"), m_bc);
	}
	
	@Override
	public final boolean load()
	{
		for( FormattedExprButton feb : fieldPanels )
			feb.load(NorriNix.getInstance().getConfig(false));

		m_bc		= NorriNix.getInstance().getConfig(false).getInt("BarCode",0);
		m_width		= NorriNix.getInstance().getConfig(false).getDouble("BarCodeW");
		m_height	= NorriNix.getInstance().getConfig(false).getDouble("BarCodeH");
		// the stored kind of barcode is the one the labels draw
		((JComboBox) getControl("m_bc")).setSelectedIndex(m_bc);
		
		// Always succeeds.
		return true;
	}
	
	@Override
	public final void save()
	{
		NorriNix.getInstance().getConfig(false).setInt("BarCode", m_bc );
		NorriNix.getInstance().getConfig(false).setDouble("BarCodeW", m_width );
		NorriNix.getInstance().getConfig(false).setDouble("BarCodeH", m_height );
		
		for( FormattedExprButton feb : fieldPanels )
			feb.save(NorriNix.getInstance().getConfig(false));
	}
	
	public final void setFieldValues(String[] values)
	{
		for( FormattedExprButton feb : fieldPanels )
			feb.setItems(values);
	}
	
	/**
	 * Each button formats the same values and the pieces are joined with no separator, so outputs
	 * "A", "12" and "" give "A12".
	 */
	public final String buildText(Object[] values)
	{
		return Arrays.stream(fieldPanels).map(
				feb -> feb.format(values)).collect(Collectors.joining());
	}

	@Override
	public final void verify(boolean apply) throws DataException {
		transferData(apply, this, new String[0]);
	}
}
