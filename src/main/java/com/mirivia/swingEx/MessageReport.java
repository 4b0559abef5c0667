package com.mirivia.swingEx;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Collects remarks on a job, then asks whether to go on with it.
 */
public final class MessageReport {
	private final String title;
	private final ArrayList<String> messages = new ArrayList<>();

	public MessageReport(String title) {
		this.title = title;
	}

	public final void add(String message) {
		messages.add(message);
	}

	/**
	 * Shows the remarks and asks to go on.
	 *
	 * @param ifEmpty the answer when there is no remark
	 * @return true when the user goes on
	 */
	public final boolean confirm(Component parent, boolean ifEmpty) {
		if (messages.isEmpty())
			return ifEmpty;
		JTextArea text = new JTextArea(String.join("\n", messages));
		text.setEditable(false);
		JScrollPane scroller = new JScrollPane(text);
		scroller.setPreferredSize(new Dimension(400, 200));
		return JOptionPane.showConfirmDialog(parent, scroller, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
	}
}
