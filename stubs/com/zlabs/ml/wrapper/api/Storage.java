// Stand-in for the ML library's Storage: where models are kept (here: files under MLConf's home).
package com.zlabs.ml.wrapper.api;

public enum Storage {
    STRATUS
}
