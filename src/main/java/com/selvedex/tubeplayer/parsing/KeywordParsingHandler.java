/*
 * A SAX handler that keeps, in document order, the data attribute of each element named
 * suggestion; other elements and suggestions without that attribute add nothing.
 */
package com.selvedex.tubeplayer.parsing;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Collects the data attribute of each suggestion element, in document order.
 */
public class KeywordParsingHandler extends DefaultHandler {
	private ArrayList<String> mResults = new ArrayList<String>();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		String data = attributes.getValue("data");
		// qName is compared, not localName, so a namespace prefix on the element would keep it
		// from matching.
		if ("suggestion".equals(qName) && data != null) {
			mResults.add(data);
		}
	}

	public ArrayList<String> getResults() {
		// Returns the handler's own list, so parsing again with the same handler appends to it.
		return mResults;
	}
}
