/*
 * A Swing panel for editing an arrange. This object is the bar of saved alternatives: combo, name
 * field and save, load and delete buttons, placed at the top of the outer panel. Below it, a tree
 * of prints, sections and columns sits on the left and drives an editor area on the right.
 * Selecting a node first stores the column editor being left, then builds the editor for the new
 * node. When the arrange supplies a groups editor, the split pane and that editor become two tabs.
 * The tree stays empty until setActive(false) builds its model.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Edits an arrange: its prints, sections and columns, its groupings, and the named alternatives
 * saved under its ID. This is the bar of the alternatives, at the top of panel. setActive(false)
 * loads the arrange into the panel, setActive(true) stores the edits back.
 */
final class ArrangeDialog extends JPanel {
	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

	/**
	 * This outer panel is what callers show; the constructor puts this bar at its north.
	 */
	final JPanel panel = new JPanel(new BorderLayout());
	private final Arrange arrange;
	private final JComboBox<Arrange> configs = new JComboBox<>();
	private final JTextField name = new JTextField(12);
	private final JTree tree = new JTree();
	private final JPanel editor = new JPanel(new BorderLayout());
	/**
	 * Null when arrange.createEditor returns null; then there is no groups tab, and setActive
	 * skips it.
	 */
	private final FormPanel groups;
	/**
	 * The column editor shown, if any.
	 */
	private FormPanel column = null;

	ArrangeDialog(Arrange arrange) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.arrange = arrange;
		add(configs);
		add(name);
		// Each supplier is read when the button is pressed; Load and Delete pass the combo
		// selection, so with nothing selected they do nothing.
		add(button(res.getString("Salva"), "Save", () -> name.getText()));
		add(button(ResourceHandler.String.BTN_OPEN.toString(), "Load", () -> configs.getSelectedItem()));
		add(button(ResourceHandler.String.BTN_DEL.toString(), "Delete", () -> configs.getSelectedItem()));
		panel.add(this, BorderLayout.NORTH);

		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
				// The renderer shows a title string instead of the node object; the root holds the
				// arrange name, shown through String.valueOf.
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				String s = o instanceof Xprint ? ((Xprint) o).getTitle() : o instanceof Xsection ? ((Xsection) o).getTitle()
						: o instanceof ColumnSpec ? ((ColumnSpec) o).getLocalizedTitle() : String.valueOf(o);
				return super.getTreeCellRendererComponent(t, s, sel, exp, leaf, row, focus);
			}
		});
		tree.addTreeSelectionListener(e -> {
			// The column editor being left is verified with true before edit discards it, so its
			// values are stored rather than lost.
			storeColumn();
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
			edit(node == null ? null : node.getUserObject());
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), editor);
		// The assignment inside the condition sets the final field exactly once, on either branch.
		if ((groups = arrange.createEditor()) != null) {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(arrange.getName(), split);
			tabs.addTab(res.getString("Gruppi"), groups);
			panel.add(tabs, BorderLayout.CENTER);
		} else {
			panel.add(split, BorderLayout.CENTER);
		}
	}

	/**
	 * A button that hands its action and parameter to the arrange, then shows the arrange again.
	 */
	private JButton button(String text, String action, Supplier<Object> param) {
		JButton b = new JButton(text);
		b.addActionListener(e -> {
			if (param.get() == null) {
				return;
			}
			if (action.equals("Save")) {
				// Save verifies the open column first; a DataException is shown to the user and
				// cancels the save, while storeColumn only logs it.
				if (column != null) {
					try {
						column.verify(true);
					} catch (DataException ex) {
						JOptionPane.showMessageDialog(panel, ex.getMessage());
						return;
					}
				}
				// The column and groups edits are stored into the arrange before handleAction
				// saves it under the typed name.
				setActive(true);
			}
			arrange.handleAction(action, param.get());
			// The combo is refilled after every action so that saved or deleted alternatives show
			// up.
			arrange.fillCombo(configs);
		});
		return b;
	}

	/**
	 * The editor of a column, the width of a section, the page setup of a print.
	 */
	private void edit(Object o) {
		editor.removeAll();
		column = null;
		if (o instanceof ColumnSpec) {
			column = ((ColumnSpec) o).getDialog();
			try {
				// As in setActive, verify(false) fills the form from the column; a failure is only
				// logged, and the editor is still shown.
				column.verify(false);
			} catch (DataException ex) {
				SystemHelper.logException(ex);
			}
			editor.add(column, BorderLayout.NORTH);
		} else if (o instanceof Xsection) {
			Xsection s = (Xsection) o;
			// The spinner allows 0 to 5 in steps of 1, and each change goes straight into the
			// section. A width outside that range makes the SpinnerNumberModel constructor throw
			// IllegalArgumentException.
			JSpinner width = new JSpinner(new SpinnerNumberModel(s.width, 0, 5, 1));
			width.addChangeListener(e -> s.width = (Integer) width.getValue());
			JPanel p = new JPanel();
			p.add(new JLabel(res.getString("Larghezza")));
			p.add(width);
			editor.add(p, BorderLayout.NORTH);
		} else if (o instanceof Xprint) {
			Xprint pr = (Xprint) o;
			JButton b = new JButton(res.getString("Print_Setup"));
			// pageDialog returns the same format when cancelled, so the print keeps its setup.
			b.addActionListener(e -> pr.pageFormat = PrinterJob.getPrinterJob().pageDialog(pr.pageFormat));
			editor.add(b, BorderLayout.NORTH);
		}
		// Components were swapped in a container that is already shown, so layout and painting
		// must be redone.
		editor.revalidate();
		editor.repaint();
	}

	private void storeColumn() {
		if (column != null) {
			try {
				column.verify(true);
			} catch (DataException ex) {
				SystemHelper.logException(ex);
			}
		}
	}

	final void setActive(boolean active) {
		if (active) {
			// Only the column and groups editors need storing; section widths and page formats are
			// written as soon as they change.
			storeColumn();
		} else {
			arrange.fillCombo(configs);
			name.setText(arrange.getName());
			// The tree has the arrange name at the root, a node per print, a child per section and
			// a leaf per cell of that section.
			DefaultMutableTreeNode root = new DefaultMutableTreeNode(arrange.getName());
			for (Xprint pr : arrange.prints) {
				DefaultMutableTreeNode p = new DefaultMutableTreeNode(pr);
				for (Xsection s : pr.sections) {
					DefaultMutableTreeNode n = new DefaultMutableTreeNode(s);
					for (int i = 0; i < s.getCellCount(); i++) {
						n.add(new DefaultMutableTreeNode(s.getCell(i)));
					}
					p.add(n);
				}
				root.add(p);
			}
			tree.setModel(new DefaultTreeModel(root));
			// The previous selection belonged to the old model, so the editor is cleared.
			edit(null);
		}
		if (groups != null) {
			try {
				// Groups take the same flag: false fills the editor, true stores it; failures are
				// only logged.
				groups.verify(active);
			} catch (DataException ex) {
				SystemHelper.logException(ex);
			}
		}
	}
}
