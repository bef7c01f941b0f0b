// Stand-in for the common library's CustomModuleConstants: the custom (user-defined) field types,
// with their display name, API type and whether the user picks from options.
package com.calvodex.common.util;

public class CustomModuleConstants {

    private CustomModuleConstants() {
    }

    public enum CustomFieldType {
        SINGLE_LINE("Single Line", "string", false),
        MULTI_LINE("Multi Line", "string", false),
        HTML("HTML", "string", false),
        PICK_LIST("Pick List", "string", true),
        MULTI_SELECT("Multi Select", "array", true),
        CHECK_BOX("CheckBox", "array", true),
        RADIO("Radio", "string", true),
        NUMERIC("Numeric", "long", false),
        DECIMAL("Decimal", "double", false),
        PERCENT("Percent", "double", false),
        CURRENCY("Currency", "double", false),
        DATE_TIME("Date/Time", "datetime", false),
        EMAIL("Email", "string", false),
        PHONE("Phone", "string", false),
        URL("URL", "string", false),
        BOOLEAN("Boolean", "boolean", false),
        REFERENCE_ENTITY("Reference Entity", "long", true),
        ATTACHMENT("Attachment", "array", false);

        private final String fieldName;
        private final String apiType;
        private final boolean selectable;

        CustomFieldType(String fieldName, String apiType, boolean selectable) {
            this.fieldName = fieldName;
            this.apiType = apiType;
            this.selectable = selectable;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getApiType() {
            return apiType;
        }

        public boolean isSelectable() {
            return selectable;
        }

        /** Finds a type by display name or constant name, ignoring case, spaces, '_' and '/' ("Check Box" = "CheckBox"); null if none. */
        public static CustomFieldType getFieldType(String name) {
            if (name == null) {
                return null;
            }
            String key = normalise(name);
            for (CustomFieldType type : values()) {
                if (normalise(type.fieldName).equals(key) || normalise(type.name()).equals(key)) {
                    return type;
                }
            }
            return null;
        }

        private static String normalise(String s) {
            return s.replaceAll("[\\s_/]", "").toLowerCase();
        }
    }
}
