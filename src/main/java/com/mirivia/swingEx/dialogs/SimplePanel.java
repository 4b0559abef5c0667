package com.mirivia.swingEx.dialogs;

import java.awt.LayoutManager;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A panel that checks and commits its data in verify; tryCommit shows why it was refused.
 */
public class SimplePanel extends JPanel implements Commitable {

	private static final long serialVersionUID = 1L;

	public SimplePanel() {
	}

	public SimplePanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * @param commit true stores the controls into the data, false shows the data in the controls
	 */
	public void verify(boolean commit) throws DataException {
	}

	@Override
	public boolean tryCommit(boolean commit) {
		try {
			verify(commit);
			return true;
		} catch (DataException e) {
			if (e.getMessage() != null)
				JOptionPane.showMessageDialog(this, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * @return whether the data may be saved
	 */
	public boolean validate2() {
		return tryCommit(true);
	}
}
