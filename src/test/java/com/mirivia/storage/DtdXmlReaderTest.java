/*
 * Checks that a document written through DtdXmlReader.write reads back, validated against the DTD
 * given to the reader, with only element children, and that content the DTD does not allow fails
 * to parse.
 */
package com.mirivia.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class DtdXmlReaderTest {
	private static final String ID = "http://java.sun.com/dtd/parameters.dtd";
	/**
	 * Allows only Param elements, each with a required Name.
	 */
	private static final String DTD = "<!ELEMENT Parameters (Param*) ><!ELEMENT Param EMPTY ><!ATTLIST Param Name CDATA #REQUIRED >";

	@Test
	void writtenDocumentReadsBackWithoutWhitespace(@TempDir Path dir) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) doc.appendChild(doc.createElement("Parameters"));
		((Element) root.appendChild(doc.createElement("Param"))).setAttribute("Name", "a");
		((Element) root.appendChild(doc.createElement("Param"))).setAttribute("Name", "b");
		ConfigNode node = new StorageFactory.Provider(StorageFactory.FactoryType.file, dir.toString(), null).open(null, false, 0, null).getNode("p.xml");
		DtdXmlReader.write(doc, node, ID, true);

		Document back = new DtdXmlReader(ID, DTD).parse(node);
		// Exactly the two Param elements, with no whitespace text nodes between them.
		assertEquals(2, back.getDocumentElement().getChildNodes().getLength());
		assertEquals("b", ((Element) back.getDocumentElement().getChildNodes().item(1)).getAttribute("Name"));

		// "Other" is not declared in the DTD, so validation rejects the document.
		node.writeBytes(("<!DOCTYPE Parameters SYSTEM \"" + ID + "\"><Parameters><Other/></Parameters>").getBytes());
		assertThrows(SAXException.class, () -> new DtdXmlReader(ID, DTD).parse(node));
	}
}
