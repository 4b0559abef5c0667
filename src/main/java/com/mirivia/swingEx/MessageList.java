package com.mirivia.swingEx;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedHashSet;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Collects messages (each once, in the order given) to show them together under a title.
 */
public final class MessageList {
	private final String title;
	private final LinkedHashSet<String> messages = new LinkedHashSet<>();

	public MessageList(String title) {
		this.title = title;
	}

	public final void add(String message) {
		messages.add(message);
	}

	/** Shows the collected messages, if any. */
	public final void display(Component parent) {
		if (messages.isEmpty())
			return;
		JTextArea text = new JTextArea(String.join("\n", messages));
		text.setEditable(false);
		JScrollPane scroller = new JScrollPane(text);
		scroller.setPreferredSize(new Dimension(400, 200));
		JOptionPane.showMessageDialog(parent, scroller, title, JOptionPane.WARNING_MESSAGE);
	}

	/** Shows the collected messages, if any, and forgets them. */
	public final void flush(Component parent) {
		display(parent);
		messages.clear();
	}
}
