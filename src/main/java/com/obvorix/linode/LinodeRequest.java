package com.obvorix.linode;

import org.apache.http.NameValuePair;

/**
 * One API call of a batch: the action and its parameters, sent in the order given.
 */
public class LinodeRequest {

    private final API_ACTION mAction;
    private final NameValuePair[] mParameters;

    public LinodeRequest(API_ACTION action, NameValuePair... parameters) {
        mAction = action;
        // Keeps the caller's array rather than a copy, so later changes to it change this request,
        // and getParameters hands out that same array.
        mParameters = parameters;
    }

    public API_ACTION getAction() {
        return mAction;
    }

    public NameValuePair[] getParameters() {
        return mParameters;
    }
}
