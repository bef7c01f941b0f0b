// Stand-in for the ML library's MLException: a training or query failure.
package com.zlabs.ml.wrapper.exception;

public class MLException extends Exception {

    public MLException(String message) {
        super(message);
    }

    public MLException(String message, Throwable cause) {
        super(message, cause);
    }
}
