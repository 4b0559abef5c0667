/*
 * Holds an action's behaviour and its enabling rule as two functions: actionPerformed hands each
 * event to the callback, and refresh re-tests the predicate against this action. Between refreshes
 * the enabled state does not follow the condition.
 */
package com.mirivia.swingEx.apps;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Action enabled only while its condition holds; the condition is checked again at each refresh()
 * (see ActionRegistry).
 */
public final class ConditionalAction extends AbstractAction {

	private final Consumer<ActionEvent> run;
	private final Predicate<ConditionalAction> condition;

	public ConditionalAction(String name, Consumer<ActionEvent> run, Predicate<ConditionalAction> condition) {
		this(name, null, null, run, condition);
	}

	public ConditionalAction(String name, Icon icon, String tip, Consumer<ActionEvent> run, Predicate<ConditionalAction> condition) {
		super(name, icon);
		this.run = run;
		this.condition = condition;
		if (tip != null)
			putValue(SHORT_DESCRIPTION, tip);
	}

	public final void refresh() {
		// The predicate receives the action itself, so it can read the action's own values such as
		// its name.
		setEnabled(condition.test(this));
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		run.accept(event);
	}
}
