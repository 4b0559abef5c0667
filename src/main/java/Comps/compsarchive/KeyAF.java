/*
 * Keys the link between an accessory id and a finish code, ordered first by id and then by finish
 * code. It writes the code after the base key data. It can also build a combo model listing the
 * finish codes the archive matches for this key.
 */
package Comps.compsarchive;

import com.beldenex.db.KeyEx;
import com.beldenex.db.Keyed;
import com.beldenex.db.Translatable;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.stream.Stream;

public class KeyAF extends KeyEx<CompsArchive.Idxs, CompsArchive.Sets> implements Translatable{
	static final long serialVersionUID = 1L;
	private String finishCode;

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(finishCode);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		finishCode = (String) in.readObject();
	}

	public KeyAF() {
	}

	private KeyAF(String code, String finishCode, int side) {
		setId(code);
		this.finishCode = finishCode;
		this.setOffset(-1);
	}

	public KeyAF(String accId, String finish) {
		this(accId, finish, -1);
	}

	public KeyAF(String accId) {
		this(accId, "", -1);
	}

	@Override
	public final int compareId(Keyed obj) {
		final KeyAF accFin = (KeyAF) obj;
		int res;
		// When ids tie, the finish code decides, so one accessory can appear once per finish.
		if ((res = super.compareId(obj)) == 0) res = finishCode.compareTo(accFin.finishCode);
		return res;
	}

	@Override
	public final String getTextKey() {
		// The translation key is C$ followed by the id and the finish code with no separator, so
		// id A1 with finish RAL gives C$A1RAL.
		return new StringBuilder("C$").append(this.id()).append(this.finishCode).toString();
	}
	
	public final ItemListModel<ComboItem<String>> buildComboModel(final CompsArchive archive, final EnumSet<CompsArchive.Defaults> defaultCombos) {
		// Default entries come first. Each matched key then becomes an item built from its finish
		// code, passed twice, and its display name from the archive.
		return new ItemListModel<>(Stream.concat(CompsArchive.defaultCombos(defaultCombos) , Utils.toStream(archive.iterateMatches(this)).map(obj -> new ComboItem<>(((KeyAF) obj).finishCode, ((KeyAF) obj).finishCode, obj.displayName(archive)))));
	}

	@Override
	protected final CompsArchive.Sets getRecordType() {
		return CompsArchive.Sets.afSet;
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return CompsArchive.Idxs.AF;
	}
	@Override
	public int compareTo(Keyed<CompsArchive.Idxs> o){
		return compareId(((Keyed) o));
	}
}
