// Stand-in for the persistence framework's DynamicValueHandlingException: a dynamic column value
// could not be worked out.
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {
    public DynamicValueHandlingException(String message) {
        super(message);
    }

    public DynamicValueHandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
