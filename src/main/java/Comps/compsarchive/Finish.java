/*
 * Groups three linked finish codes, internal, external and accessory, each a required combo field
 * in the dialog, and gives them value equality through equals and hashCode.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

/**
 * raccoglie codici finiture collegati
 */
public class Finish implements Externalizable {
	static final long serialVersionUID = 1L;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, required = true, format = "Col_Int_")
	public String m_finInt;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, required = true, format = "Col_Est_")
	public String m_finExt;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, required = true, format = "Col_Acc_")
	public String m_finAcc;

	/**
	 * Writes external, accessory and internal in that order, which differs from the declaration
	 * order. readExternal must follow the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_finExt);
		out.writeObject(m_finAcc);
		out.writeObject(m_finInt);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_finExt=(String) in.readObject();
		m_finAcc=(String) in.readObject();
		m_finInt= (String) in.readObject();
	}

	/**
	 * Sets every code to "-" so that an instance made this way has no null codes.
	 */
	public Finish() {
		m_finInt = m_finExt = m_finAcc = "-";
	}

	public Finish(String m_finInt, String m_finExt, String m_finAcc) {
		this.m_finInt = m_finInt;
		this.m_finExt = m_finExt;
		this.m_finAcc = m_finAcc;
	}

	public Finish(Finish other) {
		m_finInt = other.m_finInt;
		m_finExt = other.m_finExt;
		m_finAcc = other.m_finAcc;
	}

	/**
	 * Two instances are equal when all three codes match by String.equals. hashCode combines the
	 * same three fields with multiplier 71, so equal objects share a hash.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Finish)) return false;
		final Finish second = (Finish) obj;
		if (!second.m_finAcc.equals(m_finAcc) || !second.m_finExt.equals(m_finExt) || !second.m_finInt.equals(m_finInt)) return false;
		return true;
	}

	public int hashCode() {
		int hash = 3;
		hash = 71 * hash + Objects.hashCode(this.m_finInt);
		hash = 71 * hash + Objects.hashCode(this.m_finExt);
		hash = 71 * hash + Objects.hashCode(this.m_finAcc);
		return hash;
	}
}
