/*
 * Holds typed settings (Boolean, Integer, Double, String, byte arrays) and nested ParamMap
 * sections, and converts them to and from XML kept in a ConfigNode. load validates the XML against
 * an inline DTD and walks it recursively: each Param becomes a typed value and each Params element
 * becomes a child map. save rebuilds the same tree from the map. The typed getters cast stored
 * values, so reading a key as the wrong type throws ClassCastException.
 */
package com.mirivia.utils;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.DtdXmlReader;
import com.mirivia.storage.StorageException;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ParamMap extends HashMap<String, Object>
{
	/**
	 * An entry's index picks the switch case in parseElement, so this order must match those
	 * cases.
	 */
	private static final String typeNames[] = { "Boolean", "Integer", "Double", "String", "Bytes" };

	public ParamMap()
	{
	}

	public final void load(final ConfigNode node) throws SAXException, IOException, ParserConfigurationException, StorageException
	{
		// Loading only adds or replaces keys; entries already in the map are kept.
		parseElement(new DtdXmlReader("http://java.sun.com/dtd/parameters.dtd", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!-- DTD for preferences -->"
				+ "<!ELEMENT Parameters (Params*, Param*) >"
				+ "<!ELEMENT Params (Params*, Param*) >"
				+ "<!ATTLIST Params "
				+ "         Name CDATA #REQUIRED >"
				+ "<!ELEMENT Param EMPTY >"
				+ "<!ATTLIST Param "
				+ "         Name CDATA #REQUIRED "
				+ "         Value CDATA #REQUIRED "
				+ "         Type ( Boolean | Integer | Long | Double | String | Bytes ) #REQUIRED >"
		).parse(node).getDocumentElement());
	}

	private void parseElement(final Element paramsNode)
	{
		final NodeList prms = paramsNode.getChildNodes();

		for (int i = 0; i < prms.getLength(); ++i)
		{
			final Element prm = (Element) prms.item(i);
			final String name = prm.getAttribute("Name");
			// Any child not named Param is read as a nested section keyed by its Name.
			if (prm.getNodeName().equals("Param"))
			{
				final String value = prm.getAttribute("Value");
				final String type = prm.getAttribute("Type");
				try
				{
					// A Type not in typeNames, or a number that fails to parse, leaves the name
					// unset.
					for (int k = 0; k < 5; ++k)
						if (type.equals(typeNames[k]))
						{
							switch (k)
							{
							case 0:
								// Only "true" in any letter case gives true; "yes" or "1" give
								// false.
								put(name, Boolean.valueOf(value));
								break;
							case 1:
								put(name, Integer.valueOf(value));
								break;
							case 2:
								put(name, Double.valueOf(value));
								break;
							case 3:
								put(name, value);
								break;
							case 4:
								put(name, Utils.fromHex(value));
								break;
							}
							break;
						}
				} catch (NumberFormatException e)
				{
				}
			} else
			{
				final ParamMap section = new ParamMap();
				section.parseElement(prm);
				put(name, section);
			}
		}
	}

	private void buildElement(final Document doc, final Element element)
	{
		forEach((key, value) -> {
			if (value != null && value instanceof ParamMap)
			{
				final Element prm = (Element) element.appendChild(doc.createElement("Params"));
				prm.setAttribute("Name", key);
				((ParamMap) value).buildElement(doc, prm);
			}
		});

		// Sections go out in a first pass and plain values in a second because the DTD puts every
		// Params before any Param.
		forEach((key, value) -> {
			// Null values are skipped, so those keys are absent after the next load.
			if (value != null && !(value instanceof ParamMap))
			{
				final Element prm = (Element) element.appendChild(doc.createElement("Param"));
				prm.setAttribute("Name", key);
				if (value instanceof byte[])
				{
					prm.setAttribute("Value", Utils.toHex((byte[]) value));
					prm.setAttribute("Type", "Bytes");
				} else
				{
					prm.setAttribute("Value", value.toString());
					// strip the "java.lang." package prefix
					prm.setAttribute("Type", value.getClass().getName().substring(10));
				}
			}
		});
	}

	public final void save(final ConfigNode node) throws StorageException, ParserConfigurationException
	{
		// An empty map writes nothing to the node.
		if (!isEmpty())
		{
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			buildElement(doc, (Element) doc.appendChild(doc.createElement("Parameters")));
			DtdXmlReader.write(doc, node, "http://java.sun.com/dtd/parameters.dtd", false);
		}
	}

	public final ParamMap getSection(final String name)
	{
		// Returns null for a missing key and throws ClassCastException if the key holds a plain
		// value.
		return (ParamMap) get(name);
	}

	public final boolean getBoolean(final String name, final boolean value)
	{
		final Object p = get(name);
		return p == null ? value : ((Boolean) p).booleanValue();
	}

	public final void setBoolean(final String name, final boolean value)
	{
		put(name, Boolean.valueOf(value));
	}

	public final int getInt(final String name, final int value)
	{
		final Object p = get(name);
		return p == null ? value : ((Integer) p).intValue();
	}

	public final void setInt(final String name, final int value)
	{
		put(name, Integer.valueOf(value));
	}

	/**
	 * There is no default argument; a missing key gives 0.
	 */
	public final double getDouble(final String name)
	{
		final Object p = get(name);
		return p == null ? 0 : ((Double) p).doubleValue();
	}

	public final void setDouble(final String name, final double value)
	{
		put(name, Double.valueOf(value));
	}

	public final String getString(final String name)
	{
		final Object p = get(name);
		return p == null ? null : (String) p;
	}

	public final byte[] getBytes(final String name)
	{
		final Object p = get(name);
		return p == null ? null : (byte[]) p;
	}
}
