package com.obvorix.linode;

/**
 * One entry of a response's ERRORARRAY. Code 0 means success.
 */
public class LinodeApiError {

    /**
     * Zero is success; any other value is the error code exactly as the reply gave it.
     */
    final int errorCode;
    private final String mErrorMessage;

    public LinodeApiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
