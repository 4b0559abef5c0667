/*
 * Key for series records in the components archive, holding a quote reference, a box (cassonetto)
 * type and a set of flag bits on top of the inherited id and offset. When externalized, the quote
 * and the box type share one byte, and the flag BitSet follows it. Static helpers turn the T2cp
 * constants into combo items. comboItems lists the default entries and then the series matching
 * this key, describing each one by loading its RecordSeries. The index and record-set methods tie
 * the key to the series index and the series set.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;
import Comps.ArchiveIf.DocType;
import Comps.ArchiveIf.Kind;
import Comps.ArchiveIf.Quote;
import Comps.ArchiveIf.Sof;
import Comps.compsarchive.CompsArchive.Defaults;
import Comps.compsarchive.CompsArchive.Idxs;
import Comps.compsarchive.CompsArchive.Sets;

import com.beldenex.db.Translatable;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class KeyS extends KeyIconEx implements Translatable {
	static final long serialVersionUID = 1L;
	static final ResourceBundle res = ResourceBundle.getBundle( "Comps.Res" );
	/**
	 * Bit i is set when the Flags constant with ordinal i applies; hasFlag reads it, and the
	 * dialog edits it as a combo box over Flags.
	 */
	@Data( control = Ctrl.ComboBoxEx, enumClass = Flags.class )
	private BitSet m_flags;

	/**
	 * Each constant carries the icon shown in its combo item; toString looks up the localized
	 * label by constant name in the Comps.Res bundle.
	 */
	public enum T2cp {
		Default( ArchiveIf.defaultIcon ),
		RiportoT( new ImageIcon( KeyS.class.getResource( "/Comps/img/T2A.gif" ) ) ),
		Riporto( new ImageIcon( KeyS.class.getResource( "/Comps/img/Rip.gif" ) ) );
		private final ImageIcon icon;

		T2cp( ImageIcon icon ) {
			this.icon = icon;
		}

		@Override
		public final String toString() {
			return res.getString( name() );
		}
	}

	public enum Cassonetto {
		No,
		Squadrato_a_90_,
		Squadrato_a_45_,
		Bombato;

		@Override
		public final String toString() {
			return res.getString( name() );
		}
	}

	/**
	 * Each label is built once from the resource bundle when the enum loads; for the three
	 * coupling flags it is the coupling text followed by the sash label from Sof.
	 */
	public enum Flags {
		T2cps( res.getString( "Accoppiamento" ) + Sof.antaSormonto.getLabel() ),
		T2cpc( res.getString( "Accoppiamento" ) + Sof.antaComplanare.getLabel() ),
		T2cpds( res.getString( "Accoppiamento" ) + Sof.antaDoppioSormonto.getLabel() ),
		rrSD( res.getString( "Inversione_PB" ) ),
		rpScor( res.getString( "Usa_riporto_per" ) ),
		rpPI( Kind.InternalDoor.toString() ),
		preCamera( res.getString( "Tipo_giunto" ) ),
		termico( res.getString( "Termico" ) ),
		ignoreAc( res.getString( "IgnoreAc" ) ),
		woodOrPVC( res.getString( "Material" ) ),
		diffSide( res.getString( "DiffSide" ) );

		private final String descr;

		private Flags( String descr ) {
			this.descr = descr;
		}

		@Override
		public final String toString() {
			return descr;
		}
	}

	@Data( control = Ctrl.ComboBoxEx, format = "Riferimento_quota" )
	public Quote m_qAcc = Quote.Qt1;
	@Data( control = Ctrl.ComboBoxEx, format = "Cassonetto" )
	public Cassonetto m_cassType = Cassonetto.No;

	@Override
	public void writeExternal( ObjectOutput out ) throws IOException {
		super.writeExternal( out );
		// Packs both enums into one byte: the quote ordinal minus one goes in the low two bits and
		// the box ordinal from bit 2 up. A quote of ordinal 2 with Bombato (ordinal 3) gives (2-1)
		// | 3<<2 = 13. The round trip holds only for quote ordinals 1 to 4.
		out.writeByte( m_qAcc.ordinal() - 1 | m_cassType.ordinal() << 2 );
		out.writeObject( m_flags );
	}

	@Override
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.readExternal( in );
		byte b = in.readByte();
		// Unpacks in reverse: 13 >> 2 = 3 gives Bombato, and (13 & 3) + 1 = 2 gives the quote
		// back.
		m_cassType = Cassonetto.values()[ b >> 2 ];
		m_qAcc = Quote.values()[ ( b & 3 ) + 1 ];
		// The BitSet is read after the byte because writeExternal writes it after the byte.
		m_flags = (BitSet) in.readObject();
	}

	public KeyS() {}

	/**
	 * Sets the offset to -1 and starts with an empty flag set sized for the Flags constants.
	 */
	private KeyS( String m_id, Quote m_qAcc, Cassonetto m_cassType, BitSet m_flags, int m_offset ) {
		setId( m_id );
		setOffset( -1 );
		this.m_qAcc = m_qAcc;
		this.m_cassType = m_cassType;
		this.m_flags = new BitSet( Flags.values().length );
	}

	public KeyS( String m_id ) {
		this( m_id, Quote.Qt1, Cassonetto.No, null, -1 );
	}

	/**
	 * m_flags must already be set, as the String constructor and readExternal do; the no-argument
	 * constructor leaves it null.
	 */
	public final boolean hasFlag( Flags flag ) {
		return m_flags.get( flag.ordinal() );
	}

	@Override
	public final String getIdValue() {
		return ArchiveIf.suffix( id() );
	}

	@Override
	final Icon buildIcon( JComponent root, int size ) {
		return DocType.Serie.getIcon();
	}

	/**
	 * Each item uses the localized label as both its value and its text, and Default is left out.
	 */
	public static Stream<ComboItem<String>> nonDefaultT2cpItems() {
		return Arrays.stream( T2cp.values() ).filter( t2cp -> t2cp != T2cp.Default ).map( t2cp -> new ComboItem<>( t2cp.toString(), "", t2cp.toString(), t2cp.icon ) );
	}
	
	/**
	 * Unlike nonDefaultT2cpItems, the value here is the enum constant itself, and Default is
	 * included.
	 */
	public static Stream<ComboItem<T2cp>> t2cpItems() {
		return Arrays.stream( T2cp.values() ).map( t2cp -> new ComboItem<>( t2cp, "", t2cp.toString(), t2cp.icon ) );
	}

	/**
	 * Each series yields an item valued by its id and labelled with the system name, a space and
	 * the description; distinct drops repeats as judged by ComboItem equality.
	 */
	public final Stream<ComboItem<String>> comboItems( CompsArchive ar, EnumSet<Defaults> idDefaults, boolean addDesc ) {
		// One RecordSeries is reused for every series; update refills it just before each item is
		// built, so each label reads the fields of its own series.
		RecordSeries rs = new RecordSeries();
		return Stream.concat(
				CompsArchive.defaultCombos( idDefaults ),
				Utils.toStream( ar.iterateMatches( this ) ).map( s -> {
					String d = s.update( ar, rs );
					if( false )
						return new ComboItem<>( ArchiveIf.prefix( s.id() ), rs.m_system );
					return new ComboItem<>( s.id(), rs.m_system + ' ' + d );
				} ).distinct() );

	}

	@Override
	public final String getTextKey() {
		// Text entries for series are keyed by "Z$" plus the id, so id "AB" gives "Z$AB".
		return "Z$" + id();
	}

	@Override
	protected final CompsArchive.Sets getRecordType() {
		return Sets.seriesSet;
	}

	@Override
	public final CompsArchive.Idxs getIndexKind() {
		return Idxs.Series;
	}
}
