/*
 * Stores per-material reference offsets m_refA and m_refB and a directory string. The fields are
 * editable through their Data annotations and are serialized as the directory followed by the two
 * offsets. The Materials enum lists the materials and shows each one by its localized resource
 * name.
 */
package BestFit;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class MaterialParam implements Externalizable {
	static final long serialVersionUID = 1L;
	static final ResourceBundle res = ResourceBundle.getBundle("BestFit.Res");

	/**
	 * The constant ordinals index CropperParams.materials, so reordering the constants changes
	 * which entry each material maps to.
	 */
	public static enum Materials {
		Alluminio, Legno, Altro;
		@Override
		public final String toString() {
			return MaterialParam.res.getString(name());
		}

	}

	@Data(control = DataPanel.Ctrl.TextField, format = "Testa")
	public double m_refA;
	@Data(control = DataPanel.Ctrl.TextField, format = "Coda")
	public double m_refB;
	@Data(control = DataPanel.Ctrl.TextField, format = "Dir")
	public String m_dir;

	public MaterialParam() {
		m_dir = new String();
		m_refA = m_refB = 50.0;
	}

	public MaterialParam(final MaterialParam other) {
		m_dir = other.m_dir;
		m_refA = other.m_refA;
		m_refB = other.m_refB;
	}

	/**
	 * The write order must match readExternal exactly.
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(m_dir);
		out.writeDouble(m_refA);
		out.writeDouble(m_refB);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		m_dir = (String) in.readObject();
		m_refA = in.readDouble();
		m_refB = in.readDouble();
	}
}
