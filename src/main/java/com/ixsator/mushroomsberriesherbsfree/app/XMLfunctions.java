package com.ixsator.mushroomsberriesherbsfree.app;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the bundled XML files: a root element whose children are the entries.
 */
public class XMLfunctions {

	public static Document XMLfromString(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid XML", e);
		}
	}

	/**
	 * Text of the first element with the tag inside the entry, or "" when there is none.
	 */
	public static String getValue(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}

	/**
	 * Number of entries: the element children of the root.
	 */
	public static int numResults(Document doc) {
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		int count = 0;
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				count++;
			}
		}
		return count;
	}
}
