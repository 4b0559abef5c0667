/*
 * Commits each panel through its base controller and, while the splash screen is shown, reports
 * "Loading" before and "Loaded" after each panel, with the panel as the message argument.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.dialogs.ControllerBase;
import com.mirivia.swingEx.dialogs.SimplePanel;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class DialogLoader<T extends SimplePanel> extends ControllerBase<T> {
	static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	public DialogLoader() {
	}

	@Override
	public final boolean canClose() {
		// Each panel that fails to commit asks for confirmation on its own, and the first refusal
		// blocks closing.
		for (SimplePanel p : tabPane.getAll())
			if (!p.tryCommit(true))
				if (!context.confirm(res.getString("Exit"), null))
					return false;
        return super.canClose();
	}
	
	@Override
	public final boolean commit(T panel, boolean readOnly) {
		// When the base commit refuses, this returns false and shows no splash messages.
		if(!super.commit(panel, readOnly))
			return false;
		if (context.getSplash().isVisible()) {
			MessageFormat mf = new MessageFormat(res.getString("Loading"));
			context.getSplash().setMessage(mf.format(new Object[] { panel }));
		}
		// The result of tryCommit is ignored, so commit returns true whenever the base commit
		// accepted.
		panel.tryCommit(false);
		if (context.getSplash().isVisible()) {
			MessageFormat mf = new MessageFormat(res.getString("Loaded"));
			context.getSplash().setMessage(mf.format(new Object[] { panel }));
		}
		return true;
	}
}
