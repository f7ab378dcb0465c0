/*
 * Carries the outcome of a web service call: a status code, a message, an optional
 * ServiceException and an optional response stream. Callers fill it through either constructor or
 * the setters and read it back through the getters.
 */
package com.pelvalix.entities;

import com.pelvalix.webservice.ServiceException;

import java.io.InputStream;

public class ServiceOperationResponse {

    public static final String F_MESSAGE = "message";
    public static final String F_STATUS_CODE = "statuscode";

    /**
     * -1 is the value until a code is set, through the three-argument constructor or
     * setStatusCode.
     */
    protected int statusCode = -1;
    protected String message = null;
    protected ServiceException exception = null;
    private InputStream data = null;

    public ServiceOperationResponse() {
    }

    public ServiceOperationResponse(int code, String message, ServiceException e) {
        statusCode = code;
        this.message = message;
        exception = e;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "statuscode: " + this.statusCode + " message: " + this.message;
    }

    public ServiceException getException() {
        return exception;
    }

    public void setException(ServiceException exception) {
        this.exception = exception;
    }

    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }

}
