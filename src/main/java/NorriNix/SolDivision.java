/*
 * Represents one division of an order: a list of ActualWindow entries plus the division's name,
 * finish, two price modes, a print flag and three relative storage paths for the division, its
 * solutions and its accessory choices. The object is written and read through Externalizable, and
 * readExternal also accepts older stored layouts. Editing runs through showLottoDialog, which
 * copies the settings into a DivisionEditor with copyTo, shows a LottoDialog, and on confirmation
 * copies them back with copyFrom and pushes the finish to the windows. The saveKind and load
 * methods save and restore the three parts under the kind folders that NorriNix provides, using
 * paths relative to those folders.
 */
package NorriNix;

import Comps.ArchiveIf;
import Comps.Scheme.AccChoices;
import Comps.WinAidApp;
import Comps.compsarchive.CompsSolution;
import Comps.compsarchive.CompsSolutionPage;
import Comps.compsarchive.Finish;
import Comps.compsarchive.ProgressDialog;

import NorriNix.VirtualWindow.Solution;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.FileChooser;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.dialogs.TabbedDialog;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SolDivision extends Solution implements Externalizable, Iterable<ActualWindow> {
   static final long serialVersionUID = 1L;
   /**
    * Indexed by kind: 0 division, 1 solutions, 2 accessory choices. This is the same index used
    * for paths and NorriNix.solutionNames.
    */
   private static String[] kindNames = new String[]{NorriNix.bundle.getString("Soluzioni"), NorriNix.bundle.getString("profili"), NorriNix.bundle.getString("accessori")};
   @Data(
      control = DataPanel.Ctrl.TextField,
      format = "Nome"
   )
   String m_name;
   /**
    * Division-wide finish. addWindow and applyFinish give each window a new Finish built from it,
    * and applyFinish compares each window against it to decide which windows need re-finishing.
    */
   @Data(
      control = DataPanel.Ctrl.Indirect
   )
   Finish m_finish;
   /**
    * Live window list. readExternal may replace it with the deserialized list and limitWindows
    * swaps in a new one, so code holding the old list does not see later changes.
    */
   private List<ActualWindow> windows;
   /**
    * Relative paths indexed by kind as in kindNames. An empty entry means no file is known, and
    * readExternal turns every backslash into a forward slash.
    */
   String[] paths;
   /**
    * Written and read as a single byte; the combo offers three options, the section price combo
    * two.
    */
   @Data(
      control = DataPanel.Ctrl.ComboBox,
      format = "P_Col",
      options = {"Al_Kg_", "Perimetro_Esterno", "Superficie_visibile"}
   )
   byte m_priceFin;
   @Data(
      control = DataPanel.Ctrl.ComboBox,
      format = "PProfili",
      options = {"Al_Kg_", "Al_ml_"}
   )
   byte m_priceSection;
   boolean m_bPrint;
   /**
    * The dialog, editor and solution page are created on the first showLottoDialog call and reused
    * on later ones; being transient, they are never serialized.
    */
   private transient TabbedDialog<FormPanel> dialog;
   transient DivisionEditor editor;
   private transient CompsSolutionPage solutionPage;
   /**
    * Set to true when showLottoDialog opens the dialog.
    */
   transient boolean pending;
   /**
    * Created on the first saveKind call and reused for all three kinds; each call resets its
    * folder, selection and title.
    */
   private FileChooser fileChooser;

   /**
    * The field order here must match the order readExternal reads in: paths, finish, section
    * price, finish price, name, print flag, windows.
    */
   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      super.writeExternal(output);
      output.writeObject(this.paths);
      output.writeObject(this.m_finish);
      output.writeByte(this.m_priceSection);
      output.writeByte(this.m_priceFin);
      output.writeObject(this.m_name);
      output.writeBoolean(this.m_bPrint);
      output.writeObject(this.windows);
   }

   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
      // Stores older than version 22 hold only the solutions and choices paths, as StringBuffer
      // objects, so paths[0] keeps the empty default from the no-arg constructor, which
      // Externalizable calls before readExternal.
      if (StorageFactory.readVersion() < 22) {
         this.paths[1] = ((StringBuffer)input.readObject()).toString();
         this.paths[2] = ((StringBuffer)input.readObject()).toString();
      } else {
         this.paths = (String[])input.readObject();
      }

      // Normalises separators, e.g. a stored "sub\a" becomes "sub/a".
      for(int i = 0; i < this.paths.length; ++i) {
         this.paths[i] = this.paths[i].replaceAll("\\\\", "/");
      }

      this.m_finish = (Finish)input.readObject();
      this.m_priceSection = input.readByte();
      this.m_priceFin = input.readByte();
      // Older stores hold an extra boolean at this position, which is read and discarded to keep
      // the stream aligned.
      if (StorageFactory.readVersion() < 22) {
         input.readBoolean();
      }

      this.m_name = (String)input.readObject();
      this.m_bPrint = input.readBoolean();
      Object stored;
      // A Vector from older stores is appended to the list the constructor created; any other
      // stored list replaces that list outright.
      if ((stored = input.readObject()) instanceof Vector) {
         this.windows.addAll((Vector)stored);
      } else {
         this.windows = (List)stored;
      }
   }

   public SolDivision() {
      this.windows = new ArrayList();
      this.paths = new String[]{"", "", ""};
      this.dialog = null;
      this.editor = null;
      this.pending = false;
      this.m_finish = new Finish();
      this.m_priceFin = 0;
      this.m_priceSection = 0;
      this.m_bPrint = true;
   }

   /**
    * Copies a division's settings and, when doc is not null, its windows; with doc null, as
    * showLottoDialog passes, the copy has no windows. m_name is not taken from source here, and
    * showLottoDialog sets it afterwards through copyTo.
    */
   SolDivision(OrderDoc doc, SolDivision source, boolean keepRefs) {
      super(source);
      this.windows = new ArrayList();
      this.paths = new String[]{"", "", ""};
      this.dialog = null;
      this.editor = null;
      this.pending = false;
      this.paths = new String[3];
      // Copies source.paths.length entries into a three-slot array, so source must hold at most
      // three paths.
      System.arraycopy(source.paths, 0, this.paths, 0, source.paths.length);
      this.m_finish = new Finish(source.m_finish);
      this.m_priceSection = source.m_priceSection;
      this.m_priceFin = source.m_priceFin;
      this.m_bPrint = source.m_bPrint;
      if (doc != null) {
         for(int i = 0; i < source.windowCount(); ++i) {
            // With keepRefs false each copied window gets a fresh reference from the document
            // counter, e.g. m_ref 5 with two windows yields "6" and "7" and leaves m_ref at 7;
            // keepRefs true passes null.
            this.addWindow(doc, source.getWindow(i), keepRefs ? null : Integer.toString(++doc.m_ref));
         }
      }

   }

   // Keeps only the first count windows.
   final void limitWindows(int count) {
      // Builds a new list rather than trimming in place. A count at or above the size keeps every
      // window, and a negative count makes Stream.limit throw.
      this.windows = this.windows.stream().limit(count).collect(Collectors.toList());
   }

   /**
    * Sums the cross stores of active windows only, e.g. active windows with 3 and 2 plus an
    * inactive one with 4 give 5; an empty list gives 0.
    */
   final int countPanes() {
      return this.windows.stream().filter((window) -> {
         return window.isActive();
      }).mapToInt((window) -> {
         return window.crossStores.size();
      }).reduce(0, Integer::sum);
   }

   final int windowCount() {
      return this.windows.size();
   }

   /**
    * Drops every window whose isValid is false and keeps the rest in order.
    */
   final void removeInvalid() {
      this.windows.removeIf((window) -> {
         if (!window.isValid()) {
            return true;
         } else {
            return false;
         }
      });
   }

   /**
    * Swaps the window at index with the one at the target position rather than shifting the
    * others, and returns the target so the caller can reselect it. With four windows, last from
    * index 1 swaps positions 1 and 3. The caller must not use prev on index 0 or next on the last
    * index, since the target then falls outside the list and get throws; a move outside the four
    * cases leaves the target at -1, with the same result.
    */
   final int moveWindow(int index, IconList.Move move) {
      ActualWindow moved = this.getWindow(index);
      int target = -1;
      switch(move) {
      case prev:
         target = index - 1;
         break;
      case next:
         target = index + 1;
         break;
      case first:
         target = 0;
         break;
      case last:
         target = this.windowCount() - 1;
         break;
      default:
         break;
      }

      this.windows.set(index, this.getWindow(target));
      this.windows.set(target, moved);
      return target;
   }

   final ActualWindow getWindow(int index) {
      return this.windows.get(index);
   }

   /**
    * Adds the quantity of every window, active or not; an empty division gives 0.
    */
   int sumQuantity() {
      return IntStream.range(0, this.windowCount()).map((index) -> {
         return this.getWindow(index).quantity;
      }).sum();
   }

   /**
    * Appends a new window built from source for this division and gives it a new Finish built from
    * the division finish rather than the same object.
    */
   final ActualWindow addWindow(OrderDoc doc, ActualWindow source, String ref) {
      ActualWindow added;
      (added = new ActualWindow(doc, this, source, ref)).m_finish = new Finish(this.m_finish);
      this.windows.add(added);
      return added;
   }

   final void removeWindow(ActualWindow window) {
      this.windows.remove(window);
   }

   /**
    * Each import method only picks the kind index that saveKind uses for its path, folder and
    * title.
    */
   final boolean importDivision(SolDivision division) {
      return this.saveKind(0, division);
   }

   final boolean importSolutions(CompsSolution[] solutions) {
      return this.saveKind(1, solutions);
   }

   final boolean importChoices(AccChoices choices) {
      return this.saveKind(2, choices);
   }

   /**
    * Cuts the kind folder's description plus one separator character off the node's description
    * and normalises backslashes. For example, folder "base/kinds" and node "base/kinds/sub/a" give
    * "sub/a". The node must lie inside that folder, or the result is wrong or substring throws.
    */
   static String relativePath(ConfigNode node, int kind) {
      return node.description().substring(NorriNix.getInstance().getFolder(NorriNix.solutionNames[kind]).description().length() + 1).replaceAll("\\\\", "/");
   }

   /**
    * Asks the user where to save content for one kind, starting in that kind's folder and on the
    * stored path when there is one. Returns true only when a writable target was chosen and saved
    * without StorageException. It reads this.paths but never updates it.
    */
   private boolean saveKind(int kind, Object content) {
      String path = this.paths[kind];
      ConfigNode folder = NorriNix.getInstance().getFolder(NorriNix.solutionNames[kind]);
      if (this.fileChooser == null) {
         this.fileChooser = NorriNix.getInstance().storage.createChooser();
      }

      this.fileChooser.setFolder(folder);
      if (!path.isEmpty()) {
         this.fileChooser.setSelectedFile(folder.getChild(path));
      }

      this.fileChooser.setDialogTitle(MessageFormat.format(NorriNix.bundle.getString("Salva_soluzione_0_per"), kindNames[kind], this.m_name));
      if (this.fileChooser.showSaveDialog(NorriNix.getInstance()) != FileChooser.APPROVE_OPTION) {
         return false;
      } else {
         ConfigNode selected;
         if ((selected = this.fileChooser.getSelected()).isWritable()) {
            try {
               // For a division, the chosen location is written into the saved object's own
               // paths[0] before saving, so the stored division records where it lives.
               if (kind == 0) {
                  ((SolDivision)content).paths[kind] = relativePath(selected, kind);
               }

               selected.save(content);
               return true;
            } catch (StorageException e) {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Reads a division, then fills its solutions and choices from the files named by its paths[1]
    * and paths[2], each resolved under its kind folder. Returns null when the node yields nothing.
    */
   static SolDivision load(ConfigNode node) throws StorageException {
      SolDivision division;
      if ((division = (SolDivision)node.read()) != null) {
         // The location it was read from overrides whatever paths[0] was stored.
         division.paths[0] = relativePath(node, 0);
         readSolutions(NorriNix.getInstance().getFolder(NorriNix.solutionNames[1]).getChild(division.paths[1]), division.getSolutions());
         readChoices(NorriNix.getInstance().getFolder(NorriNix.solutionNames[2]).getChild(division.paths[2]), division.getChoices());
      }

      return division;
   }

   /**
    * Copies the loaded entries into the caller's array in place. Slots past the loaded length stay
    * as they were, a loaded array longer than the target makes arraycopy throw, and a null read
    * leaves the array untouched.
    */
   static void readSolutions(ConfigNode node, CompsSolution[] solutions) throws StorageException {
      CompsSolution[] loaded;
      if ((loaded = (CompsSolution[])node.read()) != null) {
         System.arraycopy(loaded, 0, solutions, 0, loaded.length);
      }

   }

   /**
    * Replaces the contents of the given choices in place; a null read leaves them untouched.
    */
   static void readChoices(ConfigNode node, AccChoices choices) throws StorageException {
      AccChoices loaded;
      if ((loaded = (AccChoices)node.read()) != null) {
         choices.clear();
         choices.putAll(loaded);
      }

   }

   /**
    * Always copies the three paths into the editor's selected division. settingsOnly true adds
    * glass, a new Finish, shutter, price modes, solutions and choices; false adds only the name
    * and print flag, which is what showLottoDialog needs on top of the copy constructor.
    */
   final void copyTo(DivisionEditor target, boolean settingsOnly) {
      String[] sourcePaths = this.paths;
      String[] targetPaths = target.selected.paths;
      System.arraycopy(sourcePaths, 0, targetPaths, 0, 3);
      if (settingsOnly) {
         target.selected.m_glass = this.m_glass;
         target.selected.m_finish = new Finish(this.m_finish);
         target.selected.m_shutter = this.m_shutter;
         target.selected.m_priceFin = this.m_priceFin;
         target.selected.m_priceSection = this.m_priceSection;
         System.arraycopy(this.getSolutions(), 0, target.selected.getSolutions(), 0, ArchiveIf.Kind.count());
         target.selected.getChoices().clear();
         target.selected.getChoices().putAll(this.getChoices());
      } else {
         target.selected.m_name = this.m_name;
         target.selected.m_bPrint = this.m_bPrint;
      }

   }

   /**
    * Reverse of copyTo for the scalar settings only: solutions and choices are not copied here,
    * and showLottoDialog copies them separately.
    */
   void copyFrom(DivisionEditor source) {
      String[] sourcePaths = source.selected.paths;
      String[] targetPaths = this.paths;
      System.arraycopy(sourcePaths, 0, targetPaths, 0, 3);
      this.m_name = source.selected.m_name;
      // A null glass from the editor becomes an empty string.
      this.m_glass = source.selected.m_glass == null ? "" : source.selected.m_glass;
      // The editor's Finish object itself is taken, not a new one as copyTo builds.
      this.m_finish = source.selected.m_finish;
      this.m_shutter = source.selected.m_shutter;
      this.m_priceFin = source.selected.m_priceFin;
      this.m_priceSection = source.selected.m_priceSection;
      this.m_bPrint = source.selected.m_bPrint;
   }

   /**
    * Opens the lot dialog on the first page, or on the second when openSecond is true, with the
    * solution page showing kind. Returns false without touching this division when showAt does not
    * return 1; otherwise applies the edits and returns true.
    */
   final boolean showLottoDialog(List<SolDivision> divisions, boolean openSecond, ArchiveIf.Kind kind) {
      if (this.dialog == null) {
         this.dialog = new LottoDialog(this, NorriNix.getInstance(), NorriNix.bundle.getString("Lotto"), TabbedDialog.FILES);
         this.editor = new DivisionEditor(true);
         this.solutionPage = new CompsSolutionPage(NorriNix.getInstance());
      }

      // Each call starts from a fresh copy with no windows, so edits left in an earlier cancelled
      // dialog do not carry over.
      this.editor.selected = new SolDivision((OrderDoc)null, this, false);
      // Lists the other divisions, compared by identity, so this one is left out.
      this.editor.divisions = divisions.stream().filter((division) -> {
         if (division != this) {
            return true;
         } else {
            return false;
         }
      }).collect(Collectors.toList());
      this.copyTo(this.editor, false);
      this.dialog.setPanel(this.editor);
      this.pending = true;
      // The three setPanel calls supply the division editor, the solution page and the accessory
      // choices page, in that order.
      this.solutionPage.setSolutions(NorriNix.getInstance().archive, this.editor.selected.getSolutions());
      this.solutionPage.loadCombo.setFolder(NorriNix.getInstance().getFolder(WinAidApp.solutionNames[1]));
      this.dialog.setPanel(this.solutionPage);
      this.solutionPage.kindList.setSelectedValue(kind, true);
      this.dialog.setPanel(this.editor.selected.getChoices().openDialog(NorriNix.getInstance()));
      if (this.dialog.showAt(openSecond ? 1 : 0) != 1) {
         return false;
      } else {
         // The wait cursor is shown while the edits are applied.
         NorriNix.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         // Copies the scalar settings first, then choices and solutions. applyFinish then pushes
         // the new finish to windows whose finish differs; update false leaves window.update
         // uncalled.
         this.copyFrom(this.editor);
         this.choices.clear();
         this.choices.putAll(this.editor.selected.getChoices());
         System.arraycopy(this.editor.selected.getSolutions(), 0, this.solutions, 0, ArchiveIf.Kind.count());
         this.applyFinish(false);
         ArchiveIf.clearErrors();
         NorriNix.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         return true;
      }
   }

   /**
    * Windows whose finish already equals the division finish are skipped, so a repeated call does
    * no work. The others get a new Finish built from the division one and have it applied with
    * flag value 7 and their order's current price; update true also refreshes each changed window.
    */
   final void applyFinish(boolean update) {
      Iterator iterator = this.windows.iterator();

      while(iterator.hasNext()) {
         ActualWindow window;
         if (!(window = (ActualWindow)iterator.next()).m_finish.equals(this.m_finish)) {
            window.m_finish = new Finish(this.m_finish);
            window.window.applyFinish(NorriNix.getInstance().archive, window.m_finish, (byte)7, window.order.m_currPrice);
            if (update) {
               window.update();
            }
         }
      }

   }

   /**
    * Runs the window-level applyFinish with updateKind on every window that has types; windows
    * where hasNoTypes is true are left alone.
    */
   final void applyPrice(byte updateKind) {
      this.windows.stream().filter((window) -> {
         if (!window.window.hasNoTypes()) {
            return true;
         } else {
            return false;
         }
      }).forEach((window) -> {
         window.applyFinish(updateKind);
      });
   }

   /**
    * Returns true when every active window writes its DXF into folder, and stops at the first
    * one that fails. With no active windows it returns true.
    */
   final boolean exportTo(ProgressDialog progress, String folder) {
      if (!this.windows.stream().filter((window) -> {
         return window.isActive();
      }).anyMatch((window) -> {
         if (!window.saveDxf(progress, this.m_name, folder)) {
            return true;
         } else {
            return false;
         }
      })) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Iterates over the live list, so windows added during iteration are reached as well.
    */
   @Override
   public Iterator<ActualWindow> iterator() {
      return new WindowIterator((byte)0);
   }

   /**
    * Reads the owner's list at each call instead of holding a snapshot.
    */
   final class WindowIterator implements Iterator {
      private int index;
      private SolDivision owner;

      private WindowIterator() {
         this.index = 0;
         this.owner = SolDivision.this;
      }

      @Override
      public final boolean hasNext() {
         if (this.index != this.owner.windows.size()) {
            return true;
         } else {
            return false;
         }
      }

      /**
       * Removes the element last returned by next and steps the index back so the following
       * element is not skipped; if called before next, the index becomes -1 and remove throws.
       */
      @Override
      public final void remove() {
         SolDivision.this.windows.remove(--this.index);
      }

      @Override
      public final Object next() {
         return this.owner.windows.get(this.index++);
      }

      /**
       * The byte argument is ignored; this only delegates to the private constructor.
       */
      WindowIterator(byte unused) {
         this();
      }
   }

   /**
    * Tabbed dialog for the lot editor that lets the current page be saved to storage and sets two
    * buttons after each commit.
    */
   static final class LottoDialog extends TabbedDialog<FormPanel> {
      private SolDivision owner;

      LottoDialog(SolDivision division, Frame frame, String title, int flags) {
         super(frame, title, flags);
         this.owner = division;
      }

      /**
       * Saves whichever page is current: the division page as a new SolDivision filled from the
       * editor, the solution page as the editor's solutions array, and any other page as the
       * accessory choices. Each goes through the editor copy's saveKind, which asks the user for
       * the location.
       */
      @Override
      public final void save() throws Exception {
         FormPanel page;
         if ((page = this.getCurrent().get()) instanceof DivisionEditor) {
            // A fresh division carries the edited settings without windows, and saveKind writes
            // its location into its paths[0].
            SolDivision division = new SolDivision();
            division.copyFrom(this.owner.editor);
            this.owner.editor.selected.importDivision(division);
         } else if (page instanceof CompsSolutionPage) {
            this.owner.editor.selected.importSolutions(this.owner.editor.selected.getSolutions());
         } else {
            this.owner.editor.selected.importChoices(this.owner.editor.selected.getChoices());
         }
      }

      /**
       * After the base commit succeeds, button 6 is disabled and button 7 is enabled only when
       * storage is writable and the user role is Admin; a failed base commit leaves both buttons
       * as they were.
       */
      @Override
      public final boolean commit(FormPanel page, boolean leaving) {
         if (!super.commit(page, leaving)) {
            return false;
         } else {
            this.setButtonEnabled(6, false);
            this.setButtonEnabled(7, NorriNix.getInstance().storage.isWritable() && NorriNix.getInstance().role == WinAidApp.Role.Admin);
            return true;
         }
      }
   }
}
