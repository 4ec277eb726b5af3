// Replacement for ksoap2's SoapObject, written from the app's callers (webservices/SOAPPetition, Service and
// the model/*.fromSOAP* parsers): an element with named properties in document order. A property's value is
// a nested SoapObject, a SoapPrimitive (text leaf), null (xsi:nil) or, in requests, the caller's value.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        return addProperty(info);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    /** First property with this name; throws a RuntimeException when there is none. */
    public Object getProperty(String name) {
        PropertyInfo info = find(name);
        if (info == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return info.getValue();
    }

    public String getPropertyAsString(String name) {
        return getProperty(name).toString();
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    /** The property's value (possibly null), or defaultThing when absent. */
    public Object getPropertySafely(String name, Object defaultThing) {
        PropertyInfo info = find(name);
        return info != null ? info.getValue() : defaultThing;
    }

    /** Text of the property, or of defaultThing when absent; null gives "". */
    public String getPropertySafelyAsString(String name, Object defaultThing) {
        Object value = getPropertySafely(name, defaultThing);
        return value != null ? value.toString() : "";
    }

    /** Used by the envelope to write the request. */
    PropertyInfo propertyInfoAt(int index) {
        return properties.get(index);
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo info : properties) {
            if (info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /** "anyType{name=value; ...}"; an empty element reads "anyType{}", which the models test for. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("anyType{");
        for (PropertyInfo info : properties) {
            sb.append(info.getName()).append('=').append(info.getValue()).append("; ");
        }
        return sb.append('}').toString();
    }
}
