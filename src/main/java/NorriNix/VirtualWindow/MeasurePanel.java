/*
 * Shows one numeric measure as a text field under a label, with a check box that can lock the
 * field. The caller sets minValue, maxValue, unit, lockable and lockBoxEnabled. verify(false) then
 * loads the value into the field and sets up the label and the lock box from those fields.
 * verify(true) reads the field back and rejects any value outside the range.
 */
package NorriNix.VirtualWindow;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.dialogs.RangeException;
import com.mirivia.utils.Utils;

import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** Pannello per l'impostazione di una misura.
  */
public final class MeasurePanel extends FormPanel {
	private static ResourceBundle res = ResourceBundle.getBundle("NorriNix.VirtualWindow.Res");
	
	private final JLabel titleLabel=new JLabel();
	JCheckBox lockBox=new JCheckBox(res.getString("Blocca"));

	public MeasurePanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(titleLabel);
	
		createControls(getClass(),res);
		add(lockBox);
	
		// Ticking the box makes the field read-only only when lockable is set; otherwise the field
		// stays editable.
		lockBox.addActionListener(e -> {
			if (lockable) setControlEditable("m_measure",!lockBox.isSelected());
		});
	}

	/** Identifica la misura.
		*/
	@Data(control=DataPanel.Ctrl.TextField)
	double m_measure;
	double minValue, maxValue;
	boolean lockBoxEnabled, lockable;
	String unit;

	@Override
	public final void verify(boolean toContext) throws DataException {
		transferData(toContext, this);
		if (toContext) {
			// Both bounds are inclusive, so a value equal to minValue or maxValue passes; the
			// boolean marks a lower-bound failure (false) or an upper-bound failure (true).
			if (m_measure < minValue) throw new RangeException(false, unit, Utils.formatNumber(minValue));
			 if (m_measure > maxValue) throw new RangeException(true, unit, Utils.formatNumber(maxValue));
		} else {
			lockBox.setEnabled(lockBoxEnabled);
			// When lockable, the box takes the label from the Default key and its current state
			// decides editability; otherwise it keeps the Blocca label.
			if (lockable) {
				setControlEditable("m_measure",!lockBox.isSelected());
				lockBox.setText(res.getString("Default"));
			} else lockBox.setText(res.getString("Blocca"));
			this.titleLabel.setText(unit);
			((JTextField) getControl("m_measure")).selectAll();
		}
	}
}
