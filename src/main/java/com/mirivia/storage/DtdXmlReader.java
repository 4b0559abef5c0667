package com.mirivia.storage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads XML checked against its DTD, so the whitespace between elements is dropped. The DTD named
 * by systemId is taken from the text given; no other DTD is fetched.
 */
public class DtdXmlReader {
	private final String systemId;
	private final String dtd;
	private final boolean validating;

	/**
	 * @param validating checks the document against the DTD it carries inline
	 */
	public DtdXmlReader(boolean validating) {
		this(null, null, validating);
	}

	public DtdXmlReader(String systemId, String dtd) {
		this(systemId, dtd, true);
	}

	private DtdXmlReader(String systemId, String dtd, boolean validating) {
		this.systemId = systemId;
		this.dtd = dtd;
		this.validating = validating;
	}

	public final Document parse(InputStream stream) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		factory.setIgnoringElementContentWhitespace(true);
		factory.setIgnoringComments(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver((publicId, id) -> new InputSource(new StringReader(id != null && id.equals(systemId) ? dtd : "")));
		builder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException exception) {
			}

			@Override
			public void error(SAXParseException exception) throws SAXException {
				throw exception;
			}

			@Override
			public void fatalError(SAXParseException exception) throws SAXException {
				throw exception;
			}
		});
		return builder.parse(stream);
	}

	/**
	 * @return the document, or null when the node does not exist yet (a first start)
	 */
	public final Document parse(ConfigNode node) throws SAXException, IOException, ParserConfigurationException, StorageException {
		if (!node.exists())
			return null;
		try (InputStream in = node.getInputStream()) {
			return parse(in);
		}
	}

	public final Document parse(String path) throws SAXException, IOException, ParserConfigurationException {
		try (InputStream in = new FileInputStream(path)) {
			return parse(in);
		}
	}

	/**
	 * Writes doc into node, naming the DTD by systemId.
	 */
	public static void write(Document doc, ConfigNode node, String systemId, boolean indent) throws StorageException {
		try (OutputStream out = node.getOutputStream()) {
			write(doc, out, systemId, indent);
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	/**
	 * Writes doc into the file at path, naming the DTD by systemId when not null.
	 */
	public static void write(Document doc, String path, String systemId) throws StorageException {
		try (OutputStream out = new FileOutputStream(path)) {
			write(doc, out, systemId, false);
		} catch (IOException ex) {
			throw new StorageException(ex);
		}
	}

	private static void write(Document doc, OutputStream out, String systemId, boolean indent) throws StorageException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			if (systemId != null)
				t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
			t.transform(new DOMSource(doc), new StreamResult(out));
		} catch (TransformerException ex) {
			throw new StorageException(ex);
		}
	}
}
