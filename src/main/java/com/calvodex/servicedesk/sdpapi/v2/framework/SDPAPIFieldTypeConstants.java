/*
 * String names of the field types an executor can declare; isOfType in SDPAPIV2ModuleExecutor
 * matches them exactly, case included, and treats any other name like String.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * Type names used in an executor's field type map (getFieldTypeMap).
 */
public class SDPAPIFieldTypeConstants {

    private SDPAPIFieldTypeConstants() {
    }

    public static final String STRING = "String";
    public static final String BOOLEAN = "Boolean";
    public static final String LONG = "Long";
    public static final String INTEGER = "Integer";
    public static final String DOUBLE = "Double";
    public static final String OBJECT = "Object";
    public static final String ARRAY = "Array";
}
