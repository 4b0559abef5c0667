package com.mirivia.swingEx.dialogs;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A dialog showing one FormPanel; without a title of its own it takes the panel's.
 */
public class SingleDialog<T extends FormPanel> extends ActionDialog<T> {

	private static final long serialVersionUID = 1L;

	private final String title;
	private T panel;

	public SingleDialog(Window owner, String title) {
		this(owner, title, 0);
	}

	public SingleDialog(Window owner, String title, int flags) {
		super(owner, title, flags);
		this.title = title;
	}

	@Override
	public final void setPanel(T panel) {
		if (this.panel != null)
			getContentPane().remove(this.panel);
		this.panel = panel;
		panel.setDialog(this);
		getContentPane().add(panel, BorderLayout.CENTER);
		if (title == null)
			setTitle(panel.getTitle());
	}

	/** Loads the panel from its data, then shows it. */
	@Override
	public int showDialog() {
		return commit(panel, false) ? super.showDialog() : 0;
	}

	@Override
	public final List<T> getAll() {
		return panel == null ? Collections.emptyList() : Collections.singletonList(panel);
	}

	@Override
	public final Optional<T> getCurrent() {
		return Optional.ofNullable(panel);
	}
}
