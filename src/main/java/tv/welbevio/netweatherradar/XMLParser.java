package tv.welbevio.netweatherradar;

import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses the news feed XML into a DOM Document and reads the text of an item's child elements.
 */
public class XMLParser {

    /**
     * Returns null when the XML cannot be parsed; the failure is only logged.
     */
    public Document getDomElement(String xml) {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            return db.parse(is);
        } catch (Exception e) {
            Log.e("xml", e.toString());
            return null;
        }
    }

    /**
     * Text of the first child element of item named tag, or "" when there is none.
     */
    public String getValue(Element item, String tag) {
        NodeList n = item.getElementsByTagName(tag);
        if (n.getLength() == 0) {
            return "";
        }
        Node node = n.item(0);
        return node.getTextContent();
    }
}
