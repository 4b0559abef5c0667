/*
 * Describes a stock bar with an id, finish, material and length, plus a flag and a capacity. copy
 * makes a shallow clone, and the externalize methods write and read the six fields in one fixed
 * order.
 */
package BestFit;

import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Bar implements Utils.Copyable, Externalizable {
	static final long serialVersionUID = 1L;

	public Bar(){}
	
	public boolean flagged;
	public double length;
	public int capacity;
	public String material;
	public String m_id;
	public String m_finish;

	/**
	 * The capacity starts at 1000000 and the flag starts cleared. The no-argument constructor
	 * leaves both at their Java defaults.
	 */
	public Bar(String id, String finish, String material, double length) {
		flagged = false;
		this.material = material;
		capacity = 1000000;
		m_id = id;
		m_finish = finish;
		this.length = length;
	}

	/**
	 * Returns null instead of a copy if clone throws CloneNotSupportedException.
	 */
	@Override
	public final Utils.Copyable copy() {
		try {
			return (Bar) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(flagged);
		out.writeDouble(length);
		out.writeInt(capacity);
		out.writeObject(material);
		out.writeObject(m_id);
		out.writeObject(m_finish);
	}

	/**
	 * Reads the fields in the same order writeExternal writes them. Changing one order without the
	 * other mixes up the values.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		flagged = in.readBoolean();
		length = in.readDouble();
		capacity = in.readInt();
		material = (String) in.readObject();
		m_id = (String) in.readObject();
		m_finish = (String) in.readObject();
	}

}
