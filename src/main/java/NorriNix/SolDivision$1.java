package NorriNix;

import Comps.WinAidApp;
import Comps.compsarchive.CompsSolutionPage;

import com.mirivia.swingEx.dialogs.FormPanel;
import com.mirivia.swingEx.dialogs.TabbedDialog;

import java.awt.Frame;

final class SolDivision$1 extends TabbedDialog<FormPanel> {
   private SolDivision owner;

   SolDivision$1(SolDivision division, Frame frame, String title, int flags) {
      super(frame, title, 16);
      this.owner = division;
   }

   /**
    * Saves what the current page edits. Division settings go through a new, windowless
    * SolDivision, so no windows are written.
    */
   @Override
   public final void save() throws Exception {
      FormPanel page;
      if ((page = (FormPanel)this.getCurrent().get()) instanceof DivisionEditor) {
         SolDivision division = new SolDivision();
         division.copyFrom(this.owner.editor);
         this.owner.editor.selected.importDivision(division);
      } else if (page instanceof CompsSolutionPage) {
         this.owner.editor.selected.importSolutions(this.owner.editor.selected.getSolutions());
      } else {
         this.owner.editor.selected.importChoices(this.owner.editor.selected.getChoices());
      }
   }

   @Override
   public final boolean commit(FormPanel page, boolean flag) {
      if (!super.commit(page, flag)) {
         return false;
      } else {
         // After a commit, button 6 is disabled, and button 7 is enabled only when storage is
         // online and the role is Admin.
         this.setButtonEnabled(6, false);
         this.setButtonEnabled(7, NorriNix.getInstance().storage.isWritable() && NorriNix.getInstance().role == WinAidApp.Role.Admin);
         return true;
      }
   }
}
