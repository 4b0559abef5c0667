package com.mirivia.printing;

import org.w3c.dom.Document;

/**
 * Implemented by the application frame that brings the print layouts read from storage up to date.
 */
public interface PrintSupport {

	/**
	 * @return true when the document was changed
	 */
	boolean upgrade(Document doc);
}
