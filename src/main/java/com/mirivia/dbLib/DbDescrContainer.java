/*
 * Base for objects that carry a localized description and sort by it, ignoring case, with entries
 * that have no text for the current language placed first.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;

public abstract class DbDescrContainer implements DbDescrIf, Comparable {
	@Override
	public int compareTo(Object o) {
		// Any argument that is not a DbDescrContainer throws ClassCastException.
		DbDescrContainer other = (DbDescrContainer) o;
		boolean nT = description == null || description.toString() == null, nO = other.description == null
				|| other.description.toString() == null;
		// Null text sorts first: null against "abc" gives -1, "abc" against null falls through to
		// 1, and two nulls give 0.
		if (nT || nO) {
			if (nT && nO)
				return 0;
			if (nT)
				return -1;
		} else
			return description.toString().compareToIgnoreCase(other.description.toString());
		return 1;
	}

    @Data(control = DataPanel.Ctrl.TextArea, format = "Descrizione",methods = Data.MethodType.getSet)
	@Column(name = "descr", process = Column.Process.descr)
	public LocalizedString description = new LocalizedString();
}
