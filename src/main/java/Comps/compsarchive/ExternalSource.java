/*
 * Fills fields of archive records with values taken from an outside source described by a
 * Connection.xml file in the given directory. loadSources parses that file against an inline DTD
 * and picks the Source whose name matches the Type attribute, then creates and initialises it. For
 * each Index element it resolves a key class and an index. For each Field element it asks the
 * source to evaluate the Formula and writes the results by reflection into the matching records.
 * Keys with no result are collected into a message list, which is shown, and the source is closed
 * on both normal and failing exits.
 */
package Comps.compsarchive;

import com.beldenex.db.KeyEx;
import com.beldenex.db.KeyId;
import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.DtdXmlReader;
import com.mirivia.swingEx.MessageList;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ExternalSource {
	private static ResourceBundle res=ResourceBundle.getBundle("Comps.Res");
	/**
	 * Each constant pairs an implementation class with the name that is matched, ignoring case,
	 * against the Type attribute. newInstance needs that class to have an accessible no-argument
	 * constructor.
	 */
	static enum Source {
		db(DbSource.class, "Db");

		private final String name;
		private final Class<? extends ExternalSource> cl;

		Source(Class<? extends ExternalSource> cl, String name) {
			this.name = name;
			this.cl = cl;
		}
	}

	/**
	 * As loadSources uses it, the result maps a key's id value to that key's list of values, and a
	 * missing entry marks the key as missed.
	 */
	abstract HashMap<String, ArrayList<Object>> fetchValues(String formula) throws Exception;

	/**
	 * libera risorse
	 */
	abstract void close();

	abstract void init(String type, String args) throws Exception;

	static void loadSources(CompsArchive archive, ConfigNode dir) throws Exception {
		ExternalSource source = null;
		final ConfigNode connectionFile;
		// Without a Connection.xml nothing is loaded and no message is shown.
		if (!(connectionFile = dir.getChild("Connection.xml")).exists()) return;
		final MessageList missed = new MessageList(res.getString("Db_missed"));
		try {
			final Document connection = new DtdXmlReader("http://www.vendor.example/dtd/xsource.dtd", new StringBuilder(
							"<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
							.append("<!ELEMENT Connection (Index*) >")
							.append("<!ATTLIST Connection ").append("         Type").append(" CDATA #REQUIRED ")
							.append("         InitArgs").append(" CDATA #REQUIRED ")
							.append("         AddArgs").append(" CDATA #IMPLIED")
							.append(">")
							.append("<!ELEMENT Index (Field*) >")
							.append("<!ATTLIST Index ").append("         Direct").append(" CDATA #IMPLIED ")
							.append("         Name").append(" CDATA #REQUIRED >")
							.append("<!ELEMENT Field EMPTY >")
							.append("<!ATTLIST Field ")
							.append("         Name").append(" CDATA #REQUIRED ")
							.append("         Formula").append(" CDATA #REQUIRED ")
							.append("         Idx").append(" CDATA #IMPLIED >").toString()
			).parse(connectionFile);
			final String name = connection.getDocumentElement().getAttribute("Type");
			final String initArgs = connection.getDocumentElement().getAttribute("InitArgs");
			final String addArgs = connection.getDocumentElement().getAttribute("AddArgs");
			// The labelled block exits as soon as a source matches, so falling out of the loop
			// means no constant matched.
			sourceScan:
			{
				for (Source s : Source.values())
					if (s.name.equalsIgnoreCase(name)) {
						final ExternalSource created = s.cl.newInstance();
						created.init(initArgs, addArgs);
						source = created;
						break sourceScan;
					}
				throw new IllegalArgumentException(name.concat(": unknown transformer type"));
			}
			final NodeList index = connection.getDocumentElement().getChildNodes();
			String fname;
			String direct;
			for (int k = 0; k < index.getLength(); k++) {
				final Element line = (Element) index.item(k);
				fname = line.getAttribute("Name");
				direct = line.getAttribute("Direct");
				// Name must be the simple name of a class in this package that extends KeyId and
				// has a no-argument constructor.
				final KeyId key = (KeyId) Class.forName(new StringBuilder("Comps.compsarchive.").append(fname).toString()).newInstance();
				CompsArchive.Idxs i;
				// Direct selects the index by ordinal: for example, Direct="2" picks the third
				// Idxs constant. A KeyEx key then overrides it with its own index kind.
				i = direct.isEmpty() ? null : CompsArchive.Idxs.values()[Integer.parseInt(direct)];
				if (key instanceof KeyEx) {
					i = (CompsArchive.Idxs) ((KeyEx) key).getIndexKind();
				}
				if (i == null) throw new IllegalArgumentException("Invalid db Index");
				final NodeList field = line.getChildNodes();
				for (int p = 0; p < field.getLength(); p++) {
					final Element fl = (Element) field.item(p);
					final HashMap<String, ArrayList<Object>> result = source.fetchValues(fl.getAttribute("Formula"));
					for (final Iterator it = archive.iteratorFor(i); it.hasNext(); ) {
						final KeyId kc = (KeyId) it.next();
						ArrayList<Object> vls = result.get(kc.getIdValue());
						if ((vls == null)) {
							missed.add(kc.id());
						} else {
							final Field f;
							Object value;
							final Object target;
							// Without Direct, the value goes into the record the key points to,
							// which requires the key to be a KeyEx. With Direct, it goes into the
							// key object itself.
							if (direct.isEmpty()) target = ((KeyEx) kc).getRecord(archive);
							else target = kc;
							f = target.getClass().getField(fl.getAttribute("Name"));
							// A list field gets a new instance holding all fetched values. Any
							// other field takes only the first value, and an empty list leaves the
							// field unchanged. For array fields, the Idx attribute chooses the
							// element to set.
							if (AbstractList.class.isAssignableFrom(f.getType())) {
								value = f.getType().newInstance();
								((AbstractList) value).addAll(vls);
							} else value = vls.isEmpty() ? null : vls.get(0);
							if (value != null) {
								if (f.getType().isArray()) {
									Array.set(f.get(target), Integer.parseInt(fl.getAttribute("Idx")), value);
								} else f.set(target, value);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// The messages gathered so far are still shown before the error is passed on.
			missed.display(null);
			if (source != null) source.close();
			throw e;
		}
		missed.display(null);
		if (source != null) source.close();
	}
}
