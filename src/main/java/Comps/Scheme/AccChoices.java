/*
 * Holds accessory choices keyed by selection name and provides a Swing editor for them. openDialog
 * stores the app and builds a single EditDialog, whose constructor reads that app. The dialog
 * shows a lazily loaded tree: root, then one node per selection, then one per scheme type, then
 * one per scheme index. Selecting a scheme-index node loads its map into a ChoiceState editor.
 * ChoicesTree.save writes the editor back whenever the selection changes, the tree is rebuilt or
 * the dialog commits. The tree, editor, buttons and selectedNode are shared state between the
 * nested classes.
 */
package Comps.Scheme;

import Comps.WinAidApp;

import com.mirivia.swingEx.TypeComboModel;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.tree.DraggableTree;
import com.mirivia.swingEx.tree.LazyTreeModel;
import com.mirivia.swingEx.tree.LazyTreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * Struttura dei dati degli accessori.<br>
 */
public class AccChoices extends HashMap<String, AccSubChoices> {
    static final long serialVersionUID = 6516293862007908242L;
    static ResourceBundle res = java.util.ResourceBundle.getBundle("Comps.Res");
    /**
     * These UI fields and the app reference are transient, so default serialization of the map
     * skips them. They are filled by openDialog and the EditDialog constructor.
     */
    private transient ChoicesTree tree;
    private transient ChoiceState editor;
    private transient TypeComboModel fieldPicker;
    private transient JButton deleteButton;
    private transient JToggleButton showAllToggle;
    private transient EditDialog dialog;
    /**
     * The tree node whose data the editor currently shows; save and removeSelected act on it.
     */
    private transient SchemeNode selectedNode;
    private transient WinAidApp app;

    /**
     * Apre il dialogo per la modifica delle scelte accessori.<br>
     * @param app riferimento alla Mdi App
     * @return il dialogo per la modifica
     */
    public final FormPanel openDialog(WinAidApp app) {
        // Cleared so a node from an earlier session is not saved into when the dialog reopens.
        selectedNode = null;
        // Must be set before EditDialog is built, since its constructor reads app's folder and
        // archive.
        this.app = app;
        // The dialog is built once per instance, so its controls and listeners are not duplicated
        // on later calls.
        if (dialog == null)
            dialog = new EditDialog();
        return dialog;
    }

    /**
     * Visualizza la finestra di modifica scelte accessori.<br>
     */
    final class EditDialog extends FormPanel {
        private AccChoices owner;

        /**
         * Costruttore della classe EditDialog.<br>
         */
        EditDialog() {
            super(new BorderLayout());
            owner = AccChoices.this;
            setTitle(res.getString("edit_accs"));
            setBorderTitle(this, res.getString("AccChoicesHelp"));
            {
                JPanel p = new JPanel();
                deleteButton = new JButton(res.getString("delete"));
                deleteButton.setEnabled(false);
                showAllToggle = new JToggleButton(res.getString("show"));
                // The picker lists the files in the folder named by
                // solutionNames[AAT_PITCH_SOLUTION], that is index 2.
                fieldPicker = new TypeComboModel(app.getFolder(WinAidApp.solutionNames[AAT_PITCH_SOLUTION]));
                fieldPicker.setIconProvider((st, o) -> WinAidApp.solutionIcon);
                fieldPicker.setToolTipText(res.getString("merge"));
                // Merges another saved AccChoices file into this map. Each non-null entry is
                // copied. When the key already exists, the user confirms the replacement; a yes
                // empties the old object first, a no keeps it.
                fieldPicker.addActionListener(e -> {
                    String filename = fieldPicker.getField();
                    try {
                        AccChoices accChoices = (AccChoices) fieldPicker.getRoot().getChild(filename).read();
                        for (String sel : accChoices.keySet()) {
                            AccSubChoices ac;
                            AccSubChoices acc1;
                            if ((ac = accChoices.get(sel)) != null) {
                                boolean continua = true;
                                if ((acc1 = owner.get(sel)) != null) {
                                    int ans = JOptionPane.showConfirmDialog(
                                            null,
                                            MessageFormat.format(res.getString("SERIESEXISTS"), sel),
                                            null, JOptionPane.YES_NO_OPTION);
                                    if (ans != JOptionPane.YES_OPTION)
                                        continua = false;
                                    else
                                        acc1.clear();
                                }
                                if (continua) {
                                    owner.put(sel, ac);
                                    accChoices.put(sel, null);
                                }
                            }
                        }
                        // Pending edits are saved first, then the root's children are dropped and
                        // a new model is set so loadChildren runs again against the merged map.
                        owner.tree.save();
                        SchemeNode root = (SchemeNode) owner.tree.getModel().getRoot();
                        root.removeAllChildren();
                        owner.tree.setModel(new LazyTreeModel(root));
                    } catch (Exception ex) {
                        // Any failure while reading or casting the file only shows its message;
                        // entries merged before the failure stay in the map.
                        JOptionPane.showMessageDialog(null, ex.getMessage());
                    }
                });
                // loadChildren reads the toggle, so the tree is rebuilt to apply the new filter
                // after saving the current edits.
                showAllToggle.addActionListener(e -> {
                    owner.tree.save();
                    SchemeNode root = (SchemeNode) owner.tree.getModel().getRoot();
                    root.removeAllChildren();
                    owner.tree.setModel(new LazyTreeModel(root));
                });
                deleteButton.addActionListener(e -> owner.tree.removeSelected());
                p.add(fieldPicker);
                p.add(deleteButton);
                p.add(showAllToggle);
                add(p, BorderLayout.SOUTH);
            }
            tree = new ChoicesTree();
            // The root stays hidden, so the top level shows the selection names.
            tree.setRootVisible(false);
            JScrollPane sp = new JScrollPane(tree);
            sp.setPreferredSize(new Dimension(300, 400));
            add(sp, BorderLayout.CENTER);
            editor = new ChoiceState();
            editor.archive = app.archive;
            // The editor starts with an empty section id and no size until a series node is
            // loaded.
            editor.m_idSection = "";
            editor.m_size = null;
            editor.setPreferredSize(new Dimension(500, 400));
            add(editor, BorderLayout.EAST);
        }

        @Override
        public final void verify(boolean input) throws DataException {
            // On input the selected series is written back. Otherwise the tree gets a fresh root,
            // the picker folder is refreshed and the editor is emptied.
            if (input)
                owner.tree.save();
            else {
                owner.tree.setModel(new LazyTreeModel(owner.new SchemeNode("", null, AAT_ROOT_NODE)));
                owner.fieldPicker.setFolder(app.getFolder(WinAidApp.solutionNames[AAT_PITCH_SOLUTION]));
                owner.editor.choices.clear();
                owner.editor.checkChanges(false);
            }
        }
    }

    /**
     * Tipo di nodo albero degli accessori.<br>
     */
    final static int AAT_ROOT_NODE = 0;
    /**
     * Tipo scelte accessori nodo albero degli accessori.<br>
     */
    final static int AAT_SELECTION = 1;
    /**
     * Tipo di nodo pannello accessori nodo albero degli accessori.<br>
     */
    final static int AAT_PANEL = 2;
    /**
     * Tipo di nodo serie pannello nodo albero degli accessori.<br>
     */
    final static int AAT_SERIES = 3;
    /**
     * Soluzione accessori all'interno del progetto.<br>
     */
    final static int AAT_PITCH_SOLUTION = 2;

    /**
     * 
     * Nodo dell'albero delle scelte accessori.<br>
     *  
     */
    final class SchemeNode extends LazyTreeNode {
        /**
         * m_idx holds the node kind (AAT_*). value depends on it: null for the root, the
         * AccSubChoices for a selection, a Schemes.Scheme for a panel and an Integer scheme index
         * for a series.
         */
        String m_name;
        Object value;
        int m_idx;
        private AccChoices owner;

        /**
         * Costruttore della classe SchemeNode.<br>
         * @param name nome del nodo
         * @param value valore del nodo
         * @param idx indice del nodo
         */
        SchemeNode(String name, Object value, int idx) {
            super();
            owner = AccChoices.this;
            m_name = name;
            m_idx = idx;
            this.value = value;
        }

        @Override
        public final void refreshFlags() {
            // Only series nodes are leaves; every other kind can expand.
            leaf = m_idx == AAT_SERIES;
        }

        @Override
        public final String toString() {
            return m_name;
        }

        @Override
        public final String getTooltip() {
            return toString();
        }

        @Override
        public final boolean isRemovable() {
            // Root and panel nodes cannot be removed.
            return m_idx == AAT_SERIES || m_idx == AAT_SELECTION;
        }

        @Override
        public final boolean delete(DraggableTree target) {
            // Accepts the removal without touching data; ChoicesTree.removeSelected updates the
            // map itself.
            return true;
        }

        @Override
        public final boolean loadChildren() {
            switch (m_idx) {
                case AAT_ROOT_NODE: {
                    // Keys mapped to null, as left by a removed selection, get no node.
                    for (String key : owner.keySet()) {
                        if (owner.get(key) != null)
                            add(owner.new SchemeNode(key, owner.get(key), AAT_SELECTION));
                    }
                }
                break;
                case AAT_SELECTION:
                    AccSubChoices ch = (AccSubChoices) value;
                    // One panel node is added for each Scheme type used by at least one scheme
                    // index that passes the filter. The filter is the show-all toggle, or a
                    // non-null, non-empty map at that index. With indexes of types [A,B,A] and
                    // only index 2 filled, only A appears.
                    for (Schemes.Scheme scheme : Schemes.Scheme.values()) {
                        if (IntStream.range(0, app.scheme.size())
                                .anyMatch(i -> (owner.showAllToggle.isSelected() ||
                                        ch.map(i) != null && !ch.isEmpty(i))
                                        && app.scheme.getScheme(i).m_type == scheme))
                            add(owner.new SchemeNode(scheme.toString(), scheme, AAT_PANEL));
                    }
                    break;
                case AAT_PANEL:
                    Schemes.Scheme parent = (Schemes.Scheme) value;
                    AccSubChoices choices = (AccSubChoices) ((SchemeNode) getParent()).value;
                    for (int i = 0; i < app.scheme.size(); i++) {
                        // Each index of this panel's type that passes the same filter becomes a
                        // series node whose value is the index.
                        if ((owner.showAllToggle.isSelected() || choices.map(i) != null && !choices.isEmpty(i))
                                && app.scheme.getScheme(i).m_type == parent)
                            if (choices.map(i) == null) {
                                // Only show-all can reach a null map here; an empty map is created
                                // at index i so the editor has a map to load and store.
                                choices.adjustSize(new HashMap<>(), i);
                                add(owner.new SchemeNode(app.scheme.getScheme(i).describe(), i, AAT_SERIES));
                            } else
                                add(owner.new SchemeNode(app.scheme.getScheme(i).describe(), i, AAT_SERIES));
                    }
            }
            return true;
        }
    }

    /**
     * 
     * Albero delle scelte accessori.<br>
     *  
     */
    final class ChoicesTree extends DraggableTree {
        private AccChoices owner;

        /**
         * Costruttore della classe ChoicesTree.<br>
         */
        public ChoicesTree() {
            super();
            owner = AccChoices.this;
        }

        /**
         * salva lo stato del nodo selezionato nell'albero degli accessori di uno schema.<br>
         */
        final void save() {
            // Only series nodes carry editable data. The AccSubChoices comes from the grandparent
            // selection node, and the editor's content is stored into its map at idx only when
            // checkChanges(true) returns true.
            if (owner.selectedNode != null && owner.selectedNode.m_idx == AAT_SERIES) {
                int idx = (Integer) owner.selectedNode.value;
                AccSubChoices ch = (AccSubChoices) ((SchemeNode)
                        owner.selectedNode.getParent() //pannello
                        .getParent() //selezione
                ).value;
                if (owner.editor.checkChanges(true))
                    owner.editor.store(ch.map(idx), true);
            }
        }

        /**
         * Rimuove il nodo selezionato.<br>
         */
        @Override
        public final void removeSelected() {
            AccSubChoices ch;
            // Needs a selected series or selection node, which are the only kinds for which
            // onSelect enables the delete button.
            if (owner.selectedNode.m_idx == AAT_SERIES) {
                int idx = (Integer) owner.selectedNode.value;
                ch = (AccSubChoices) ((SchemeNode)
                        owner.selectedNode.getParent() //pannello
                        .getParent() //selezione
                ).value;
                // Removing a series clears only that scheme index.
                ch.set(idx, null);
            } else {
                ch = (AccSubChoices) owner.selectedNode.value;
                ch.clear();
                // The key keeps a null value, so loadChildren skips it and later merges treat it
                // as absent.
                owner.put(owner.selectedNode.m_name, null);
            }
            // Cleared before the tree removal so a later save does not write the editor back into
            // the removed entry.
            owner.selectedNode = null;
            super.removeSelected();
        }

        @Override
        public final void onSelect(LazyTreeNode node) {
            // Edits of the previously selected series are written back before the editor is
            // reloaded.
            save();
            AccSubChoices ch;
            SchemeNode parent;
            if (node == null) {
                owner.editor.choices.clear();
                owner.editor.checkChanges(false);
                owner.deleteButton.setEnabled(false);
                owner.selectedNode = null;
                return;
            }
            owner.selectedNode = (SchemeNode) node;
            if (owner.selectedNode.m_idx == AAT_SERIES) {
                owner.deleteButton.setEnabled(true);
                int idx = (Integer) owner.selectedNode.value;
                ch = (AccSubChoices) (parent = (SchemeNode)
                        owner.selectedNode.getParent() //pannello
                        .getParent() //selezione
                ).value;
                // The editor gets the scheme index, selection name, type and flag of the chosen
                // scheme before loading its map.
                Schemes scheme = owner.app.scheme.getScheme(idx);
                owner.editor.schemeIndex = idx;
                owner.editor.selectionName = parent.m_name;
                owner.editor.m_type = scheme.m_type;
                owner.editor.m_flag = scheme.m_flag;
                owner.editor.load(ch.map(idx));
            } else {
                // Non-series nodes load nothing into the editor; deletion is enabled only for
                // selection nodes.
                owner.deleteButton.setEnabled(owner.selectedNode.m_idx == AAT_SELECTION);
                owner.editor.selectionName = null;
                owner.editor.load(null);
            }
            owner.editor.checkChanges(false);
        }
    }
}
