package com.mirivia.swingEx;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A text field that completes what is typed: after each typed character it asks findMatch for an
 * entry starting with the text before the caret and appends the rest of it, selected, so that
 * typing on replaces it.
 */
public abstract class SearchField extends JTextField {

	public SearchField() {
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (Character.isISOControl(e.getKeyChar()))
					return;
				// Runs after the typed character is in the document.
				SwingUtilities.invokeLater(() -> {
					String typed = getText().substring(0, getCaretPosition());
					StringBuilder label = new StringBuilder();
					if (!typed.isEmpty() && findMatch(typed, label) >= 0 && label.length() > typed.length()) {
						setText(typed + label.substring(typed.length()));
						select(typed.length(), getText().length());
					}
				});
			}
		});
	}

	/**
	 * @param text the text to look for
	 * @param label when not null, receives the whole text of the entry found
	 * @return the index of the first entry starting with text, -1 if none
	 */
	public abstract int findMatch(String text, StringBuilder label);
}
