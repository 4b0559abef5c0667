/*
 * Copies user-chosen properties from a window on the clipboard onto the window edited in the
 * property tree. The choices come from a checklist built once per tree and kept in pasteChoices,
 * with one item per Idx constant in declaration order. Each ticked property is copied field by
 * field. Finish sides are gathered in a bit mask and reapplied together, some properties request
 * one full window update, and the tree then commits.
 */
package NorriNix;

import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.checklist.Selectable;
import com.mirivia.utils.ResourceHandler;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JScrollPane;

final class PastePropertiesAction extends AbstractAction {
	private PropertyTree.PropertyTreeView owner;

	PastePropertiesAction(PropertyTree.PropertyTreeView view, String name, Icon icon) {
		super(name, icon);
		this.owner = view;
	}

	public final void actionPerformed(ActionEvent event) {
		ArrayList copied;
		// A null list means nothing is stored on the clipboard for this window, so the action does
		// nothing; otherwise element 0 is the source window.
		if ((copied = NorriNix.getInstance().clipboard.getAllOf(this.owner.tree.window)) != null) {
			ActualWindow source = (ActualWindow) copied.get(0);
			if (this.owner.tree.pasteChoices == null) {
				// Built only on first use and cached on the tree, so later pastes reuse the same
				// checklist with its current ticks.
				this.owner.tree.pasteChoices = new CheckList(Arrays.stream(PropertyTree.Idx.values()).map((idx) -> {
					CheckItem item = new CheckItem(idx.toString(), true);
					// These five constants are shown but disabled and unticked, so they are never
					// pasted through this checklist.
					if (idx == PropertyTree.Idx.idxName || idx == PropertyTree.Idx.idxCtg || idx == PropertyTree.Idx.idxTT || idx == PropertyTree.Idx.idxSS || idx == PropertyTree.Idx.idxDB) {
						item.setEnabled(false);
						item.setSelected(false);
					}

					// Every constant declared after idxSS starts unticked but stays editable; the
					// enabled ones before it start ticked.
					if (idx.compareTo(PropertyTree.Idx.idxSS) > 0) {
						item.setSelected(false);
					}

					return item;
				}));
				this.owner.tree.pasteChoices.installPopupListener();
			}

			boolean needsUpdate = false;
			// bit mask of the finish sides to reapply: 1 internal, 2 external, 4 accessories
			byte finishFlags = 0;
			// The checklist is shown for confirmation only when m_bPastePar is set, and cancelling
			// returns before any field changes; otherwise the current ticks are applied silently.
			if (NorriNix.getInstance().m_bPastePar && !NorriNix.getInstance().confirm(new JScrollPane(this.owner.tree.pasteChoices), ResourceHandler.String.BTN_PASTE.toString())) {
				return;
			}

			try {
				PropertyTree.Idx[] indexes;
				int count = (indexes = PropertyTree.Idx.values()).length;

				for (int n = 0; n < count; ++n) {
					PropertyTree.Idx idx = indexes[n];
					Selectable option;
					// Looking items up by ordinal relies on the list holding one item per constant
					// in the same order.
					if ((option = (Selectable) this.owner.tree.pasteChoices.getModel().getElementAt(idx.ordinal())).isSelected()) {
						switch (idx) {
							case idxName:
								this.owner.tree.window.m_name = source.m_name;
								break;
							case idxHM:
								this.owner.tree.window.quantity = source.quantity;
								break;
							case idxDim:
								// Dimensions are not copied field by field: the source's computed
								// size is applied to the target as a point.
								this.owner.tree.window.applyPoint(source.window.computeSize());
								break;
							case idxRif:
								this.owner.tree.window.m_rif = source.m_rif;
								break;
							case idxFinInt:
								this.owner.tree.window.m_finish.m_finInt = source.m_finish.m_finInt;
								finishFlags |= 1;
								break;
							case idxFinExt:
								this.owner.tree.window.m_finish.m_finExt = source.m_finish.m_finExt;
								finishFlags |= 2;
								break;
							case idxFinAcc:
								this.owner.tree.window.m_finish.m_finAcc = source.m_finish.m_finAcc;
								finishFlags |= 4;
								break;
							case idxPLX:
								this.owner.tree.window.m_minMeasureX = source.m_minMeasureX;
								this.owner.tree.window.m_maxMeasureX = source.m_maxMeasureX;
								this.owner.tree.window.m_stepX = source.m_stepX;
								break;
							case idxPLY:
								this.owner.tree.window.m_minMeasureY = source.m_minMeasureY;
								this.owner.tree.window.m_maxMeasureY = source.m_maxMeasureY;
								this.owner.tree.window.m_stepY = source.m_stepY;
								break;
							case idxNote:
								this.owner.tree.window.m_note = source.m_note;
								break;
							case idxCtg:
								this.owner.tree.window.m_ctg = source.m_ctg;
								break;
							case idxAc:
								this.owner.tree.window.m_acousticClass = source.m_acousticClass;
								needsUpdate = true;
								break;
							case idxCE:
								this.owner.tree.window.selectedCe = source.selectedCe;
								break;
							case idxMinQ:
								this.owner.tree.window.m_minQ = source.m_minQ;
								break;
							case idxMinOff:
								this.owner.tree.window.m_minOfficina = source.m_minOfficina;
								break;
							case idxMinPosa:
								this.owner.tree.window.m_minPosa = source.m_minPosa;
								break;
							case idxMinA:
								this.owner.tree.window.discount = source.discount;
								break;
							case idxLock:
								this.owner.tree.window.fixedTime = source.fixedTime;
								break;
							case idxScale:
								this.owner.tree.window.scaleIndex = source.scaleIndex;
								break;
							case idxPrint:
								this.owner.tree.window.bSelected = source.bSelected;
								break;
							case idxAdapt:
								this.owner.tree.window.bEnabled = source.bEnabled;
								break;
							case idxSh:
								this.owner.tree.window.frameAccessory = source.frameAccessory;
								needsUpdate = true;
								break;
							case idxCs:
								this.owner.tree.window.glassAccessory = source.glassAccessory;
								needsUpdate = true;
								break;
							case idxFSC:
								this.owner.tree.window.extraCost = source.extraCost;
								break;
							case idxExp:
								// Copies of the source expenses are appended to the existing list
								// rather than replacing it, so pasting twice adds each one twice.
								source.expenses.forEach((expense) -> {
									this.owner.tree.window.expenses.add((Expense) expense.copy());
								});
								break;
							default:
								break;
						}
					}
				}

				// Finishes are reapplied once for all changed sides; pasting internal and
				// accessory finishes gives the mask 1 | 4 = 5.
				if (finishFlags != 0) {
					this.owner.tree.window.window.applyFinish(NorriNix.getInstance().archive, this.owner.tree.window.m_finish, finishFlags, this.owner.tree.orderDoc.m_currPrice);
				}

				// Only idxAc, idxSh and idxCs set this flag, and it is checked after the loop, so
				// update runs at most once.
				if (needsUpdate) {
					this.owner.tree.window.update();
				}

				// The commit runs after every confirmed paste, even when no item was ticked.
				this.owner.tree.tryCommit(false);
			} catch (Comps.ArchiveException e) {
				NorriNix.getInstance().reportError(e);
			}
		}

	}
}
