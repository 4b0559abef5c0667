/*
 * An older combined record for section and accessory variations, kept so that old files can still
 * be read. copyInto turns a list of these into DiscountSection and DiscountAccessory objects, and
 * passes current objects through unchanged.
 */
package Comps.Discount;

import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

public class DiscountValue implements Externalizable {
		static final long serialVersionUID = 1L;

		private String m_name;			// id dell'entità 

		private List<String> m_ss;	

		private double m_var;
		private LocalDate m_time; 	// data di inserimento (creazione/modifica)
		private double[] m_vars = new double[3];
		private short m_kind;
		private short m_tipo;	// id datatipo_s
		private BitSet m_groups;

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(m_name);
			out.writeObject(m_ss);
			out.writeDouble(m_var);
			out.writeObject(m_time);
			out.writeObject(m_vars);
			out.writeShort(m_kind);
			out.writeShort(m_tipo);
			out.writeObject( m_groups );
		}

		@Override
		@SuppressWarnings("unchecked")
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			m_name = (String)in.readObject();
			m_ss =( List<String> ) StorageFactory.readObject(in);
			m_var = in.readDouble();
			// Streams up to version 40 hold a java.util.Date, which is converted to a LocalDate in
			// the system default zone.
			if ( StorageFactory.readVersion() > 40)
				m_time = (LocalDate) in.readObject();
			else
				m_time = ((Date) in.readObject()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			m_vars = (double[]) in.readObject();
			m_kind = in.readShort();
			m_tipo = in.readShort();
			m_groups = (BitSet) in.readObject();
		}
	
	//
	// converte i vecchi DiscountValue in DiscountSection / DiscountAccessory
	// tm è la lista di destinazione, ss quella letta
	public static void copyInto(List tm, List ss ) {
		tm.clear();
		// Only the first element decides: an empty list, or one starting with current objects, is
		// copied unchanged.
		if ( ss.isEmpty() || !(ss.get(0) instanceof DiscountValue) )
			tm.addAll( ss );
		else
			ss.stream().forEach( v_ -> {
				Discount s;
				DiscountValue v = (DiscountValue) v_;
				// A null class set marks a section record. Any other record becomes an accessory.
				if ( v.m_groups == null ) {	// sezioni
					s = new DiscountSection();
					((DiscountSection)s).m_ss = v.m_ss;
					((DiscountSection)s).m_kind = v.m_kind;
					((DiscountSection)s).m_tipo = v.m_tipo;
					((DiscountSection)s).m_var = v.m_var;
				} else {
					s = new DiscountAccessory();
					((DiscountAccessory)s).m_groups = v.m_groups;
					((DiscountAccessory)s).m_ss = v.m_ss.get(0);
				}
				s.m_name = v.m_name;
				s.m_time = v.m_time;
				// The variations are copied. m_ss and m_groups still refer to the objects read
				// from the file.
				s.m_vars = Arrays.copyOf(v.m_vars, v.m_vars.length);
				tm.add( s );
			});
	}

}
