/*
 * Holds the list of schemes, rule lists keyed by group name, and, for each Schemes.Scheme constant
 * by ordinal, a list of indexes into the scheme list. streamOf resolves a set of scheme kinds
 * through those index lists into Schemes objects, and load reads a whole archive from a config
 * node. readExternal also accepts older layouts: a Vector for the scheme list, and before version
 * 36 an int table that it rebuilds into per-kind lists.
 */
package Comps.Scheme;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

public class SchemeArchive implements Externalizable {
	static final long serialVersionUID = 1L;
	private ArrayList<Schemes> schemes=new ArrayList<Schemes>();
	private HashMap<String, List<Rules>> rulesByName=
		new HashMap<String, List<Rules>>();
	private ArrayList<ArrayList<Integer>> schemeIndexes;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(schemes);
		out.writeObject(rulesByName);
		out.writeObject(schemeIndexes);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
		Object b=in.readObject();
		// Older archives wrote the schemes as a Vector; its elements are copied into the existing
		// ArrayList instead of replacing it.
		if (b instanceof Vector)
			schemes.addAll((Vector<Schemes>) b);
		else
			schemes=(ArrayList<Schemes>) b;
		rulesByName=(HashMap) StorageFactory.readObject(in);
		// Before version 36 one object is read and discarded, then an int table with one row per
		// Scheme ordinal; every enum constant needs a row, or the loop fails on a missing index.
		if (StorageFactory.readVersion()<36) {
			in.readObject();
			final int indexes[][]=(int[][]) in.readObject();
			schemeIndexes=new ArrayList<>();
			for (Schemes.Scheme sch : Schemes.Scheme.values()) {
				ArrayList<Integer> al=new ArrayList<>();
				for (int i=0; i<indexes[sch.ordinal()].length; ++i)
					al.add(indexes[sch.ordinal()][i]);
				schemeIndexes.add(al);
			}
		} else {
			schemeIndexes=(ArrayList) StorageFactory.readObject(in);
		}
	}

	public static SchemeArchive load(ConfigNode node)
		throws StorageException {
		return (SchemeArchive) node.read();
	}

	public final int size() {
		return schemes.size();
	}

	/**
	 * Out-of-range numbers yield null instead of an exception, so streamOf can pass null on for a
	 * stale index.
	 */
	public final Schemes getScheme(int number) {
		if (number<0 || number>=schemes.size())
			return null;
		return schemes.get(number);
	}

	public final List<Rules> rulesFor(String group) {
		return rulesByName.get(group);
	}

	/**
	 * Kinds are visited in EnumSet (ordinal) order, and within each kind in stored index order;
	 * every kind in range must have a list in schemeIndexes.
	 */
	public final Stream<Schemes> streamOf(EnumSet<Schemes.Scheme> range) {
		return range
			.stream()
			.flatMap(type -> schemeIndexes.get(type.ordinal()).stream())
			.map(i -> getScheme(i));
	}
}
