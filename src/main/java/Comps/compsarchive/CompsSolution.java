/*
 * Holds one profile solution: a list of SectionInp entries plus enum-valued choices for kind,
 * layout, two GbPos positions, Sof settings, styles and Tubol values, along with flags indexed by
 * Sof ordinal. writeExternal and readExternal stream these fields in one fixed sequence, so the
 * two must change together. Enums travel as ordinal bytes, so reordering or inserting constants
 * changes how stored data is read back. Static helpers turn GbPos into streams of ComboItem
 * entries, and the nested Shape enum ties each layout to an ArchiveIf shape, a way and the kinds
 * it is disabled for.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;
import Comps.Section.SectionInp;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.combo.ComboItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

public class CompsSolution implements Externalizable {
	static final long serialVersionUID = 1;

	/**
	 * Loaded when the class initializes; the GbPos and Shape constructors read their labels from
	 * this bundle.
	 */
	static ResourceBundle	res = ResourceBundle.getBundle("Comps.Res") ;
	
	static final ImageIcon groundIcon = new ImageIcon(CompsSolution.class.getResource("/Comps/img/L a terra.gif"));
	List<SectionInp> sections ;

	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order of these writes must match readExternal exactly, because the stream carries no
		// field names.
		out.writeObject(sections) ;
		out.writeObject(m_ss) ;
		out.writeBoolean(m_bInfL) ;
		// Each enum is written as one byte holding its ordinal, so ordinals above 127 would come
		// back negative from readByte.
		out.writeByte(m_kind.ordinal()) ;
		out.writeByte(m_posGBSash.ordinal()) ;
		out.writeByte(m_posGBFix.ordinal()) ;
		out.writeByte(m_sashOnFrameExt.ordinal());
		out.writeByte(m_sashOnFrameInt.ordinal());
		out.writeByte(layout.ordinal()) ;
		out.writeByte(m_styleOpen.ordinal()) ;
		out.writeByte(m_styleFix.ordinal()) ;
		out.writeByte(styleFrameExt.ordinal());
		out.writeByte(styleFrameInt.ordinal());
		out.writeObject(flags);
		out.writeByte(m_tubolSash.ordinal()) ;
		out.writeByte(m_tubolMullionOpen.ordinal()) ;
		out.writeByte(m_tubolMullionFix.ordinal()) ;
		out.writeByte(m_tubolFrame.ordinal()) ;
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Sections are read through StorageFactory rather than in.readObject, even though
		// writeExternal writes them with plain writeObject.
		sections = (List<SectionInp>)StorageFactory.readObject(in);
		m_ss = (String) in.readObject() ;
		m_bInfL = in.readBoolean() ;
		// An ordinal outside the current constants throws ArrayIndexOutOfBoundsException here and
		// stops the read.
		m_kind = ArchiveIf.Kind.values()[in.readByte()] ;
		m_posGBSash = GbPos.values()[in.readByte()] ;
		m_posGBFix = GbPos.values()[in.readByte()] ;
		m_sashOnFrameExt =  ArchiveIf.Sof.values()[in.readByte()] ;
		m_sashOnFrameInt =  ArchiveIf.Sof.values()[in.readByte()] ;
		layout = Shape.values()[in.readByte()] ;
		m_styleOpen = ArchiveIf.Style.values()[in.readByte()] ;
		m_styleFix = ArchiveIf.Style.values()[in.readByte()] ;
		styleFrameExt = ArchiveIf.Style.values()[in.readByte()] ;
		styleFrameInt = ArchiveIf.Style.values()[in.readByte()] ;
		// older versions stored the flags one boolean at a time
		if( StorageFactory.readVersion() < 36 ) {
			for( int i=0 ; i < ArchiveIf.Sof.antaNo.ordinal() ; i++ )
				flags[i] = in.readBoolean() ;
		}else {
			flags =(boolean[]) in.readObject();
		}
		m_tubolSash = ArchiveIf.Tubol.values()[in.readByte()] ;
		m_tubolMullionOpen = ArchiveIf.Tubol.values()[in.readByte()] ;
		m_tubolMullionFix = ArchiveIf.Tubol.values()[in.readByte()] ;
		m_tubolFrame = ArchiveIf.Tubol.values()[in.readByte()] ;
		
	
	}
	
	/**
	 * Needed by Externalizable; apart from layout (Li) and the all-false flags, every field stays
	 * null until readExternal fills it.
	 */
	public CompsSolution() {}

	/**
	 * Defaults depend on the kind: a Shutter gets sash GbPos no and layout Ze, while any other
	 * kind gets internal and Zi; flags stay all false.
	 */
	public CompsSolution(ArchiveIf.Kind kind) {
		m_ss = new String() ;
		m_bInfL = true ;
		m_kind = kind ;
		m_posGBFix = GbPos.internal ;
		m_posGBSash = m_kind == ArchiveIf.Kind.Shutter ? GbPos.no : GbPos.internal ;
		layout = m_kind == ArchiveIf.Kind.Shutter ? Shape.Ze : Shape.Zi ;
		m_sashOnFrameInt = ArchiveIf.Sof.antaSormonto ;
		m_sashOnFrameExt = ArchiveIf.Sof.antaSormonto ;
		m_styleFix = ArchiveIf.Style.normal ;
		styleFrameInt = ArchiveIf.Style.normal ;
		styleFrameExt = ArchiveIf.Style.normal ;
		m_styleOpen = ArchiveIf.Style.normal ;
		m_tubolFrame = ArchiveIf.Tubol.normale ;
		m_tubolMullionOpen = ArchiveIf.Tubol.normale ;
		m_tubolMullionFix = ArchiveIf.Tubol.normale ;
		m_tubolSash = ArchiveIf.Tubol.normale ;
		sections = new ArrayList<>() ;

	}
	/**
	 * Element values of flags are copied into this object's own array, for this array's length;
	 * sections gets a new list, so adding to it leaves src untouched, but the SectionInp objects
	 * are shared.
	 */
	public final void copyFrom(CompsSolution src) {
		m_bInfL = src.m_bInfL ;
		m_kind = src.m_kind ;
		m_posGBFix = src.m_posGBFix ;
		m_posGBSash = src.m_posGBSash ;
		m_sashOnFrameInt = src.m_sashOnFrameInt ;
		m_sashOnFrameExt = src.m_sashOnFrameExt ;
		m_ss = src.m_ss ;
		layout = src.layout ;
		m_styleFix = src.m_styleFix ;
		styleFrameInt = src.styleFrameInt ;
		styleFrameExt = src.styleFrameExt ;
		m_styleOpen = src.m_styleOpen ;
		System.arraycopy(src.flags, 0, flags, 0, flags.length);
		m_tubolFrame = src.m_tubolFrame ;
		m_tubolMullionOpen = src.m_tubolMullionOpen ;
		m_tubolMullionFix = src.m_tubolMullionFix ;
		m_tubolSash = src.m_tubolSash ;
		sections = new ArrayList<>(src.sections); 

	}
	/**
	 * An entry equal to sect is replaced at its current position; otherwise sect is appended at
	 * the end.
	 */
	public final void addSection( SectionInp sect) {
		int pos ;
		if( (pos=sections.indexOf(sect)) < 0 )
			sections.add(sect);
		else
			sections.set(pos, sect) ;
	}
	
	/**
	 * Returns the text of the stored entry that equals s, not of s itself, or null when no entry
	 * matches.
	 */
	public final String sectionText( SectionInp s ) {
		return sections.stream()
				.filter(x -> x.equals(s))
				.map(SectionInp::toString)
				.findFirst()
				.orElse(null);
	}
	
	public final ArchiveIf.Shape getShape() {return layout.shape;}
	public final ArchiveIf.Way getWay() {return layout.way;}
	/**
	 * True only for the four Inf layouts.
	 */
	public final boolean isInferior() {return isInferior( layout ) ; }
	/**
	 * True for the L layouts, Li, Le, LiInf and LeInf.
	 */
	public final boolean isRestricted() {return isRestricted( layout ) ; }
	/**
	 * True only for TiInf and TeInf, the two layouts mapped to Tinf.
	 */
	public final boolean hasLowerT() {return layout.shape == ArchiveIf.Shape.Tinf ; }
	static boolean isInferior( CompsSolution.Shape lo ) {
		return lo == CompsSolution.Shape.TiInf
		|| lo == CompsSolution.Shape.TeInf
		|| lo == CompsSolution.Shape.LiInf
		|| lo == CompsSolution.Shape.LeInf ;
	}
	static boolean isRestricted( CompsSolution.Shape lo ) {
		return lo == CompsSolution.Shape.Le
		|| lo == CompsSolution.Shape.Li
		|| lo == CompsSolution.Shape.LiInf
		|| lo == CompsSolution.Shape.LeInf ;
	}
	/**
	 * Picks the flag stored at the ordinal of the exterior or interior Sof; that Sof must come
	 * before antaNo, since the array has exactly antaNo.ordinal() entries.
	 */
	public final boolean isOverlap(boolean exterior) { return flags[ exterior ? m_sashOnFrameExt.ordinal() : m_sashOnFrameInt.ordinal() ]; } ;

	/**
	 * One item per GbPos, with the constant as the value, an empty string, the localized
	 * description and the icon.
	 */
	static public Stream<ComboItem<GbPos>> gbPosItems(){
		return Arrays.stream( GbPos.values() )
				.map( x -> new ComboItem<GbPos>( x, "", x.getDescr(), x.icon)) ;
	}
	/**
	 * Value 0 means default and each GbPos is shifted by one, so internal gives 1, external 2 and
	 * no 3; callers must subtract one to recover the ordinal.
	 */
	static public Stream<ComboItem<Byte>> gbPosItemsWithDefault(){
		return Stream.concat(
				Stream.of( new ComboItem<Byte>( (byte)0, res.getString("Default"), "", ArchiveIf.defaultIcon)),
				Arrays.stream( GbPos.values())
						.map(x -> new ComboItem<Byte>( (byte)(x.ordinal() + 1), x.getDescr(), "", x.icon))) ;
	}
	
	/**
	 * Each constant takes its description from the bundle by key and its icon from /Comps/img/
	 * when the enum initializes.
	 */
	public enum GbPos {
		internal("Interno", "Fermavetro interno.gif"), external("Esterno", "Fermavetro esterno.gif"), no("Infilare", "Infilare.gif") ;
		private final String descr ;
		private GbPos( String id, String file ) {
			this.descr = res.getString(id) ;
			icon = new ImageIcon(ArchiveIf.class.getResource("/Comps/img/" + file)) ;
		}
		private final ImageIcon icon ;
		public final String getDescr() {return descr;}
	}
	/**
	 * The id serves both as bundle key and icon name, so Li reads key "L-I" and loads
	 * /Comps/img/L-I.gif.
	 */
	enum Shape {
		Li("L-I", ArchiveIf.Shape.L, ArchiveIf.Way.internalWay,
				EnumSet.of( ArchiveIf.Kind.Shutter, ArchiveIf.Kind.InternalDoor))
		,Zi("Z-I", ArchiveIf.Shape.Z, ArchiveIf.Way.internalWay,
				EnumSet.of( ArchiveIf.Kind.Shutter ))
		,Ti("T-I",ArchiveIf.Shape.T, ArchiveIf.Way.internalWay,
				EnumSet.of( ArchiveIf.Kind.Slide, ArchiveIf.Kind.Lift, ArchiveIf.Kind.Shutter, ArchiveIf.Kind.InternalDoor))
		,Le("L-E", ArchiveIf.Shape.L, ArchiveIf.Way.externalWay,
				EnumSet.of( ArchiveIf.Kind.Slide, ArchiveIf.Kind.Lift, ArchiveIf.Kind.InternalDoor))
		,Ze("Z-E", ArchiveIf.Shape.Z, ArchiveIf.Way.externalWay,
				EnumSet.of( ArchiveIf.Kind.Slide, ArchiveIf.Kind.Lift ))
		,Te("T-E",ArchiveIf.Shape.T, ArchiveIf.Way.externalWay,
				EnumSet.of( ArchiveIf.Kind.Shutter, ArchiveIf.Kind.InternalDoor))
		,LiInf("L_INF-I",ArchiveIf.Shape.Linf, ArchiveIf.Way.internalWay, null )
		,TiInf("T_INF-I",ArchiveIf.Shape.Tinf, ArchiveIf.Way.internalWay, null )
		,LeInf("L_INF-E", ArchiveIf.Shape.Linf, ArchiveIf.Way.externalWay, null )
		,TeInf("T_INF-E",ArchiveIf.Shape.Tinf, ArchiveIf.Way.externalWay, null )
		;
		Shape( String id, ArchiveIf.Shape sh,ArchiveIf.Way way, EnumSet<ArchiveIf.Kind> dis ) {
			this.str = res.getString(id) ;
			this.icon = new ImageIcon(CompsSolution.class.getResource("/Comps/img/" + id + ".gif")) ;
			shape = sh ;
			this.way = way ;
			// A null set becomes an empty one, so the four Inf layouts report isDisabled false for
			// every kind.
			disable = ( dis == null ? EnumSet.noneOf(ArchiveIf.Kind.class) : dis) ;
		}
		private final ImageIcon icon ;
		private final String str ;
		private final ArchiveIf.Shape shape ;
		private final ArchiveIf.Way way ;
		private final EnumSet<ArchiveIf.Kind> disable ;
		@Override
		public final String toString() { return str ; }
	    final ImageIcon	getIcon() { return icon ; }
	    public final boolean isDisabled(ArchiveIf.Kind k) { return disable.contains(k) ; }

	} ;
	/**
	 * Only the no-arg constructor keeps this value; the kind constructor always overwrites it.
	 */
	Shape layout = Shape.Li ;

	/**
	 * Holds one flag for each Sof constant that comes before antaNo, as read by isOverlap.
	 */
	boolean	flags[] = new boolean[ArchiveIf.Sof.antaNo.ordinal()] ;
	public ArchiveIf.Sof m_sashOnFrameExt ;
	public ArchiveIf.Sof m_sashOnFrameInt ;
	// Dati di serramento
	public ArchiveIf.Kind		m_kind ;
	public GbPos m_posGBFix ;
	public GbPos m_posGBSash ;
	public String m_ss ;
	public  boolean	m_bInfL ;  // quote sopra (false), sotto (true)

			
	public ArchiveIf.Style m_styleFix ;
	public ArchiveIf.Style styleFrameInt ;
	public ArchiveIf.Style styleFrameExt ;
	public ArchiveIf.Style m_styleOpen ;

		 		
	public ArchiveIf.Tubol m_tubolSash ;
	public ArchiveIf.Tubol 	m_tubolMullionOpen ;
	public ArchiveIf.Tubol 	m_tubolMullionFix ;
	public ArchiveIf.Tubol m_tubolFrame ;

}
