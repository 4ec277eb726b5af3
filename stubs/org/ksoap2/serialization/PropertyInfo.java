// Replacement for ksoap2's PropertyInfo, written from the app's callers (webservices/SOAPPetition):
// a named, typed value added to a request SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> STRING_CLASS = String.class;

    public String name;
    public Object type;
    public Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
