/*
 * Holds a series' name, code and label, serialized in the order name, code, label; both methods
 * must keep that order. toString shows the name.
 */
package Comps.Scheme;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class SeriesList implements Externalizable {
	static final long serialVersionUID = 1L;

	private String name,label,code;

	static {
		// Loads the resource bundle when the class initialises; the returned bundle is not kept.
		ResourceBundle.getBundle("Comps.Res");
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(name);
		out.writeObject(code);
		out.writeObject(label);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
		name=(String)in.readObject();
		code=(String)in.readObject();
		label=(String)in.readObject();
	}

	@Override
	public String toString() {
		return name;
	}
}
