/*
 * Holds one cropper's settings: the name and label, the scrap allowances, the truncation limits
 * and reference quote, one MaterialParam per material, and the set of enabled best-fit methods.
 * The constructor fills in defaults. writeExternal writes the fields in a fixed order, and
 * readExternal reads them back in that same order. For fields that older formats lacked or stored
 * differently, readExternal checks StorageFactory.readVersion and substitutes a default or
 * converts the old encoding.
 */
package BestFit;

import Comps.ArchiveIf;

import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.ResourceBundle;

public class CropperParams implements Externalizable {
	static final long serialVersionUID = 1L;
	static private ResourceBundle res = ResourceBundle.getBundle("BestFit.Res");
	public String m_name;
	public boolean m_bUseCrop;
	public double m_scrap45;
	public double m_scrap90;
	public ArchiveIf.Quote m_refTrunc = ArchiveIf.Quote.Qt1;
	public double m_truncBounded;
	public double m_truncCurve;
	public double m_minTrunc90;
	public double m_minTrunc45;
	public double m_maxTrunc;
	public boolean m_bTruncOver90;
	public boolean m_bOppositeVerse;
	public BitSet m_bestFitMethods;
	public String label;

	/**
	 * Indexed by MaterialParam.Materials ordinal, so the array length equals the number of enum
	 * constants.
	 */
	public MaterialParam[] materials;
	ArrayList<Integer> indexes;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_name);
		out.writeBoolean(m_bUseCrop);
		out.writeDouble(m_scrap45);
		out.writeDouble(m_scrap90);
		out.writeObject(materials);
		// Stored as ordinal minus one, and readExternal adds one back before indexing values(), so
		// the two offsets must change together.
		out.writeInt(m_refTrunc.ordinal() - 1);
		out.writeDouble(m_truncBounded);
		out.writeDouble(m_truncCurve);
		out.writeDouble(m_minTrunc90);
		out.writeDouble(m_minTrunc45);
		out.writeDouble(m_maxTrunc);
		out.writeBoolean(m_bTruncOver90);
		out.writeBoolean(m_bOppositeVerse);
		out.writeObject(m_bestFitMethods);
		out.writeObject(label);
		out.writeObject(indexes);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_name = (String) in.readObject();
		m_bUseCrop = in.readBoolean();
		m_scrap45 = in.readDouble();
		m_scrap90 = in.readDouble();
		materials = (MaterialParam[]) in.readObject();
		final int i = in.readInt();
		m_refTrunc = ArchiveIf.Quote.values()[i + 1];
		m_truncBounded = in.readDouble();
		// Formats before version 10 have no separate curve truncation, so no double is consumed
		// and the curve value copies the bounded one.
		if (StorageFactory.readVersion() < 10) {
			m_truncCurve = m_truncBounded;
		} else {
			m_truncCurve = in.readDouble();
		}
		m_minTrunc90 = in.readDouble();
		m_minTrunc45 = in.readDouble();
		m_maxTrunc = in.readDouble();
		m_bTruncOver90 = in.readBoolean();
		m_bOppositeVerse = in.readBoolean();
		// The old int is widened with & 0xFFFFFFFFL so a negative mask does not set bits 32 to 63
		// through sign extension.
		if (StorageFactory.readVersion() < 41) {
			// older versions stored the methods as an int bit mask
			final int m_bestFit = in.readInt();
			// A mask of 5 sets bits 0 and 2.
			m_bestFitMethods = BitSet.valueOf(new long[] { m_bestFit & 0xFFFFFFFFL });
		} else {
			m_bestFitMethods = (BitSet) in.readObject();
		}
		label = (String) in.readObject();
		// Formats before version 14 hold no index list, so an empty list keeps indexes non-null.
		if (StorageFactory.readVersion() < 14) {
			indexes = new ArrayList<>();
		} else {
			indexes = (ArrayList<Integer>) StorageFactory.readObject(in);
		}
	}

	public CropperParams() {
		m_name = "Default";
		m_bUseCrop = false;
		m_scrap45 = 10.0;
		m_scrap90 = 10.0;
		// Each material gets a fresh MaterialParam whose m_dir comes from the resource key equal
		// to the constant's name.
		materials = new MaterialParam[MaterialParam.Materials.values().length];
		for (final MaterialParam.Materials m : MaterialParam.Materials.values()) {
			materials[m.ordinal()] = new MaterialParam();
			materials[m.ordinal()].m_dir = res.getString(m.name());
		}
		m_refTrunc = ArchiveIf.Quote.Qt1;
		// With m_truncBounded and m_truncCurve at zero, FitItem.truncation adds nothing, and
		// m_maxTrunc at zero turns off the upper length check in FitItem.isAllowed.
		m_minTrunc90 = m_minTrunc45 = m_truncBounded = m_truncCurve = m_maxTrunc = 0.0;
		m_bTruncOver90 = true;
		m_bOppositeVerse = false;
		m_bestFitMethods = new BitSet();
		// By default only method bit 2 is enabled.
		m_bestFitMethods.set(2);
		label = "Default";
		indexes = new ArrayList<Integer>();
	}
}
