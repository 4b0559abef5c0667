/*
 * Lays out a small editor: bold and italic toggles, a combo box, and save and cancel buttons in a
 * 28-pixel row, with a scroll pane beneath. Button icons come from UIManager keys when the look
 * and feel supplies them, otherwise from bundled images, and every updateUI applies them again.
 * The preferred size is the scroll pane's plus the insets and the button row.
 */
package com.mirivia.swingEx;

import com.mirivia.utils.ResourceHandler;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

public final class JBasicEditor extends JComponent {
	/**
	 * Each constant keeps its HTML markup in tag.
	 */
	enum  HtmlTag {
        br("<br>"), startParagraph("<p>"), endParagraph("</p>"),
        startBold("<b>"), endBold("</b>"),
        startItalic("<i>"), endItalic("</i>");

        private final String tag;

        HtmlTag(String code) {
            tag = code;
        }
    }
	
	private JToggleButton boldButton;
	private JToggleButton italicButton;
	private JButton saveButton;
	private JButton cancelButton;
	private JComboBox<String> comboBox;
	private JScrollPane scrollPane;

	public JBasicEditor() {
		add(boldButton = new JToggleButton());
		add(italicButton = new JToggleButton());
		add(comboBox = new JComboBox<>());
		add(saveButton = new JButton());
		add(cancelButton = new JButton());
		add(scrollPane = new JScrollPane());
		// Icons are applied only after the buttons exist, because updateUI sets icons on them.
		updateUI();
	}

    @Override
	public final void updateUI() {
		Icon icon = UIManager.getIcon("JBasicEditor.boldBtn.image");
		if (icon == null)
			icon = new ImageIcon(ResourceHandler.Img.IMG_BOLD.getImage());
		boldButton.setIcon(icon);
		icon = UIManager.getIcon("JBasicEditor.italicBtn.image");
		if (icon == null)
			icon = new ImageIcon(ResourceHandler.Img.IMG_ITALIC.getImage());
		italicButton.setIcon(icon);
		icon = UIManager.getIcon("JBasicEditor.saveBtn.image");
		if (icon == null)
			icon = new ImageIcon(ResourceHandler.Img.IMG_SAVE.getImage());
		saveButton.setIcon(icon);
		icon = UIManager.getIcon("JBasicEditor.cancelBtn.image");
		if (icon == null)
			icon = new ImageIcon(ResourceHandler.Img.IMG_CLOSE.getImage());
		cancelButton.setIcon(icon);
	}

	@Override
	public final void doLayout() {
		int width = getWidth();
		int height = getHeight();
		Insets insets = getInsets();
		int top = insets.top;
		// Fixed 28-pixel cells (plus the left inset): toggles at 0 and 28, the 84-wide combo at
		// 58, save at 142 and cancel at 170, leaving a 2-pixel gap after the toggles.
		boldButton.setBounds(insets.left, top, 28, 28);
		italicButton.setBounds(insets.left + 28, top, 28, 28);
		comboBox.setBounds(2 + insets.left + 56, top, 28 * 3, 28);
		saveButton.setBounds(2 + insets.left + 140, top, 28, 28);
		cancelButton.setBounds(2 + insets.left + 168, top, 28, 28);
		// The scroll pane starts below the row, and its size is the component's minus 28 in both
		// directions.
		scrollPane.setBounds(insets.left, top + 28, width - 28, height - 28);
	}

	@Override
	public final Dimension getMinimumSize() {
		// The minimum equals the preferred size, so a layout that respects minimums will not
		// shrink the editor below its scroll pane plus the row.
		return this.getPreferredSize();
	}

	@Override
	public final Dimension getPreferredSize() {
		Dimension dim = this.scrollPane.getPreferredSize();
		Insets insets = this.getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom + 28;
		return dim;
	}

	@Override
	public final void setPreferredSize(Dimension size) {
		// The preferred size is passed to the scroll pane, so getPreferredSize later adds the
		// insets and the 28-pixel row to the size given here.
		this.scrollPane.setPreferredSize(size);
	}
}
