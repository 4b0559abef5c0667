package com.mirivia.swingEx.dialogs;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A FormPanel editing one record in an OK/Cancel message box.
 */
public class ValidatedPanel<T> extends FormPanel {

	private static final long serialVersionUID = 1L;

	private T record;

	public ValidatedPanel(LayoutManager layout) {
		super(layout);
	}

	@Override
	public void verify(boolean commit) throws DataException {
		transferData(commit, record);
	}

	/** Gives the control of field name the focus whenever the panel is shown. */
	public final void focus(String name) {
		JComponent control = getControl(name);
		control.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				control.requestFocusInWindow();
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}
		});
	}

	/**
	 * Shows the record until it is accepted or the box cancelled.
	 *
	 * @param readOnly the controls are disabled and nothing is stored
	 * @return true when accepted
	 */
	public final boolean editRecord(String title, T record, boolean readOnly) {
		this.record = record;
		setEnabledRecursive(this, !readOnly);
		if (!tryCommit(false))
			return false;
		while (JOptionPane.showConfirmDialog(null, this, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			if (readOnly || tryCommit(true))
				return true;
		return false;
	}
}
