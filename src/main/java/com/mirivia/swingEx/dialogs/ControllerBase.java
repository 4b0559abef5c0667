package com.mirivia.swingEx.dialogs;

import java.util.List;
import java.util.Optional;

import com.mirivia.swingEx.apps.AppFrame;

/** Base of the controllers that keep a set of panels in a TabbedDataPane of the application frame. */
public abstract class ControllerBase<T extends SimplePanel> implements DataAccessor<T> {

	protected final TabbedDataPane<T> tabPane = new TabbedDataPane<>(this);
	protected final AppFrame context = AppFrame.getInstance();

	public boolean canClose() {
		return getAll().stream().allMatch(SimplePanel::validate2);
	}

	@Override
	public boolean commit(T panel, boolean leaving) {
		return true;
	}

	@Override
	public final List<T> getAll() {
		return tabPane.getAll();
	}

	@Override
	public final Optional<T> getCurrent() {
		return tabPane.getCurrent();
	}
}
