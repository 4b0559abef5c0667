package com.mirivia.swingEx.dialogs;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JTabbedPane;

/**
 * Tabs of pages: a page must commit (tryCommit(true)) before another is selected, and the
 * DataAccessor is told of the page left and of the page entered (null where there is none).
 */
public class TabbedDataPane<T extends Component & Commitable> extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	/** while set, selecting a tab skips the commits */
	public boolean ignoreSelection;

	private final DataAccessor<T> data;

	public TabbedDataPane(DataAccessor<T> data) {
		this.data = data;
	}

	@Override
	public void setSelectedIndex(int index) {
		if (ignoreSelection || index == getSelectedIndex()) {
			super.setSelectedIndex(index);
			return;
		}
		Optional<T> left = getCurrent();
		if (left.isPresent() && !left.get().tryCommit(true))
			return;
		data.commit(left.orElse(null), true);
		super.setSelectedIndex(index);
		getCurrent().ifPresent(page -> data.commit(page, false));
	}

	/** Removes a page, left first when it is the current one; the page then selected (or none) is entered. */
	public final void removePanel(T page) {
		boolean current = getCurrent().orElse(null) == page;
		if (current)
			data.commit(page, true);
		remove(page);
		if (current)
			data.commit(getCurrent().orElse(null), false);
	}

	@SuppressWarnings("unchecked")
	public final List<T> getAll() {
		List<T> all = new ArrayList<>();
		for (int i = 0; i < getTabCount(); i++)
			all.add((T) getComponentAt(i));
		return all;
	}

	@SuppressWarnings("unchecked")
	public final Optional<T> getCurrent() {
		return Optional.ofNullable((T) getSelectedComponent());
	}
}
