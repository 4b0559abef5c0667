package com.mirivia.swingEx.dialogs;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;
import java.util.Optional;

import javax.swing.JOptionPane;

/**
 * A dialog showing FormPanel pages as tabs: leaving a page commits it, entering one loads it.
 * The pages are dropped when the dialog closes.
 */
public class TabbedDialog<T extends FormPanel> extends ActionDialog<T> {

	private static final long serialVersionUID = 1L;

	private final TabbedDataPane<T> pages = new TabbedDataPane<>(this);

	public TabbedDialog(Window owner, String title, int flags) {
		super(owner, title, flags);
		getContentPane().add(pages, BorderLayout.CENTER);
	}

	@Override
	public final void setPanel(T page) {
		page.setDialog(this);
		pages.addTab(page.getTitle(), page);
	}

	/** Shows the dialog on page index. */
	public final int showAt(int index) {
		pages.setSelectedIndex(index);
		return showDialog();
	}

	@Override
	public int showDialog() {
		try {
			return super.showDialog();
		} finally {
			pages.removeAll();
		}
	}

	/**
	 * Loads the current page's data (load button).
	 *
	 * @return true when the page must show the loaded data
	 */
	public boolean canLoad() throws Exception {
		return false;
	}

	/** Saves the current page's data (save button), once committed. */
	public void save() throws Exception {
	}

	@Override
	protected boolean doAction(int button) {
		if (button != 6 && button != 7)
			return super.doAction(button);
		Optional<T> page = getCurrent();
		try {
			if (button == 6)
				return page.isPresent() && canLoad() && page.get().tryCommit(false);
			if (page.isPresent() && page.get().tryCommit(true)) {
				save();
				return true;
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	@Override
	public final List<T> getAll() {
		return pages.getAll();
	}

	@Override
	public final Optional<T> getCurrent() {
		return pages.getCurrent();
	}
}
