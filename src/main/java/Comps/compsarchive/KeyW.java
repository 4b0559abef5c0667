/*
 * Key for works records, shown with the works icon. groupWorksCombo loads the record of each
 * matching work and keeps the works of the requested group. It labels each one with the
 * description of its macro record, looked up in index M.
 */
package Comps.compsarchive;

import Comps.ArchiveIf.DocType;
import Comps.compsarchive.CompsArchive.Idxs;
import Comps.compsarchive.CompsArchive.Sets;

import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyW extends KeyIconEx {
	static final long serialVersionUID = 1L;

	public KeyW() {}

	public KeyW( String id ) {
		setId( id );
	}

	@Override
	final Icon buildIcon( JComponent root, int size ) {
		return DocType.Lavorazioni.getIcon();
	}

	public final Stream<ComboItem<String>> groupWorksCombo( CompsArchive ar, int group ) {
		// A negative group returns an empty stream without reading the archive.
		if( group < 0 )
			return Stream.empty();
		else
			return Utils.toStream( ar.iterateMatches( this ) ).map( w -> {
				// Each work gets its own record, because the couple holds it until the later
				// filter and map steps read it.
				RecordWorks rw = new RecordWorks();
				w.update( ar, rw );
				return new Couple<>( w, rw );
			} ).filter( rec -> group == rec.getSecond().m_group )
					.map( rec -> {
						KeyR kr = (KeyR) ar.find( Idxs.M, new KeyR( rec.getSecond().m_macro ) );
						// The id serves as both value and key; when no macro record is found, the
						// text is empty.
						return new ComboItem<>( rec.getFirst().id(), rec.getFirst().id(), null == kr ? "" : kr.m_descr );
					} );
	}
	
	@Override
	protected final CompsArchive.Sets getRecordType() {
		return Sets.worksSet;
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return Idxs.W;
	}
}
