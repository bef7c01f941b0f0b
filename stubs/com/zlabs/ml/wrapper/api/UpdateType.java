// Stand-in for the ML library's UpdateType: INPLACE adds the new rows to the existing model.
package com.zlabs.ml.wrapper.api;

public enum UpdateType {
    INPLACE
}
