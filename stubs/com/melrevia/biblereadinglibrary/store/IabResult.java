/*
 * Stand-in for the Google Play in-app billing helper's IabResult: a response code (0 means
 * success) and a message. It is produced by the stand-in IabHelper.
 */
package com.melrevia.biblereadinglibrary.store;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
