/*
 * Holds a rule for showing one field of a row of values: which item to use, optional truncation
 * from either end, and optional padding with a fill string. A click opens a form dialog that is
 * built once and reused. Through transferData, its annotated controls read and write this button's
 * m_ fields, and refreshText runs right after showDialog. load and save keep the rule in a
 * ParamMap section named FormattedExpr_ plus the button name. format applies the rule to a row
 * whose indexes match items.
 */
package com.mirivia.swingEx;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.dialogs.SingleDialog;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.utils.ParamMap;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;

public class FormattedExprButton extends JButton implements ActionListener {
	
	private SingleDialog dialog = null;
	private FormatDialog dialogPanel = null;
	
	final static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	
	final class FormatDialog extends FormPanel {
		
		FormatDialog() {
			super(new PanelLayout(2, true, true));
			// Controls are created for FormattedExprButton's annotated fields, with the shared
			// bundle passed for their texts.
			createControls(FormattedExprButton.class, res);
		}
		
		@Override
		public final String getTitle() {
			return title;
		}

		@Override
		public final void verify(boolean commit) throws DataException {
			// Values are copied between the form and this button's fields. On commit, padding
			// needs a non-empty fill string, because format's padding loop never shrinks its count
			// with an empty fill.
			transferData(commit,FormattedExprButton.this);
			if (commit) {
				if(m_filter2!=0){
					if(m_fill.length()==0)
						throw new DataException(res.getString("Inserisci"));
				}
				
			}
		}
	}
	private final String title;
	private final Frame owner;
	private Object[] items;
	private final String name;
	/**
	 * This is an index into items and into format's boundData. Index 0 is the "-----" placeholder
	 * and makes format return an empty string.
	 */
	@Data(format = "Campo", control = DataPanel.Ctrl.ComboBox)
	private int m_field;
	/**
	 * Truncation mode: 0 none, 1 keeps the first m_maxChar characters, 2 keeps the last m_maxChar.
	 */
	@Data(format = "Taglia", control = DataPanel.Ctrl.ComboBox, options = {"Nessuna","Asinistra","Adestra"})
	private int m_filter1;
	/**
	 * Padding mode: 0 none, 1 puts the fill before the value, 2 puts it after.
	 */
	@Data(format = "Riempi", control = DataPanel.Ctrl.ComboBox, options = {"Nessuna","Asinistra","Adestra"})
	private int m_filter2;
	/**
	 * The target length is shared by truncation and padding, so with both on the result is exactly
	 * this long.
	 */
	@Data(format = "Ncaratteri", control = DataPanel.Ctrl.TextField)
	private int m_maxChar;
	@Data(format = "Stringa", control = DataPanel.Ctrl.TextField)
	private String m_fill;
	
	public FormattedExprButton(Frame owner, String name, String title, Object[] items) {
		super(name);
		this.name = name;
		this.title = title;
		this.owner = owner;
		setItems(items);
		this.addActionListener(this);
	}

	public final void load(ParamMap source) {
		ParamMap section = source.getSection("FormattedExpr_" + name);
		// If the section is missing, the current settings are left unchanged.
		if (section != null) {
			m_maxChar = section.getInt("char", 0);
			m_filter1 = section.getInt("filter1", 0);
			m_filter2 = section.getInt("filter2", 0);
			m_field = section.getInt("field", 0);
			m_fill=section.getString("fill");
		}
	}

	
	private void refreshText(){
		
		String temp = "";
		// The length is shown in brackets only when truncation or padding is on, e.g. Name[10].
		if(m_filter1!=0|m_filter2!=0){
			temp = "["+ m_maxChar +"]";
		}
		// m_field must stay inside items; setItems does not reset it.
		setText(items[m_field].toString()+temp);
	}
	
	public final void save(ParamMap dest) {
		ParamMap section = new ParamMap();
		section.setInt("char", m_maxChar);
		section.setInt("filter1", m_filter1);
		section.setInt("filter2", m_filter2);
		section.setInt("field", m_field);
		section.put("fill", m_fill);
		dest.put("FormattedExpr_" + name, section);
	}

	public final void setItems(Object[] items) {
		// The copy always has at least one slot. Slot 0 is overwritten with the placeholder, so
		// the caller's first item is hidden and index 0 means no field.
		this.items = new Object[(items == null) ? 1 : items.length];
		if (items != null)
			System.arraycopy(items, 0, this.items, 0, items.length);
		this.items[0] = "-----";
		refreshText();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The dialog is created on the first click only. The combo model is rebuilt on every
		// click, so the latest setItems list is shown.
		if (dialog == null) {
			dialog = new SingleDialog<FormatDialog>(owner, title, 0);
			dialogPanel = new FormatDialog();
		}
		dialogPanel.setComboModel("m_field", new DefaultComboBoxModel(items));
		dialog.setPanel(dialogPanel);
		dialog.showDialog();
		refreshText();
	}

	public final String format(Object[] boundData) {
		
		if(m_field==0){
			return "";
		}
		
		String ret = boundData[m_field].toString();
		
		if(m_filter1!=0){
			if(ret.length()>m_maxChar){
				switch (m_filter1) {
				case 1:
					ret = ret.substring(0, m_maxChar);
					break;

				case 2:
					// For example, "abcdef" with m_maxChar 4 gives "abcd" in mode 1 and "cdef" in
					// mode 2. Truncation runs before padding.
					ret = ret.substring(ret.length()-m_maxChar, ret.length());
					break;
				}
			}
		}
		
		if(m_filter2!=0){
			if(ret.length()<m_maxChar)
			{
				// The fill is repeated whole while more than its length is needed, then cut to the
				// rest. With fill "xy", value "ab" and m_maxChar 7, five characters are needed:
				// "xy", "xy", then "x", which gives "xyxyxab" in mode 1.
				int nChars=m_maxChar-ret.length();
				StringBuilder buffer=new StringBuilder();
				while(nChars>m_fill.length())
				{
					buffer.append(m_fill);
					nChars=nChars-m_fill.length();
				}
				if(nChars>0)
					buffer.append(m_fill.substring(0,nChars));
				
				switch (m_filter2) {
				case 1:
					ret = buffer + ret;
					break;

				case 2:
					ret = ret + buffer;
					break;
				}
			}
		}
		return ret;
	}
}
