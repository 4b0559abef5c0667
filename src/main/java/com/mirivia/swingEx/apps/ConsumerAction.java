/*
 * Adapts a Consumer into a Swing action with an icon, an empty name and a tooltip, so a button
 * built from it shows only the icon.
 */
package com.mirivia.swingEx.apps;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public final class ConsumerAction extends AbstractAction {

	private final Consumer<ActionEvent> run;

	public ConsumerAction(Icon icon, String tip, Consumer<ActionEvent> run) {
		super("", icon);
		this.run = run;
		putValue(SHORT_DESCRIPTION, tip);
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		run.accept(event);
	}

}
