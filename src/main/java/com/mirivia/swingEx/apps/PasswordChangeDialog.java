/*
 * Asks for the old password and a new one typed twice, each field bound through @Data and marked
 * required.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidatedPanel;
import com.mirivia.swingEx.layout.PanelLayout;

import java.util.ResourceBundle;

public class PasswordChangeDialog extends ValidatedPanel<PasswordChangeDialog> {	
	
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	
	@Data(control=DataPanel.Ctrl.Password, format="oldPasswd", required=true)
	private String oldPasswd;
	@Data(control=DataPanel.Ctrl.Password, format="Passwd", required=true)
	private String passwd;
	@Data(control=DataPanel.Ctrl.Password, format="Passwd2", required=true)
	private String passwd2;
	
	/**
	 * The constructor is private, so the dialog is reached only through changePassword().
	 */
	private PasswordChangeDialog() {
		super(new PanelLayout());
		createControls(PasswordChangeDialog.class, res);
	}
	
	@Override
	public String toString() {
		return res.getString("Passwd");
	}
	
	public static String changePassword() {
		PasswordChangeDialog ctrl = new PasswordChangeDialog();
		ctrl.focus("oldPasswd");
		// The dialog reopens until both new entries match, then returns the new password; a false
		// from editRecord returns null. For example, "abc" and "abd" show InvalidPasswd and ask
		// again.
		while (ctrl.editRecord(ctrl.toString(), ctrl, false)) {
			if (ctrl.passwd.equals(ctrl.passwd2))
				return ctrl.passwd;
			else
				AppFrame.getInstance().showMessage(res.getString("InvalidPasswd"));
		}
		return null;
		
	}
}
