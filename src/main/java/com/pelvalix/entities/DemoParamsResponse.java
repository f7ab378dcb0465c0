/*
 * Service response that carries operator and timekeeper strings on top of the inherited status
 * code and message. toString joins all four into one readable line.
 */
package com.pelvalix.entities;

public class DemoParamsResponse extends ServiceOperationResponse {
    private String operator = null;
    private String timekeeper = null;

    /**
     * Key names for the two fields. Nothing in this class reads them.
     */
    public final static String F_OPERATOR = "operator";
    public final static String F_TIMEKEEPER = "timekeeper";

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getTimekeeper() {
        return timekeeper;
    }

    public void setTimekeeper(String timekeeper) {
        this.timekeeper = timekeeper;
    }

    @Override
    public String toString() {
        return "operator: " + operator + " timekeeper: " + timekeeper + " statuscode: " + statusCode +
        " message: " + message;
    }
}
