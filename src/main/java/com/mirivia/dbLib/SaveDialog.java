/*
 * Validation runs verify(true). On DataException the user may choose to run tryCommit(false), but
 * validate2 still returns false.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.SimplePanel;
import com.mirivia.swingEx.table.TableData;

public abstract class SaveDialog<D extends TableData> extends SimplePanel {
	@Override
	public final boolean validate2() {
		try {
			verify(true);
			return true;
		} catch (DataException e) {
			if (AppFrame.getInstance().confirm(DialogLoader.res.getString("Err_saving"), AppFrame.getInstance().getAppName()))
				tryCommit(false);
			return false;
		}
	}
}
