/*
 * Key for system records that carries a display name, serialized after the inherited fields.
 * systemCombo lists the default entries and then the systems matching this key. It can keep only
 * the systems for which an accessory of a given type exists.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive.Defaults;
import Comps.compsarchive.CompsArchive.Idxs;

import com.beldenex.db.KeyId;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.stream.Stream;

public class KeyY extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> {
	static final long serialVersionUID = 1L;

	private String m_name;

	static {
		ResourceBundle.getBundle( "Comps.Res" );
	}

	@Override
	public void writeExternal( ObjectOutput out ) throws IOException {
		super.writeExternal( out );
		// The name is written after the superclass fields, and readExternal reads it back in the
		// same order.
		out.writeObject( m_name );
	}

	@Override
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.readExternal( in );
		m_name = (String) in.readObject();
	}

	public final ItemListModel<ComboItem<String>> systemCombo( CompsArchive ar, EnumSet<Defaults> idDefaults, KeyA.AccType filter ) {
		return new ItemListModel<>( Stream.concat(
				CompsArchive.defaultCombos( idDefaults ),
				Utils.toStream( ar.iterateMatches( this ) ).filter( y -> {
					// A null filter keeps every system.
					if( filter == null )
						return true;
					else {
						// Probes for an accessory whose type is the filter and whose code prefix
						// equals the system's prefix; typeIdOrder compares only those two parts.
						KeyT kT = new KeyT( filter, ArchiveIf.prefix( y.id() ) );
						return kT.findWith( ar, KeyT.typeIdOrder ) != null;
					}
				} ).map( yK -> new ComboItem<>( ArchiveIf.prefix( yK.id() ), ( (KeyY) yK ).m_name ) ) ) );
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return Idxs.Systems;
	}
}
