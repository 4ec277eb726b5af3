// Replacement for ksoap2's SoapSerializationEnvelope, written from the app's callers (webservices/SOAPPetition):
// writes the request SoapObject in the .NET (dotNet) form and reads the reply Body into SoapObject/SoapPrimitive.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** The app sets it; the body is always written in the .NET form (default namespace, typed children). */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The children of the reply's first Body element (the MethodResponse): none gives null, one gives
     * that child (SoapObject, SoapPrimitive or null), more give a Vector of them.
     */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject response = (SoapObject) bodyIn;
        int count = response.getPropertyCount();
        if (count == 0) {
            return null;
        }
        if (count == 1) {
            return response.getProperty(0);
        }
        Vector<Object> all = new Vector<>();
        for (int i = 0; i < count; i++) {
            all.add(response.getProperty(i));
        }
        return all;
    }

    /** <Method xmlns="ns"> with one child per property, i:type from the type or value class. */
    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            return;
        }
        SoapObject request = (SoapObject) bodyOut;
        String ns = request.getNamespace();
        writer.setPrefix("", ns);
        writer.startTag(ns, request.getName());
        for (int i = 0; i < request.getPropertyCount(); i++) {
            PropertyInfo info = request.propertyInfoAt(i);
            Object value = info.getValue();
            writer.startTag(ns, info.getName());
            if (value == null) {
                writer.attribute(XSI, "nil", "true");
            } else {
                Object type = info.getType() != null ? info.getType() : value.getClass();
                writer.attribute(XSI, "type", "d:" + xsdType(type));
                writer.text(value.toString());
            }
            writer.endTag(ns, info.getName());
        }
        writer.endTag(ns, request.getName());
    }

    private static String xsdType(Object type) {
        if (type == Integer.class) {
            return "int";
        }
        if (type == Long.class) {
            return "long";
        }
        if (type == Boolean.class) {
            return "boolean";
        }
        if (type == Double.class) {
            return "double";
        }
        return "string";
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return readElement(parser);
    }

    /**
     * Reads the element at the parser's START_TAG: xsi:nil/null="true" gives null; child elements
     * or no text at all give a SoapObject (whitespace between children is dropped); otherwise a
     * SoapPrimitive with the raw text.
     */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String name = parser.getName();
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"))
                || "true".equals(parser.getAttributeValue(XSI, "null"));
        SoapObject object = new SoapObject(ns, name);
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        if (nil) {
            return null;
        }
        if (hasChildren || text.length() == 0) {
            return object;
        }
        return new SoapPrimitive(ns, name, text.toString());
    }
}
