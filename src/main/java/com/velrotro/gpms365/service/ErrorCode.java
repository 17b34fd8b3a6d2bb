/*
 * Holds status codes as strings, in one-character and four-character zero forms.
 */
package com.velrotro.gpms365.service;

public class ErrorCode {
    public static final String REGULAR_STATUS = "0";
    public static final String REGULAR_STATUS_2 = "0000";
}
