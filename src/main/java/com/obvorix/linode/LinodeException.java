/*
 * Checked exception carrying an integer error code that stays -1 unless it is set or taken from an
 * API error list.
 */
package com.obvorix.linode;

import java.util.List;

public class LinodeException extends Exception {
    public static final int ERROR_CODE_DEFAULT = -1;
    private int mErrorCode = ERROR_CODE_DEFAULT;

    public LinodeException(Exception e) { super(e.getMessage(), e); }

    public LinodeException(String error) {
        super(error);
    }

    /**
     * Only the first error's message and code are kept, so the list must be non-empty.
     */
    public LinodeException(List<LinodeApiError> errorList) {
        super(errorList.get(0).getErrorMessage());
        mErrorCode = errorList.get(0).getErrorCode();
    }

    public int getErrorCode() { return mErrorCode; }
    public void setErrorCode(int errorCode) { this.mErrorCode = errorCode; }
}
