/*
 * A plain set of constants with no fields or methods; creating public and closely shared filters
 * are separate values from ADD_FILTER.
 */
package com.calvodex.servicedesk.customfilter.util;

/**
 * Operations a user may ask for on a list view filter; each filter module decides who may do which.
 */
public enum FilterOperation {
    ADD_FILTER,
    UPDATE_FILTER,
    DELETE_FILTER,
    VIEW_FILTER,
    SHOW_ALL,
    CREATE_PUBLIC_FILTER,
    CREATE_CLOSELY_SHARED_FILTER
}
