/*
 * Holds an operation's outcome as named values; callers set attributes and read them back by name,
 * getting null for any name never set.
 */
package com.adventnet.servicedesk;

import java.util.LinkedHashMap;
import java.util.Map;

/** The outcome of an operation: named attributes that the caller reads (e.g. for an error message). */
public class ResultObject implements java.io.Serializable {
    /**
     * LinkedHashMap keeps names in first-set order, and setting a name again replaces its value in
     * place.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
