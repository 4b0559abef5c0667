/*
 * Checks that TabbedDialog stays on the current page when that page refuses to commit its data,
 * and that it calls commit with leaving set for the old page, then without it for the new one.
 */
package com.mirivia.swingEx.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class TabbedDialogTest {

	/** A page whose data is refused while refuse is set. */
	static class Page extends FormPanel {
		boolean refuse;

		Page(String title) {
			setTitle(title);
		}

		@Override
		public boolean tryCommit(boolean commit) {
			// refuse blocks only a real commit (commit true).
			return !(commit && refuse) && super.tryCommit(commit);
		}
	}

	@Test
	void pageRefusingItsDataStaysCurrent() {
		List<String> calls = new ArrayList<>();
		TabbedDialog<Page> dialog = new TabbedDialog<Page>(null, "", 0) {
			@Override
			public boolean commit(Page page, boolean leaving) {
				// Logs every call, before the dialog acts on it.
				calls.add((page == null ? "none" : page.getTitle()) + (leaving ? " left" : " entered"));
				return super.commit(page, leaving);
			}
		};
		Page a = new Page("a"), b = new Page("b");
		dialog.setPanel(a);
		dialog.setPanel(b);
		TabbedDataPane<?> tabs = (TabbedDataPane<?>) SwingUtilities.getAncestorOfClass(TabbedDataPane.class, a);
		a.refuse = true;
		tabs.setSelectedIndex(1);
		assertSame(a, dialog.getCurrent().get());
		// Only the calls from the first page being shown; a stays current and the refused change
		// adds no call.
		assertEquals(List.of("none left", "a entered"), calls);
		a.refuse = false;
		tabs.setSelectedIndex(1);
		assertSame(b, dialog.getCurrent().get());
		assertEquals(List.of("none left", "a entered", "a left", "b entered"), calls);
		dialog.dispose();
	}
}
