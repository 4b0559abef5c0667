/*
 * Provides a form for editing one SolDivision, the `selected` field. When built with a browser, it
 * adds a file tree and a three-item radio list, one item per section. The section index is shared
 * by sectionNames, NorriNix.solutionNames and selected.paths. Releasing the mouse on a tree file
 * loads that file into the chosen section and records its relative path, which the radio items
 * display. verify fills the combos before loading form data, and on save it rejects a name already
 * used in `divisions`. `selected` must be set before verify, the reset button, mouse releases or
 * list painting.
 */
package NorriNix;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyF;

import com.mirivia.storage.ConfigNode;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.RadioList;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SearchableComboBox;
import com.mirivia.swingEx.dialogs.DataException;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.layout.PanelLayout;
import com.mirivia.swingEx.tree.DraggableTree;
import com.mirivia.swingEx.tree.LazyTreeModel;
import com.mirivia.utils.ResourceHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public final class DivisionEditor extends FormPanel implements MouseListener {

   private static final Font font;
   private static final CompoundBorder border;
   private static final String[] sectionNames;
   /**
    * The division being edited. Its paths array holds one relative path per section index 0 to 2,
    * and an empty string means nothing is loaded for that section.
    */
   public SolDivision selected;
   /**
    * Existing divisions checked for name clashes on save; when null the check is skipped.
    */
   public List<SolDivision> divisions;
   /**
    * Created only when showBrowser is true, and the same holds for divisionList, so both are null
    * otherwise.
    */
   private DraggableTree tree;
   private RadioList<DivisionItem> divisionList;
   private JLabel titleLabel = new JLabel(NorriNix.bundle.getString("Soluzione_Cum"));
   private final JPanel leftPanel = new JPanel(new BorderLayout());
   private final JPanel rightPanel = new JPanel(new PanelLayout());

   public DivisionEditor(boolean showBrowser) {
      super(new BorderLayout(10, 5));
      this.setTitle(NorriNix.bundle.getString("Lotto"));
      setBorderTitle(this, NorriNix.bundle.getString("SolDivisionHelp"));
      if (showBrowser) {
         // The tree opens on section 0's folder, matching the radio item that starts checked.
         this.tree = new DraggableTree(new LazyTreeModel(new FileNode(NorriNix.getInstance().getFolder(NorriNix.solutionNames[0]))));
         this.tree.setRootVisible(false);
         this.tree.addMouseListener(this);
         // Resetting section 0 clears both solutions and choices along with all three paths.
         // Section 1 resets only the solutions and paths[1], and section 2 clears only the choices
         // and paths[2].
         ConsumerAction resetAction = new ConsumerAction(new ImageIcon(ResourceHandler.Img.IMG_NEW_S.getImage()), NorriNix.bundle.getString("Reset"), (event) -> {
            int section = this.divisionList.firstSelectedIndex();
            if (section == 0 || section == 1) {
               ArchiveIf.Kind[] kinds;
               int length = (kinds = ArchiveIf.Kind.values()).length;

               for (int i = 0; i < length; ++i) {
                  ArchiveIf.Kind kind = kinds[i];
                  // Gives each ArchiveIf.Kind a fresh CompsSolution, stored at that kind's
                  // ordinal.
                  this.selected.getSolutions()[kind.ordinal()] = new CompsSolution(kind);
               }

               this.selected.paths[1] = "";
            }

            if (section == 0 || section == 2) {
               this.selected.getChoices().clear();
               this.selected.paths[2] = "";
            }

            this.selected.paths[section] = "";
            // Repaints so each DivisionItem label shows the cleared path.
            this.divisionList.repaint();
         });
         this.leftPanel.add(new JScrollPane(this.tree), "Center");
         this.leftPanel.add(new JButton(resetAction), "South");
         this.titleLabel.setFont(font);
         this.leftPanel.add(this.titleLabel, "North");
         this.leftPanel.setMinimumSize(new Dimension(250, 500));
         this.leftPanel.setPreferredSize(new Dimension(250, 500));
         this.add(this.leftPanel, "West");
      }

      this.rightPanel.setBorder(border);
      if (showBrowser) {
         DivisionItem[] items = new DivisionItem[3];
         Arrays.setAll(items, (i) -> {
            // Only the first item, section 0, starts checked, matching the tree's initial folder.
            return new DivisionItem(sectionNames[i], i == 0, i);
         });
         this.divisionList = new RadioList<>(items);
         this.divisionList.setBackground(this.getBackground());
         this.divisionList.setFont(font);
         // sectionNames, NorriNix.solutionNames and selected.paths all use the same section
         // index, so switching the radio item retitles the tree and rebuilds it on that section's
         // folder.
         this.divisionList.addListSelectionListener((event) -> {
            int section = this.divisionList.firstSelectedIndex();
            this.titleLabel.setText(sectionNames[section]);
            this.tree.setModel(new LazyTreeModel(new FileNode(NorriNix.getInstance().getFolder(NorriNix.solutionNames[section]))));
         });
         this.rightPanel.add(new JScrollPane(this.divisionList));
      }

      // Builds the form fields from SolDivision; hideField and getControl later find them by field
      // name, such as m_name or m_glass.
      createControls(SolDivision.class, NorriNix.bundle, this.rightPanel);
      this.add(this.rightPanel, "Center");
      // Without the browser, the name, glass and shutter fields are hidden.
      if (!showBrowser) {
         this.hideField("m_name");
         this.hideField("m_glass");
         this.hideField("m_shutter");
      }

   }

   @Override
   public final void verify(boolean save) throws DataException {
      if (!save) {
         SearchableComboBox finIntCombo;
         (finIntCombo = (SearchableComboBox)this.getControl("m_finishm_finInt")).setModel((new KeyF((byte)1)).buildCombo(NorriNix.getInstance().archive, EnumSet.of(CompsArchive.Defaults.rough), finIntCombo));
         SearchableComboBox finExtCombo;
         (finExtCombo = (SearchableComboBox)this.getControl("m_finishm_finExt")).setModel((new KeyF((byte)2)).buildCombo(NorriNix.getInstance().archive, EnumSet.of(CompsArchive.Defaults.rough), finExtCombo));
         SearchableComboBox finAccCombo;
         (finAccCombo = (SearchableComboBox)this.getControl("m_finishm_finAcc")).setModel((new KeyF((byte)4)).buildCombo(NorriNix.getInstance().archive, EnumSet.of(CompsArchive.Defaults.rough), finAccCombo));
         SearchableComboBox glassCombo;
         (glassCombo = (SearchableComboBox)this.getControl("m_glass")).setModel(new ItemListModel<>((new KeyA(null, KeyA.AccType.Vetratura)).buildComboItems(NorriNix.getInstance().archive, EnumSet.noneOf(CompsArchive.Defaults.class), glassCombo)));
      }

      transferData(save, this.selected, new String[0]);
      // a new division may not reuse the name of an existing one
      if (save && this.divisions != null && this.divisions.stream().anyMatch((division) -> {
         return division.m_name.equalsIgnoreCase(this.selected.m_name);
      })) {
         throw new DataException(NorriNix.bundle.getString("Name_exist"));
      }
   }

   @Override
   public final void mouseReleased(MouseEvent e) {
      FileNode node;
      if ((node = (FileNode)this.tree.getSelectedNode()) == null || !node.isEnabled()) {
         return;
      }

      int idx = this.divisionList.firstSelectedIndex();
      ConfigNode file = node.getFile();
      String newPath = SolDivision.relativePath(file, idx);
      if (this.selected.paths[idx].equals(newPath)) {
         return;
      }

      // An empty relative path loads nothing, but the list is still repainted.
      if (!newPath.isEmpty()) {
         try {
            switch (idx) {
            case 0:
               SolDivision source;
               if ((source = SolDivision.load(file)) != null) {
                  // For section 0 the whole saved division is copied into this editor and then
                  // committed with tryCommit(false).
                  source.copyTo(this, true);
                  this.tryCommit(false);
               }
               break;
            case 1:
               SolDivision.readSolutions(file, this.selected.getSolutions());
               this.selected.paths[1] = newPath;
               break;
            case 2:
               SolDivision.readChoices(file, this.selected.getChoices());
               this.selected.paths[2] = newPath;
            }
         } catch (Exception ex) {
            NorriNix.getInstance().reportError(ex);
         }
      }

      this.divisionList.repaint();
   }

   /**
    * Only mouseReleased reacts; this and the other listener methods below are left empty.
    */
   @Override
   public final void mouseClicked(MouseEvent e) {
   }

   @Override
   public final void mousePressed(MouseEvent e) {
   }

   @Override
   public final void mouseEntered(MouseEvent e) {
   }

   @Override
   public final void mouseExited(MouseEvent e) {
   }

   static {
      // The monospaced font is what makes DivisionItem's space padding line the paths up in a
      // column.
      font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
      border = new CompoundBorder(new EtchedBorder(EtchedBorder.RAISED), new EmptyBorder(4, 4, 4, 4));
      sectionNames = new String[]{NorriNix.bundle.getString("Soluzione_Cum"), NorriNix.bundle.getString("Soluzione_Profili"), NorriNix.bundle.getString("Soluzione_Accessori")};
   }

   /**
    * Radio list entry that labels one section with the path loaded for it.
    */
   final class DivisionItem extends CheckItem {
      private int idx;
      /**
       * Reads `selected` each time it is painted, so a repaint shows path changes without
       * rebuilding the items.
       */
      private DivisionEditor owner = DivisionEditor.this;

      public DivisionItem(String name, boolean checked, int idx) {
         super(name, checked);
         this.idx = idx;
      }

      @Override
      public final String toString() {
         StringBuilder text = new StringBuilder(super.toString());

         // pad the label so the loaded paths line up in the monospaced list
         while(text.length() < 25) {
            text.append(' ');
         }

         // A 10-character section name gets 15 spaces before the path; a name of 25 characters or
         // more gets none.
         text.append(this.owner.selected.paths[this.idx]);
         return text.toString();
      }
   }
}
