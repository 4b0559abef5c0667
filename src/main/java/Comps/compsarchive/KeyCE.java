/*
 * Archive key for CE documents: every size reuses the CE document-type icon, the text key is the
 * id prefixed with "E$", and the key belongs to the CE index and the ceSet record set.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;
import com.beldenex.db.Translatable;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyCE extends KeyIconEx implements Translatable {

	static final long serialVersionUID = 1L;

	public KeyCE() { }
	public KeyCE(String descr) { setId(descr); }

	@Override
	final Icon buildIcon(JComponent root, int size) {
		return ArchiveIf.DocType.CE.getIcon();
	}

	@Override
	public final String getTextKey() {
		return "E$" + id();
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return CompsArchive.Idxs.CE;
	}

	@Override
	protected final CompsArchive.Sets getRecordType() {
		return CompsArchive.Sets.ceSet;
	}

}
