// Stand-in for ksoap2's SoapObject: an ordered list of named properties (a complex XML element).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A complex value. Values are Strings (leaf elements), nested SoapObjects, null (xsi:nil) or, in
 * requests, anything whose toString() gives the text to send. Objects parsed from a response are
 * named "anyType" (no xsi:type is read), so an empty parsed element prints "anyType{}".
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject() {
        this(null, null);
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /** @throws IndexOutOfBoundsException when there is no such index */
    public Object getProperty(int index) {
        return values.get(index);
    }

    /** First property of that name. @throws RuntimeException when there is none */
    public Object getProperty(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(i);
    }

    public int getPropertyCount() {
        return values.size();
    }

    /** The property's text, or "" when it is absent or nil. */
    public String getPropertySafelyAsString(String name) {
        return getPropertySafelyAsString(name, "");
    }

    /** The property's text, or defaultValue's text ("" for null) when it is absent or nil. */
    public String getPropertySafelyAsString(String name, Object defaultValue) {
        int i = names.indexOf(name);
        Object value = i < 0 ? null : values.get(i);
        if (value != null) {
            return value.toString();
        }
        return defaultValue == null ? "" : defaultValue.toString();
    }

    /** {@code name{prop=value; prop2=value2; }}; "anyType" stands in for a missing name. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(name == null ? "anyType" : name).append('{');
        for (int i = 0; i < values.size(); i++) {
            b.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return b.append('}').toString();
    }
}
