package com.mirivia.swingEx.dialogs;

import com.mirivia.utils.ResourceHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * A DataPanel with a title, shown as a page of a dialog or of a TabbedDataPane. By default
 * verify moves the panel's own @Data fields; the edit hooks (cutSelection, copySelection, paste,
 * copyToSelf) serve the dialog's and the tool bar's edit buttons.
 */
public class FormPanel extends DataPanel {

	private static final long serialVersionUID = 1L;

	private String title;

	public FormPanel() {
	}

	public FormPanel(LayoutManager layout) {
		super(layout);
	}

	public String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void verify(boolean commit) throws DataException {
		transferData(commit, this);
	}

	/** Called by a dialog before it shows this panel. */
	public void setDialog(JDialog dialog) {
	}

	/** Called when the dialog showing this panel closes: true after OK. */
	public void onResult(boolean result) {
	}

	/** Cuts the selection; false when nothing was cut. */
	public boolean cutSelection() {
		return false;
	}

	/** Copies the panel's data; false when nothing was copied. */
	public boolean copySelection() {
		return false;
	}

	public void paste() {
	}

	/** Copies the shown data to the other data the panel edits. */
	public void copyToSelf() {
	}

	/**
	 * @param paste true asks whether paste is possible, false whether cut and copy are
	 */
	public boolean canSwitch(boolean paste) {
		return true;
	}

	/**
	 * Moves a TableModelSb's rows: its onCommit(commit), then a refresh of the table after a
	 * load.
	 */
	public final void verifyTable(AbstractTableModel model, boolean commit) throws DataException {
		try {
			// looked up on the public base, as the models are often classes a package keeps to itself
			com.mirivia.swingEx.table.TableModelSb.class.getMethod("onCommit", boolean.class).invoke(model, commit);
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof DataException)
				throw (DataException) e.getCause();
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (!commit)
			model.fireTableDataChanged();
	}

	/** Adds a panel under a titled border. */
	public final void addPanel(JComponent panel, String title) {
		setBorderTitle(panel, title);
		add(panel);
	}

	public static void setBorderTitle(JComponent component, String title) {
		component.setBorder(javax.swing.BorderFactory.createTitledBorder(title));
	}

	public static void setEnabledRecursive(Component component, boolean enabled) {
		component.setEnabled(enabled);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				setEnabledRecursive(child, enabled);
	}

	/**
	 * @return the cut, copy and paste actions of the FormPanel holding the focus, for a tool bar
	 */
	public static Object[] getDefaults() {
		return new Object[] { editAction(ResourceHandler.Img.IMG_CUT, null, FormPanel::cutSelection),
				editAction(ResourceHandler.Img.IMG_COPY, ResourceHandler.String.BTN_COPY, FormPanel::copySelection),
				editAction(ResourceHandler.Img.IMG_PASTE, ResourceHandler.String.BTN_PASTE, FormPanel::paste) };
	}

	private static Action editAction(ResourceHandler.Img icon, ResourceHandler.String tip, Consumer<FormPanel> edit) {
		Action action = new AbstractAction(null, new ImageIcon(icon.getImage())) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
				FormPanel panel = focus instanceof FormPanel ? (FormPanel) focus
						: (FormPanel) SwingUtilities.getAncestorOfClass(FormPanel.class, focus);
				if (panel != null)
					edit.accept(panel);
			}
		};
		if (tip != null)
			action.putValue(Action.SHORT_DESCRIPTION, tip.toString());
		return action;
	}
}
