/*
 * Fills a toolbar from a nested array of items. rebuild() removes every child and refills the bar
 * from FormPanel.getDefaults(), registering each ConditionalAction it meets in the toolbar's
 * ActionRegistry.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.swingEx.dialogs.FormPanel;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

public final class DocToolBar extends JToolBar {

	private ActionRegistry registry = new ActionRegistry();

	/**
	 * Each non-null array, nested ones included, starts with a separator. Actions become buttons
	 * and null entries add separators. Anything else must be a Component; combo boxes are fixed at
	 * 100x28 and date pickers at 160x28.
	 */
	private void addItems(Object[] actions) {
		if (actions != null) {
			addSeparator();
			for (Object item : actions) {
				if (item instanceof Action) {
					add((Action) item);
					if (item instanceof ConditionalAction)
						registry.register((ConditionalAction) item);
				} else if (item instanceof Object[])
					addItems((Object[]) item);
				else if (item == null)
					addSeparator();
				else {
					Component cmp = (Component) item;
					add(cmp);
					if (cmp instanceof JComboBox) {
						cmp.setMinimumSize(new Dimension(100, 28));
						cmp.setMaximumSize(new Dimension(100, 28));
					} else if (cmp instanceof DatePicker) {
						cmp.setMinimumSize(new Dimension(160, 28));
						cmp.setMaximumSize(new Dimension(160, 28));
					}
				}
			}
		}
	}

	public final void rebuild(FormPanel ctrl) {
		Component child;
		while ((child = getComponentAtIndex(0)) != null)
			remove(child);
		addItems(FormPanel.getDefaults());
		repaint();
	}

}
