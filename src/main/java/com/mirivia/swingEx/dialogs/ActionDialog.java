package com.mirivia.swingEx.dialogs;

import com.mirivia.utils.ResourceHandler;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A modal dialog showing FormPanel pages above a row of buttons: OK and Cancel, and those the
 * flags ask for. Buttons are numbered 0 OK, 1 Cancel, 2 previous, 3 next, 4 copy, 5 paste,
 * 6 load, 7 save, 8 cut, 9 copy to all; all but OK and Cancel run doAction.
 */
public abstract class ActionDialog<T extends FormPanel> extends JDialog implements DataAccessor<T> {

	private static final long serialVersionUID = 1L;

	/** flags: cut, copy and paste */
	public static final int COPY = 1;
	/** flags: load and save */
	public static final int FILES = 16;
	/** flags: copy to all */
	public static final int COPY_ALL = 512;
	/** flags: load and save the defaults */
	public static final int DEFAULTS = 2048;
	/** flags: previous and next */
	public static final int NAVIGATE = 4096;

	private final JButton[] buttons = new JButton[10];
	private int result;

	protected ActionDialog(Window owner, String title, int flags) {
		super(owner, title, ModalityType.APPLICATION_MODAL);
		JPanel bar = new JPanel();
		if ((flags & NAVIGATE) != 0) {
			button(bar, 2, ResourceHandler.Img.IMG_BACK, null);
			button(bar, 3, ResourceHandler.Img.IMG_FWD, null);
		}
		if ((flags & COPY) != 0) {
			button(bar, 8, ResourceHandler.Img.IMG_CUT, null);
			button(bar, 4, ResourceHandler.Img.IMG_COPY, ResourceHandler.String.BTN_COPY);
			button(bar, 5, ResourceHandler.Img.IMG_PASTE, ResourceHandler.String.BTN_PASTE);
		}
		if ((flags & COPY_ALL) != 0)
			button(bar, 9, ResourceHandler.Img.IMG_COPY_ALL, null);
		if ((flags & (FILES | DEFAULTS)) != 0) {
			button(bar, 6, ResourceHandler.Img.IMG_FOLDER, ResourceHandler.String.BTN_OPEN);
			button(bar, 7, ResourceHandler.Img.IMG_SAVE, null);
		}
		bar.add(buttons[0] = new JButton(UIManager.getString("OptionPane.okButtonText")));
		buttons[0].addActionListener(e -> getCurrent().ifPresent(page -> {
			if (page.tryCommit(true) && commit(page, true))
				close(1);
		}));
		bar.add(buttons[1] = new JButton(UIManager.getString("OptionPane.cancelButtonText")));
		buttons[1].addActionListener(e -> close(0));
		getRootPane().setDefaultButton(buttons[0]);
		getContentPane().add(bar, BorderLayout.SOUTH);
	}

	private void button(JPanel bar, int index, ResourceHandler.Img icon, ResourceHandler.String tip) {
		JButton button = new JButton(new ImageIcon(icon.getImage()));
		if (tip != null)
			button.setToolTipText(tip.toString());
		button.addActionListener(e -> {
			doAction(index);
			refreshEditButtons();
		});
		bar.add(buttons[index] = button);
	}

	/** Adds a page, or makes it the page shown. */
	public abstract void setPanel(T page);

	/**
	 * Runs button: the edit buttons act on the current page.
	 *
	 * @return false when nothing was done
	 */
	protected boolean doAction(int button) {
		Optional<T> page = getCurrent();
		if (!page.isPresent())
			return false;
		switch (button) {
		case 4:
			return page.get().copySelection();
		case 5:
			page.get().paste();
			return true;
		case 8:
			return page.get().cutSelection();
		case 9:
			page.get().copyToSelf();
			return true;
		default:
			return false;
		}
	}

	private void refreshEditButtons() {
		getCurrent().ifPresent(page -> {
			for (int i : new int[] { 4, 8, 9 })
				setButtonEnabled(i, page.canSwitch(false));
			setButtonEnabled(5, page.canSwitch(true));
		});
	}

	/** Enables a button, when the dialog has it. */
	public final void setButtonEnabled(int index, boolean enabled) {
		if (buttons[index] != null)
			buttons[index].setEnabled(enabled);
	}

	/** A page becoming current is loaded; one left was committed already. */
	@Override
	public boolean commit(T page, boolean leaving) {
		return leaving || page.tryCommit(false);
	}

	protected final void close(int result) {
		this.result = result;
		setVisible(false);
	}

	/**
	 * Shows the dialog until OK (the current page accepting its data) or Cancel.
	 *
	 * @return 1 after OK, 0 otherwise
	 */
	public int showDialog() {
		result = 0;
		refreshEditButtons();
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		getAll().forEach(page -> page.onResult(result == 1));
		return result;
	}
}
