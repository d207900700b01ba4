/*
 * Reads an XML string with a pull parser and flattens the children of a chosen root element into
 * string maps. parse collects the direct children of the named root into one map and turns escaped
 * line-break sequences in their values into real newlines. parseList expects the root to hold
 * repeated data elements and returns one map per data element, built from that element's children.
 * Both reparse the whole text on each call, stop at the root's end tag, and return whatever was
 * gathered so far if parsing fails.
 */
package air.SmartLog.android.util;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {
    XmlPullParser parser;
    String plainText ;

    /**
     * The text is only stored here; parsing happens in parse or parseList, which can each be
     * called more than once on the same text.
     */
    public XmlParser(String text) {
        plainText = text;
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: with root "item", <item><a>1</a><b>x\ny</b></item> gives a=1 and b=x followed by a
     * newline and y, where \n is the two literal characters. Elements nested deeper than the
     * root's direct children are ignored.
     */
    public Hashtable<String, String> parse(String rootNode) {
        Hashtable<String, String> hash = new Hashtable<>();

        try {
            parser.setInput(new StringReader(plainText));

            int event = parser.getEventType();

            String name = null;
            String value = null;
            boolean isInData = false;
            boolean isEnd = false;
            // Until the root is found, isInData stays false and this value is unused; afterwards
            // it holds the depth of the root's direct children.
            int depth = 1;

            while (event != XmlPullParser.END_DOCUMENT) {
                if(isEnd) break;
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG: {
                        if (isInData && depth == parser.getDepth()) {
                            name = parser.getName();
                            // Starting from an empty string means an empty child element maps to
                            // "" rather than null.
                            value = "";
                        } else if (rootNode.equals(parser.getName())) {
                            isInData = true;
                            depth = parser.getDepth() + 1;
                        }
                    }
                    break;

                    case XmlPullParser.TEXT: {
                        if (isInData && depth == parser.getDepth()) {
                            value = parser.getText();

                        }
                    }
                    break;

                    case XmlPullParser.END_TAG: {
                        // The root's end tag stops the loop, so any later elements with the same
                        // name are never read.
                        if (rootNode.equals(parser.getName())) {
                            isEnd = true;
                        } else if (isInData && depth == parser.getDepth()) {
                            // A repeated child name overwrites the earlier value. Literal
                            // backslash-r-backslash-n and backslash-n sequences become real
                            // newlines.
                            hash.put(name, value.replaceAll("(\\\\r\\\\n|\\\\n)", "\n"));
                        }
                    }
                    break;
                }
                event = parser.next();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Example: with root "list", <list><data><a>1</a></data><data><a>2</a></data></list> gives two
     * maps, a=1 and a=2. Fields sit one level below data, and their values are kept as they are,
     * with no newline conversion.
     */
    public ArrayList<Hashtable<String, String>> parseList(String rootNode) {
        ArrayList<Hashtable<String, String>> array = new ArrayList<>();

        try {
            parser.setInput(new StringReader(plainText));

            int event = parser.getEventType();

            Hashtable<String, String> hash = null;
            String name = null;
            String value = null;
            boolean isInData = false;
            boolean isEnd = false;
            int depth = 1;


            while (event != XmlPullParser.END_DOCUMENT) {
                if(isEnd) break;
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG: {
                        if (isInData) {
                            // Only elements named "data" directly under the root open a new map;
                            // each is added to the list at its end tag.
                            if("data".equals(parser.getName()) && depth == parser.getDepth()) {
                                hash = new Hashtable<>();
                            } else if (depth + 1 == parser.getDepth()) {
                                name = parser.getName();
                                value = "";
                            }
                        } else if (rootNode.equals(parser.getName())) {
                            isInData = true;
                            depth = parser.getDepth() + 1;
                        }
                    }
                    break;

                    case XmlPullParser.TEXT: {
                        // Only text directly inside a field element, two levels below the root, is
                        // kept.
                        if (isInData && (depth + 1) == parser.getDepth()) {
                            value = parser.getText();
                        }
                    }
                    break;

                    case XmlPullParser.END_TAG: {
                        if (rootNode.equals(parser.getName())) {
                            isEnd = true;
                        } else if (isInData) {
                            if("data".equals(parser.getName()) && depth == parser.getDepth()) {
                                array.add(hash);
                            } else if (depth + 1 == parser.getDepth()) {
                                // A repeated field name within one data element overwrites the
                                // earlier value.
                                hash.put(name, value);
                            }
                        }
                    }
                    break;
                }
                event = parser.next();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return array;
    }
}
