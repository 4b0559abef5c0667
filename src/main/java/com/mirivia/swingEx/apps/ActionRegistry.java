package com.mirivia.swingEx.apps;

import java.util.ArrayList;

/**
 * The conditional actions of a view, enabled or disabled together when the view's state changes.
 */
public final class ActionRegistry {

	private final ArrayList<ConditionalAction> actions = new ArrayList<>();

	public final void register(ConditionalAction action) {
		actions.add(action);
	}

	public final void refresh() {
		actions.forEach(ConditionalAction::refresh);
	}
}
