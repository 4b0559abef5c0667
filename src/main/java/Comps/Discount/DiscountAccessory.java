/*
 * An accessory price variation limited to one system code, or to all systems, and to a set of
 * commercial class indexes. appliesTo decides whether it matches an accessory, and applyVariation
 * scales a price by the three variations. getValue feeds the table columns, and getValues returns
 * a flat array of values. The system and class set are written after the base fields.
 */
package Comps.Discount;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;

public class DiscountAccessory extends Discount implements Utils.Copyable {
	static final long serialVersionUID = 1L;

	@Data( control=DataPanel.Ctrl.ComboBoxEx, format="Sistema" )
	String m_ss;	// tutti "()" | "sigla"
	@Data( control=DataPanel.Ctrl.CheckList, required=true, format="ClassC", toggles = Data.Toggle.selectAll)
	@Column(hidden = true)
	BitSet m_groups = new BitSet();		// classi commerciali valide

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(m_ss);
		out.writeObject(m_groups);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		m_ss = (String) StorageFactory.readObject(in);
		m_groups = (BitSet) in.readObject();
	}

	@Override
	final public Utils.Copyable copy() {
		try {
			DiscountAccessory s = (DiscountAccessory) clone();
			// clone copies fields shallowly, so the array and the BitSet are duplicated to keep
			// the copies independent. A String can be shared.
			s.m_vars = m_vars.clone();
			s.m_groups = (BitSet) m_groups.clone();
			s.m_ss = m_ss;
			return s;
		} catch (CloneNotSupportedException ex) {
		}
		return null;
	}

	public DiscountAccessory() {
		// "()" stands for every system in appliesTo.
		m_ss = "()";
	}

	/**
	 * Matches when the system is "()" or equal to ss, and the class bit is set. With "()" and bits
	 * {2,5}, group 5 matches and group 3 does not.
	 */
	final public boolean appliesTo(String ss, int group) {
		if ((m_ss.equals("()") || ss.equals( m_ss) ) && m_groups.get(group))
			return true;
		return false;
	}

	final public double applyVariation(double f ) {
		// The price is multiplied by Utils.compoundPercent over the three variations.
		return f * Utils.compoundPercent(m_vars, 1);
	}

	@Override
	final public Object[] getValues() {
		// Five values: name, system and the three variations.
		Object[] o = new Object[5];
		for (int i = 0; i < 5; i++) {
			Object s = null;
			switch (i) {
			case 0:
				s = m_name;
				break;
			case 1:
				s = m_ss;
				break;
			case 2:
			case 3:
			case 4:
				s = m_vars[i - 2];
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
		case 1: return m_ss;
		case 2: return m_time;
		case 3: return DataPanel.formatValues( m_vars );
		default:
			break;
		}
		// Indexes beyond 3 have no column.
		throw new NoSuchMethodException() ;
	}

}
