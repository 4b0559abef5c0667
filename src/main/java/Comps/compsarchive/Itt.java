/*
 * Describes one test entry by a code and a lab index. Its labels are read from the archive's
 * translations and the lab description from the Lab index. Only the code and the lab are written
 * when persisting.
 */
package Comps.compsarchive;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Itt implements TableData, Externalizable {
	static final long serialVersionUID = 1L;
	@Data(control = DataPanel.Ctrl.ComboBox, format = "Nome", required = true)
	public String name = "";
	@Data(control = DataPanel.Ctrl.TextField, format = "Valore")
	public String value = "";
	@Data(control = DataPanel.Ctrl.TextField, format = "N_Prova")
	public String number = "";
	private String labDescr = "";
	public String m_code = "";
	@Data(control = DataPanel.Ctrl.ComboBoxEx, format = "Lab", methods = Data.MethodType.fromTo)
	private int m_lab;

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_code);
		out.writeInt(m_lab);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Streams written at storage versions below 34 carry name, value and number instead of the
		// code. Those strings are loaded and m_code keeps its empty default.
		if (StorageFactory.readVersion() < 34) {
			name = (String) in.readObject();
			value = (String) in.readObject();
			number = (String) in.readObject();
		} else m_code = (String) in.readObject();
		m_lab = in.readInt();
	}

	@Data(control = DataPanel.Ctrl.Indirect)
	public Integer fromM_lab() {
		return m_lab == -1 ? null : m_lab;
	}

	@Data(control = DataPanel.Ctrl.Indirect)
	public int toM_lab(ComboItem item) {
		final Integer ch = (Integer) item.value;
		return ch == null ? -1 : ch;
	}

	/**
	 * Looks up the lab through a KeyR built from m_lab and returns "" when the archive has no such
	 * entry.
	 */
	public final String getLabDescription(final CompsArchive archive) {
		KeyR ext;
		if ((ext = (KeyR) archive.find(CompsArchive.Idxs.Lab, new KeyR(m_lab))) == null) return "";
		return ext.m_descr;
	}

	/**
	 * The translation key is the prefix X$ plus the code, so code T1 gives X$T1. The Y and W texts
	 * follow the same pattern.
	 */
	public final String getXText(final CompsArchive archive) {
		return archive.translate(new StringBuilder("X$").append(m_code).toString());
	}

	public final String getYText(final CompsArchive archive) {
		return archive.translate(new StringBuilder("Y$").append(m_code).toString());
	}

	public final String getWText(final CompsArchive archive) {
		return archive.translate(new StringBuilder("W$").append(m_code).toString());
	}
}
