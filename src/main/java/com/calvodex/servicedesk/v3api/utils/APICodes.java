/*
 * Holds the numeric error codes of v3 API errors as enum constants, each read back through
 * getCode.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * Error codes of the v3 API, shared with SDPAPIException: 4001 invalid value, 4005 record cannot
 * be deleted, 4009 value cannot be set or changed, 4014 additional-field display name too long.
 */
public class APICodes {

    private APICodes() {
    }

    /**
     * Constant order differs from numeric order (4009 is declared before 4005), so anything
     * relying on ordinal() does not follow the codes.
     */
    public enum CodeEnum {
        INVALID_FIELD_VALUE(4001),
        VALUE_COULD_NOT_BE_SET(4009),
        CANNOT_DELETE(4005),
        UDF_DISPLAY_NAME_LENGTH_EXCEEDED(4014);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
