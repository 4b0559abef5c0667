/*
 * One row of available stock bars, a length and a count, edited through the annotated table
 * fields.
 */
package BestFit;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Crop implements TableData, Externalizable {
	static final long serialVersionUID = 1L;
	@Data(format = "Lunghezza", control = DataPanel.Ctrl.TextField)
	public double len; /** lunghezza della barra */
	@Data(min = "1", format = "Howmany", control = DataPanel.Ctrl.TextField)
	public int howmany; /** quantita' di barre */

	public Crop() { }
	public Crop(double len, int howmany) { this.len = len; this.howmany = howmany; }
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Written as a double, then an int; readExternal must keep this order.
		out.writeDouble(len);
		out.writeInt(howmany);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		len = in.readDouble();
		howmany = in.readInt();
	}
}
