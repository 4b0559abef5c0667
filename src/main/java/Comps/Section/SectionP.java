/*
 * Abstract description of one profile piece, serialised field by field: its code, finish, use,
 * angles (held in radians), technical quotes and commercial prices. loadFromArchive locates the
 * profile and its use in a CompsArchive and has those keys update the given section and use
 * records. loadFromUse and loadCommercials copy values out of such records into the fields.
 * computePrice combines the stored prices, the finish record and the discount into figures written
 * on a KbnExporter. KbnExporter.export writes cut bars and pieces to a semicolon-separated .kbn
 * file. writeExternal and readExternal must keep the same field order, and readExternal gates
 * newer fields by the storage version.
 */
package Comps.Section;

import BestFit.BarItem;
import BestFit.BestFit;
import BestFit.FitItem;
import BestFit.PieceGroup;

import Comps.Accessory.Works;
import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPF;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.RecordFinish;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordUse;

import app.export.ListExporter;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.Data.MethodType;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

public abstract class SectionP implements Externalizable {
	static final long serialVersionUID = 1L;
	// se modifichi questa classe ricordati di aggiornare il controllo di versione al fondo in readExternal
	public static final byte RP_COMM = 1;
	public static final byte RP_TEC = 2;
	/**
	 * Numerically RP_ALL is RP_COMM OR RP_TEC (1 | 2 = 3).
	 */
	public static final byte RP_ALL = 3;

	@Data(control=Ctrl.ComboBoxI, format="Codice", required=true, tooltip="Serie")
	private String m_id;		// ID del profilo
	private String m_descrizione; // display name
	@Data(control=Ctrl.ComboBoxEx, format="Colore")
	String m_finish;		// finish utilizzato
	String m_ss;			// codice canaletta
	ArchiveIf.Use m_type;
	byte m_tipoPrezzo; // 0 => utilizza quello di sistema, altrimenti 1 per kg, altrimenti 2 per list price.

	// sia indicizzabile !!
	public enum Quote {
		/**
		 * The ordinal of each constant indexes m_quote, and the constructor sizes that array from
		 * values().length, so reordering or inserting constants changes which stored quote each
		 * one reads.
		 */
		alaBattuta,
		quotaTubolare,
		alaVetro
	}

	/**
	 * Also the value readExternal assigns for data stored before version 16, which carries no
	 * orientation.
	 */
	RecordSection.Orientation m_orientation = RecordSection.Orientation.o0;
	boolean m_bMirror;
	/**
	 * Millimetres; computePrice divides getLength() by 1000 to scale the per-metre finish cost.
	 */
	@Data(control=Ctrl.TextField, format="Lunghezza", min="30", methods = MethodType.getSet)
	double length;			// lunghezza utilizzata (mm.)
	double m_peso;			// peso utilizzato (Kg.)
	/**
	 * getM_angleL and setM_angleL expose this value in degrees, converting to and from the radians
	 * stored here.
	 */
	@Data(control=Ctrl.TextField, format="Angolo_SX", min="1", max="179", methods = MethodType.getSet)
	private double m_angleL;	// angolo sinistro (cioe' alto) rad.
	@Data(control=Ctrl.TextField, format="Angolo_DX", min="1", max="179", methods = MethodType.getSet)
	private double m_angleR;	// angolo destro (cioe' basso) rad.
	/**
	 * Always one slot per Quote constant when built by the constructor; copyFrom copies into this
	 * array element by element instead of sharing the source array.
	 */
	private double m_quote[];	// quotatura tecnica (indicizzabile)
	private int m_classT;		// da utilizzo
	private boolean m_bTermico;	// a.t. da serie
	private KeyP.Material m_mat = KeyP.Material.normal;
	private double m_controsagoma;// da utilizzo.

	private double m_resina;

	/**
	 * Set by loadCommercials as 1 - Utils.scale(s.m_discount, -1), so the factor (1 - m_discount)
	 * used in computePrice equals that scaled value.
	 */
	private double m_discount;	// da serie
	private double m_barLen;		// lunghezza barra preferenziale (commerciali)

	private double m_perimetroTotale;	// perimetro complessivo pezzo
	private double m_pricePerMl;	// price per metro lineare
	private double m_pricePerKg;	// costo x kg.
	private double m_pricePerKgT;	// costo x kg. (a taglio termico)
	private double m_supInVista;	// superficie in vista

	/**
	 * getDiffs returns this live list; copyFrom and loadCommercials clear and refill it, while
	 * readExternal replaces it only for version 26 and later.
	 */
	private ArrayList<Double> m_diffs = new ArrayList<Double>();


	/**
	 * Enums are stored as ordinal bytes, so m_type must be non-null, and reordering the enum
	 * constants changes what existing data means. The order of writes must match readExternal
	 * exactly.
	 */
	@Override public void writeExternal(ObjectOutput out) throws IOException {
	    out.writeObject(m_id);
	    out.writeObject(m_descrizione);
	    out.writeObject(m_finish);
	    out.writeObject(m_ss);
	    out.writeBoolean(m_bTermico);
	    out.writeInt(m_classT);
	    out.writeByte(m_mat.ordinal());
	    out.writeByte(m_type.ordinal());
	    out.writeByte(m_tipoPrezzo);

	    out.writeBoolean(m_bMirror);
	    out.writeByte(m_orientation.ordinal());

	    out.writeObject(m_quote);
	    out.writeDouble(m_angleL);
	    out.writeDouble(m_angleR);
	    out.writeDouble(m_barLen);
	    out.writeDouble(m_controsagoma);
	    out.writeDouble(m_discount);
	    out.writeDouble(length);
	    out.writeDouble(m_perimetroTotale);
	    out.writeDouble(m_peso);
	    out.writeDouble(m_pricePerMl);
	    out.writeDouble(m_pricePerKg);
	    out.writeDouble(m_pricePerKgT);

	    out.writeDouble(m_resina);
	    out.writeDouble(m_supInVista);

	    out.writeObject(m_diffs);
	}
	/**
	 * The Externalizable no-arg constructor runs first, so fields not read here keep their initial
	 * values. Data older than version 26 leaves m_diffs as the empty list from its initialiser.
	 */
	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
    	m_id = (String)in.readObject();
    	m_descrizione = (String)in.readObject();
    	m_finish = (String)in.readObject();
    	m_ss = (String)in.readObject();
    	m_bTermico = in.readBoolean();
    	m_classT = in.readInt();
    	// A stored byte outside the range of values() throws ArrayIndexOutOfBoundsException.
    	m_mat = KeyP.Material.values()[in.readByte()];
    	m_type = ArchiveIf.Use.values()[in.readByte()];
    	m_tipoPrezzo = in.readByte();

    	// Data below version 16 has no mirror or orientation bytes, so reading them would shift
    	// every later field.
    	if (StorageFactory.readVersion() < 16) {
    		m_bMirror = false;
    		m_orientation = RecordSection.Orientation.o0;
    	}
    	else {
    	    m_bMirror = in.readBoolean();
    	    m_orientation = RecordSection.Orientation.values()[in.readByte()];
    	}

    	m_quote = ( double[] )in.readObject();
    	m_angleL = in.readDouble();
    	m_angleR = in.readDouble();
    	m_barLen = in.readDouble();
    	m_controsagoma = in.readDouble();
    	m_discount = in.readDouble();
    	length = in.readDouble();
    	m_perimetroTotale = in.readDouble();
    	m_peso = in.readDouble();
    	m_pricePerMl = in.readDouble();
    	m_pricePerKg = in.readDouble();
	    m_pricePerKgT = in.readDouble();

	    m_resina = in.readDouble();
	    m_supInVista = in.readDouble();

    	if (StorageFactory.readVersion() >= 26) {
    		m_diffs = ( ArrayList<Double>)StorageFactory.readObject(in);
    	}
	}

	/**
	 * m_id and m_type stay null until set or loaded. A finish of "-" makes computePrice skip the
	 * finish lookup.
	 */
	public SectionP()
	{
		m_quote = new double[Quote.values().length];
		m_descrizione = new String();
		m_finish = "-";
	}
	public final String getID() { 	return m_id;	}
	public final void setID( String id ) { m_id = id; }
	public final String getDescrizione() {
		return m_descrizione;
	}
	public final boolean isMirror() { return m_bMirror; };
	public final RecordSection.Orientation getOrientation() { return m_orientation; }

	public final int getClassT() { return m_classT; }
	public final ArrayList<Double> getDiffs() { return m_diffs; }
	public final String getFinish() { return m_finish; }
	/**
	 * Returns null when the finish code is not found in the archive.
	 */
	public final Color getFinishColor(CompsArchive cc)
	{
		Color   c = null;
		KeyF    ks = new KeyF(m_finish), kf;

		if( (kf=(KeyF)ks.locate(cc)) != null)
			c = kf.m_rgb;

		return c;
	}
	public final boolean matchesUse(ArchiveIf.Use eu) { return m_type == eu; }

	public final boolean containsUse(EnumSet<ArchiveIf.Use> e) {
		return e.contains(m_type);
	}

	public final ArchiveIf.Use getType() { return m_type; }
	public final boolean isTermico() { return m_bTermico; }
	public final KeyP.Material getMaterial() { return m_mat; }

	public abstract short getSlotCount();
	public abstract short getSlotIndex();
	public abstract boolean isFlagged();

	public final String getSs() { return m_ss; }

	public final double[] getQuotes() { return m_quote; }
	public final double getQuote(Quote refQ) { return m_quote[refQ.ordinal()]; }
	public final double getAngleR() { return m_angleR; }
	public final double getAngleL() { return m_angleL; }
	public final double getBarLen() { return m_barLen; }
	public final double getControsagoma() { return m_controsagoma; }
	@Data(control=Ctrl.Indirect)
	public double getLength() { return length; }
	public final double getPeso() { return m_peso; }

	public final void setAngles( double lf, double rf ) { m_angleL = lf; m_angleR = rf; }

	/**
	 * Copies every serialised field except m_finish, so the target keeps its own finish. The
	 * quotes and the differences list are copied into this object's own storage, so later edits to
	 * b do not show here.
	 */
	public final void copyFrom( final SectionP b )
	{
		m_classT = b.m_classT;
		m_bMirror = b.m_bMirror;
		m_orientation = b.m_orientation;
		m_angleL = b.m_angleL;
		m_angleR = b.m_angleR;
		m_barLen = b.m_barLen;
		System.arraycopy(b.m_quote, 0, m_quote, 0, b.m_quote.length);
		m_bTermico = b.m_bTermico;
		m_mat = b.m_mat;
		m_controsagoma = b.m_controsagoma;
		m_descrizione = b.m_descrizione;
		m_discount = b.m_discount;
		m_id = b.m_id;
		m_ss = b.m_ss;
		length = b.length;
		m_tipoPrezzo = b.m_tipoPrezzo;
		m_peso = b.m_peso;
		m_pricePerKg = b.m_pricePerKg;
		m_pricePerKgT = b.m_pricePerKgT;
		m_pricePerMl = b.m_pricePerMl;
		m_perimetroTotale = b.m_perimetroTotale;
		m_resina = b.m_resina;
		m_supInVista = b.m_supInVista;
		m_type = b.m_type;

		m_diffs.clear();
		m_diffs.addAll(b.m_diffs);
	}


	// riporta le info da sezione e utilizzo
	final void loadFromUse(RecordSection s, RecordUse u)
	{
		// u.m_values is indexed by RecordUse.Values ordinals, which are mapped one by one onto the
		// Quote slots.
		m_controsagoma = u.m_values[RecordUse.Values.controsagoma.ordinal()];
		// quote
		m_quote[Quote.alaBattuta.ordinal()] = u.m_values[RecordUse.Values.alaBattuta.ordinal()];
		m_quote[Quote.alaVetro.ordinal()] = u.m_values[RecordUse.Values.alaVetro.ordinal()];
		m_quote[Quote.quotaTubolare.ordinal()] = u.m_values[RecordUse.Values.quotaTubolare.ordinal()];
		m_bMirror = s.m_bMirror;
		m_orientation = s.m_orientation;
		m_resina = s.m_resina;
		m_bTermico = s.m_termico;
		m_mat = s.m_mat;
		m_classT = u.m_classT;
	}

	/**
	 * i selects which commercial entry of the section is read through getCommercial. The
	 * differences list is replaced, not appended to.
	 */
	final void loadCommercials(RecordSection s, int i)
	{
		m_diffs.clear();
		m_diffs.addAll(s.m_differents);

		// commercials
		m_discount = 1. - Utils.scale(s.m_discount, -1);
		m_barLen = s.getCommercial(i, RecordSection.Commercials.barLen);
		m_peso = s.m_peso;
		m_pricePerKg = s.getCommercial( i, RecordSection.Commercials.Kg);
		m_pricePerKgT = s.getCommercial( i, RecordSection.Commercials.KgT);
		m_pricePerMl = s.getCommercial(i, RecordSection.Commercials.Ml);
		m_perimetroTotale = s.m_perimetroTotale;
		m_supInVista = s.m_superfVista;
	}


	final class ShapeSpec {
		byte useCode;
		ArchiveIf.Shape	m_shape;
		double	m_tickness;
		KeyP.Composite	m_comp;
	}

	// computa il prezzo del profilo.
	// PARAMs
	//	cc: archivio
	//	lPf: tipo prezzo di sistema
	//	priceIdx: modo di calcolo della finitura
	// RETURNs
	//	costo finitura scontato
	// SIDEs
	//	frame: prezzo unitario, costo, colore, barra
	public final double computePrice( CompsArchive cc, byte lPf, byte priceIdx, int i, KbnExporter frame )
	{
		// A non-zero m_tipoPrezzo overrides the system type lPf. For example, 1 gives 0 (per kg)
		// and 2 gives 1 (per linear metre), while 0 falls back to lPf.
		byte priceType = (byte)(m_tipoPrezzo>0 ? m_tipoPrezzo-1 : lPf);

    	// priceType > 0: prezzo per metro lineare, altrimenti per kg.
    	double	finishCost = 0.;

    	// Per-kg pricing uses the thermal-break rate when m_bTermico is set.
    	frame.unitPrice = priceType > 0 ? m_pricePerMl : (m_bTermico ? m_pricePerKgT : m_pricePerKg);
    	frame.lineCost = 0;
		{
			// With no finish, lineCost and the returned cost stay 0, and frame.finishColor and
			// frame.m_barLen keep whatever the frame already held.
			if( !m_finish.equals("-") )
			{
				KeyF	kF;

				if( (kF=(KeyF)new KeyF(m_finish).locate(cc)) != null )
				{
					RecordFinish	rF = new RecordFinish();
					boolean	bFinish = true;

					kF.update( cc, rF );
					frame.finishColor = kF.m_rgb;
					KeyPF	kPF;
					// A profile-and-finish entry supplies the bar length. Under linear-metre
					// pricing its own price replaces the unit price, and the finish costs below
					// are skipped.
					if( (kPF=(KeyPF)new KeyPF( m_id, m_finish ).locate( cc )) != null )
					{
						frame.m_barLen = kPF.m_barLen;
						if( priceType > 0 )
						{
							frame.unitPrice = kPF.m_price[ i ];
							bFinish = false;
						}
					}

					if( bFinish )
					{
						// Any priceIdx other than 0, 1 or 2 leaves lineCost and finishCost at 0.
						switch( priceIdx )
						{
						case 0: // price per Kg
							frame.lineCost = rF.m_priceKg[i] * m_peso;
							finishCost = rF.m_priceKg[i];
							break;
						case 1:	// price per perimetro estrusione
							frame.lineCost = rF.m_pricePerEst[i] * m_perimetroTotale;
							finishCost = rF.m_pricePerEst[i];
							break;
						case 2:	// price per superficie vista
							frame.lineCost = rF.m_priceSupVis[i] * m_supInVista;
							finishCost = rF.m_priceSupVis[i];
							break;
						}

						// Example: rF.m_priceKg[i] = 2.0 and m_peso = 1.5 give 3.0; with a length
						// of 2500 mm that becomes 3.0 × 2.5 = 7.5 before the discount.
						frame.lineCost *= getLength()/1000.;
					}
				}
			}
			frame.priceType = priceType;
		}

		// The same discount factor applies to the unit price, the line cost and the returned
		// finish cost. For example, m_discount = 0.1 turns 7.5 into 6.75.
		frame.unitPrice *= (1.0 - m_discount);
		frame.lineCost *= (1.0 - m_discount);

    	return finishCost * (1.0 - m_discount);
	}

	/**
	 * Leaves the description unchanged when the profile is not in the archive.
	 */
	public void loadDescription( CompsArchive cc )
	{
		KeyP	kp = new KeyP( m_id );

		if( (kp=(KeyP)kp.locate( cc )) != null )
			m_descrizione = kp.displayName( cc );
	}


	// carica descrizione e utilizzo (KeyP, KeyU)
	final boolean loadFromArchive( CompsArchive cc, RecordSection s, RecordUse cu,
							ArchiveIf.Use useDef, ShapeSpec ss )
	{
		// Returns false without touching s, cu or ss when the profile or its use is missing. With
		// Use.Empty, the first use found for the profile is taken instead of a specific one.
		boolean	b = true;
		KeyP	kP = new KeyP( m_id );
		KeyU	ku;

		if( (kP=(KeyP)kP.locate( cc )) == null )
			b = false;
		else if( (ku=(KeyU)(useDef != ArchiveIf.Use.Empty ? new KeyU( m_id, useDef ).locate( cc ) : new KeyU( m_id ).findFirst2( cc ))) == null )
				b = false;
			else
			{
				m_descrizione = kP.update( cc, s );
				ku.update( cc, cu );

				if( ss != null )
				{
					// prendo lo shape se richiesto
					ss.m_shape = kP.m_shape;
					ss.m_tickness = kP.m_tickness;
					ss.useCode = (byte)ku.m_use.ordinal();
					ss.m_comp = kP.m_accoppiato;
				}
			}

		return b;
	}

	/**
	 * Holds the results of computePrice in public fields and also writes .kbn files through
	 * export.
	 */
	public static class	KbnExporter	implements ListExporter {
		public double unitPrice;
		public double lineCost;
		public double m_barLen;
		public Color finishColor;
		public int priceType;

		/**
		 * The argument is not used.
		 */
		public KbnExporter(SectionP p) {}

		public KbnExporter() {}

		// scrive il file .kbn: una riga Bar per barra, poi Profile (ed eventuali Rec) per ogni pezzo
		@Override
		public void export(BestFit pFit, String path, String name, List<PieceGroup> groups, boolean detailed) {
			// Optional map read from Kaban.map in the fit's storage directory, translating series
			// codes. If the file is missing, the map stays empty and every code goes through
			// ArchiveIf.suffix.
			Properties	conv = new Properties();
			int		barIndex = 0;

			try (FileInputStream is = new FileInputStream(
					pFit.storageDir.getChild("Kaban.map").description());) {
					conv.load(is);
			} catch( IOException ex ) {}	// mappa codici facoltativa
			try( PrintWriter writer = new PrintWriter( new File(path, name+".kbn") ) )
			{
				for( PieceGroup pg : groups )
				{
					for( BarItem b: pg.m_barItems )
					{
						String	serie;

						serie = pg.m_id;
   						if( conv.containsKey( serie ) )
   							serie = conv.getProperty( serie );
   						else
   							serie = ArchiveIf.suffix(serie);
   						// barIndex runs on across all groups. The bar size is written times 10
   						// with no decimals, so a size of 6500 becomes 65000.
   						writer.println( "Bar;"+(barIndex++)+';'+
 								serie+
   								";"+pg.m_descr+
   								";"+Integer.toString(b.index)+
   								';'+pg.m_finish+
   								";"+String.format("%.0f", b.size*10.)+
   								";"+(b.locked ? "1" : "0")+
   								";" );
						// Each bar writes b.index copies of its layout, and each item is repeated
						// p.group times. For example, index 2 with items of group 3 and 1 gives 8
						// Profile lines.
						for( int i = 0; i < b.index; i++ )
   							for( FitItem p : b.getFitItems() )
	   							for( int j = 0; j < p.group; j++ )
	   							{
		   							writer.print( "Profile;" );
		   							writer.printf( "%.0f;", p.getTotalLength(pFit)*10.);
		   		   					writer.printf( "%.0f;", p.side.remainder()*10. );
		   		   					// Radians become tenths of a degree, padded to four digits, so
		   		   					// 45° is written as 0450.
		   		   					writer.printf( "%04.0f;", Math.toDegrees(p.m_angleL)*10. );
		   		   					writer.printf( "%04.0f;", Math.toDegrees(p.m_angleR)*10. );
		   							writer.print( pg.m_descr+";" );
		   							// Commas in the label and note are turned into '-' before
		   							// being written between semicolons.
		   							writer.print( p.side.m_label.replace(',', '-')+";" );
									writer.print( Integer.toString(p.side.m_wingIdx)+";" );
		   							writer.print( p.side.m_note.replace(',', '-')+";" );
		   							writer.print( p.side.m_client+";" );
		   							writer.print( p.side.m_rif+"."+p.side.m_edge+";" );
		   							writer.println( "0;0;0;0;;;;;;;" );

		   							// Rec lines appear only in detailed mode, and only for works
		   							// that are exported and fall inside the piece length. The
		   							// offset is in tenths, padded to five digits, so 123.4 becomes
		   							// 01234.
		   							if( detailed && !p.side.m_works.isEmpty() )
		   								for( Works w : p.side.m_works ) {
		   									if( w.isExported() && w.isInside( p.length )) {
			   								writer.print( "Rec;" );
			   								writer.print( w.id()+";" );
			   								writer.println( String.format( "%05.0f", w.getOffset()*10. )+";" );
		   									}
		   								}
	   							}
   							
					}
				}
			} catch( IOException ex ) { SystemHelper.logException(ex);  }
		}
	}

	// property: angle
	@Data(control=Ctrl.Indirect)
	public double getM_angleL()
	{
		// Example: a stored angle of π/4 is returned as 45.
		return Math.toDegrees( m_angleL );
	}
	@Data(control=Ctrl.Indirect)
	public void setM_angleL( double d )
	{
		m_angleL = Math.toRadians( d );
	}
	@Data(control=Ctrl.Indirect)
	public double getM_angleR()
	{
		return Math.toDegrees( m_angleR );
	}
	@Data(control=Ctrl.Indirect)
	public void setM_angleR( double d )
	{
		m_angleR = Math.toRadians( d );
	}

	/**
	 * Looks up the use type by its ordinal in the UF index. Returns def when there is no entry or
	 * the entry has no description.
	 */
	final String resolveDescription(
			CompsArchive cc,
			String	def	) {
		KeyR	kR;
		return (kR = (KeyR)cc.find( CompsArchive.Idxs.UF, new KeyR( (byte)m_type.ordinal() ))) != null &&
				kR.m_descr != null ? kR.m_descr : def;
	}

}
