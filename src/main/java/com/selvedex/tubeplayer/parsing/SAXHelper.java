/*
 * Parses XML from a byte array or a file path with SAX, sending each parse event to the
 * DefaultHandler the caller passes in. Every parser comes from one shared factory that is set up
 * once, when the class loads, not to resolve external entities. The byte-array variant catches
 * read errors and only prints them, so callers see only configuration and SAX errors. The file
 * variant passes read errors on and closes its reader in a finally block.
 */
package com.selvedex.tubeplayer.parsing;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXHelper {
	private static final String TAG = SAXHelper.class.getSimpleName();
	private static SAXParserFactory sFactory;
	static {
		sFactory = SAXParserFactory.newInstance();
		// do not resolve external entities while parsing
		try {
			sFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void parse(byte[] pData, DefaultHandler pHandler) throws ParserConfigurationException, SAXException {
		// A new parser is made on each call, so calls do not share parser state.
		SAXParser parser = sFactory.newSAXParser();	
		try {
			parser.parse(new ByteArrayInputStream(pData),  pHandler);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void parse(String pPath, DefaultHandler pHandler) throws ParserConfigurationException,
	SAXException, IOException {
		SAXParser parser = sFactory.newSAXParser();

		FileInputStream fis = new FileInputStream(pPath);

		// The bytes are decoded with the platform default charset before the parser sees them.
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		InputSource is = new InputSource(in);

		try {
			parser.parse(is, pHandler);
		} finally {
			in.close();
		}
	}
}
