/*
 * A price variation for sections, filtered by systems, material type and use kind. It also holds
 * an extra amount m_var, which is either added in kg or returned as an absolute value. appliesTo
 * checks the filters in order, and applyVariation computes the adjusted value. m_apply and m_bAbs
 * are transient, so they are not serialized and return to their defaults after reading.
 */
package Comps.Discount;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyP;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiscountSection extends Discount implements Utils.Copyable {
	static final long serialVersionUID = 1L;

	@Data( control=DataPanel.Ctrl.CheckList, required=true, toggles = Data.Toggle.inPane)
	List<String>	m_ss; 	// sistemi

	/**
	 * The last entry "----" is the default index for m_tipo and m_kind. appliesTo treats that
	 * index as no filter.
	 */
	final static String[]	m_typeS					// id datatipo_s
	= { res.getString("Termico"), KeyP.Material.normal.toString(),
		KeyP.Material.wood.toString(), KeyP.Material.others.toString(), "----" },
		
		m_uses = {
		res.getString("Blind_"), res.getString("CT"), res.getString("Rinf_"), res.getString("Normali"),
		"----" };

	@Data( control=DataPanel.Ctrl.TextField, format="Currency")
	double m_var = 0;	// variazione
	@Data( control=DataPanel.Ctrl.ComboBox, format="Impiego")
	short m_kind = (short) (m_uses.length - 1);
	@Data( control=DataPanel.Ctrl.ComboBox, format="Tipo")
	short m_tipo = (short) (m_typeS.length - 1);	// id datatipo_s

	@Data( control=DataPanel.Ctrl.CheckList, toggles=Data.Toggle.inPane, required=true, 
			options={"ml","kg","kgt","fin"}
	)
	transient short m_apply		// mlFin, kg, kgTot, fin
			= (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) ;
	@Data( control=DataPanel.Ctrl.CheckBox, format="Assoluto")
	transient boolean m_bAbs; 	// si ignora la variazione %

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal( out );
		out.writeObject(m_ss);
		out.writeDouble(m_var);
		out.writeShort(m_kind);
		out.writeShort(m_tipo);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal( in);
		m_ss =(List<String>) StorageFactory.readObject(in);
		m_var = in.readDouble();
		m_kind = in.readShort();
		m_tipo = in.readShort();
	}

	@Override
	final public Utils.Copyable copy() {
		try {
			// clone is shallow. The variations array and the systems list are duplicated so that
			// edits to the copy stay separate.
			DiscountSection s = (DiscountSection) clone();
			s.m_vars = m_vars.clone();
			s.m_ss = new ArrayList<>(m_ss);
			return s;
		} catch (CloneNotSupportedException ex) {
		}
		return null;
	}

	public DiscountSection() {
		m_ss = new ArrayList<String>();
	}

	public final boolean appliesTo(final List<String> ss, final KeyP.Material m,
			final boolean bTT, final ArchiveIf.Use kind ) {
		// At least one system must appear in both lists. An empty m_ss therefore never matches.
		if (!m_ss.stream().anyMatch(s -> ss.stream().anyMatch(ss_ -> s.equals(ss_))))
			return false;

		// per materiale
		switch (m_tipo) {
		case 0:		// termico
			if (m == KeyP.Material.normal && bTT)
				break;
			return false;
		case 1:		// normale, non termico
			if (m == KeyP.Material.normal && !bTT)
				break;
			return false;
		case 2:		// wood
			if (m == KeyP.Material.wood)
				break;
			return false;
		case 3:		// altri
			if (m == KeyP.Material.others)
				break;
			return false;
		}

		// per tipo impiego
		if (m_kind == 3) 			// altri
			return Arrays.stream(ArchiveIf.defaultUses ).anyMatch( u -> {
				if ( u == kind )
					return true;
				return false;
			} ) ? false : true;
		if (m_kind < 3)
			return kind == ArchiveIf.defaultUses[m_kind] ?
					true : false;
		return true;
	}

	// valore assoluto oppure f, aumentato di m_var se in kg, per le variazioni %
	final public double applyVariation(double f, boolean bInKg, int nq ) {
		// In absolute mode m_var is returned as is and the variations are ignored.
		if (m_bAbs)
			return m_var;
		
		// Values in kg get m_var added before scaling: f 10 with m_var 2 becomes 12, then is
		// multiplied. An f near zero is left unshifted.
		if ( bInKg && !Utils.isNear(f, 0.) )		// in kg
			f += m_var;
		return f * Utils.compoundPercent(m_vars, 1);
	}

	@Override
	final public Object[] getValues() {
		// Eight values: name, first system, three variations, m_var, use label and type label.
		Object[] o = new Object[8];
		for (int i = 0; i < 8; i++) {
			Object s = null;
			switch (i) {
			case 0:
				s = m_name;
				break;
			case 1:
				s = m_ss.get(0);
				break;
			case 2:
			case 3:
			case 4:
				s = m_vars[i - 2];
				break;
			case 5:
				s = m_var;
				break;
			case 6:
				s = m_uses[m_kind];
				break;
			case 7:
				s = m_typeS[m_tipo];	// id datatipo_s
				break;
			}
			o[i] = s;
		}
		return o;
	}
	
	@Override
	public Object getValue(int idx ) throws NoSuchMethodException {
		switch ( idx ) {
		case 0: return m_name;
		case 1: return m_ss.get(0);
		case 2: return m_time;
		case 3: return DataPanel.formatValues( m_vars );
		case 4: return Utils.formatCurrency( m_var );
		case 5: return m_uses[m_kind];
		case 6: return m_typeS[m_tipo];
		}
		// Indexes beyond 6 have no column.
		throw new NoSuchMethodException() ;
	}

}
