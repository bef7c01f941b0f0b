/*
 * Carries a failure together with a numeric error code and an optional ResultObject. Both are
 * attached after construction through setters, so a catcher must handle code 0 and a null result
 * when nothing was set.
 */
package com.adventnet.servicedesk;

/** A failure of a service-desk operation, with an error code and, optionally, the operation's result. */
public class ServiceDeskException extends Exception {
    /**
     * Stays 0 unless setErrorCode is called, because no constructor takes a code.
     */
    private int errorCode;
    private ResultObject resultObj;

    public ServiceDeskException() {
        super();
    }

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public ResultObject getResultObj() {
        return resultObj;
    }

    public void setResultObj(ResultObject resultObj) {
        this.resultObj = resultObj;
    }
}
