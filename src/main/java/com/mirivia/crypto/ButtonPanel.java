package com.mirivia.crypto;

import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * A row of buttons, set to the right.
 */
@SuppressWarnings("serial")
public class ButtonPanel extends JPanel {

	public ButtonPanel() {
		super(new FlowLayout(FlowLayout.RIGHT));
	}
}
