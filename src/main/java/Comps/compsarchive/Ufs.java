/*
 * Pairs a Uf value with the list of section codes it applies to, both edited through @Data
 * controls. writeExternal writes the double and then the list, and readExternal reads them back in
 * that order, taking the list through StorageFactory.readObject. fromSections and toSections give
 * the table its conversions between a section entry and a ValueHolder.
 */
package Comps.compsarchive;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Uf value with the list of sections it applies to.
 */
public class Ufs implements TableData, Externalizable
{
	static final long serialVersionUID = 1L;

	/**
	 * Externalizable needs this public no-argument constructor to rebuild the object before
	 * readExternal.
	 */
	public Ufs() {
	}

	/**
	 * The given list is stored, not copied, so later changes by the caller show up here.
	 */
	public Ufs(double uf, List<String> sections) {
		this.uf = uf;
		this.sections = sections;
	}
	@Data(control = DataPanel.Ctrl.Table, required=true, methods=Data.MethodType.fromTo)
	public List<String> sections = new ArrayList<String>();
	@Data(control = DataPanel.Ctrl.TextField, format = "UfPrompt",min="0")
	public double uf;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeDouble(uf);
		out.writeObject(sections);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		uf=in.readDouble();
		sections=(List)StorageFactory.readObject(in);

	}
	@Data(control = DataPanel.Ctrl.Indirect)
	public Function fromSections(){
		// Each call returns a new function. The toSections function casts its input to ValueHolder
		// and throws ClassCastException on anything else.
		return (t) -> new ValueHolder(t);
	}
	@Data(control = DataPanel.Ctrl.Indirect)
	public Function toSections(){
		return (t) -> ((ValueHolder)t).get();
	}
}
