// Stand-in for the Play billing helper's result type (IabResult): a response code (0 = success).
package com.cyvetix.imagetotext.iab;

public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
