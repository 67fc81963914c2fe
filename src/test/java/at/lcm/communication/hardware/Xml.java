/*
 * Saves a HwInterface configuration to an in-memory XML string through StAX and loads one back, so
 * tests exercise obj2xml and xml2obj as a caller would.
 */
package at.lcm.communication.hardware;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.XMLOutputFactory;

/** Saves and loads a configuration as a caller does, through an XML string. */
final class Xml {

	static String save(final HwInterface hw) throws Exception {

		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		hw.obj2xml(writer);
		writer.close();
		return out.toString();
	}

	static void load(final HwInterface hw, final String xml) throws Exception {

		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		// Moves the reader past the document start onto the root element, where xml2obj expects to
		// begin.
		reader.nextTag();
		hw.xml2obj(reader);
	}
}
