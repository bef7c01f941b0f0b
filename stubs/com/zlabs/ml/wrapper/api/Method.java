// Stand-in for the ML library's Method: what a data object is for.
package com.zlabs.ml.wrapper.api;

public enum Method {
    TRAIN, UPDATE, QUERY
}
