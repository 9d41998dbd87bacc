// Stand-in for the XML node class the app was built with: a small element tree (attributes and
// child elements, no text) that kXML2 parses. Only the members the app calls.
package com.exploringxml.xml;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class Node
{
    Hashtable attributes = new Hashtable();
    Vector children = new Vector();

    public static Node parse(InputStream in) throws Exception
    {
        KXmlParser parser = new KXmlParser();
        parser.setInput(in, "UTF-8");
        parser.nextTag();
        return read(parser);
    }

    // Reads the element at the parser's start tag up to its end tag.
    static Node read(KXmlParser parser) throws Exception
    {
        Node node = new Node();
        for (int i = 0; i < parser.getAttributeCount(); i++)
            node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        while (parser.nextTag() == XmlPullParser.START_TAG)
            node.children.addElement(read(parser));
        return node;
    }

    public String getAttribute(String name)
    {
        return (String) attributes.get(name);
    }

    public Vector getChildren()
    {
        return children;
    }
}
