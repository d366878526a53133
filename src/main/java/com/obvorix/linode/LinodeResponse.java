/*
 * Wraps one parsed reply object and exposes its error list and its DATA payload. Errors are parsed
 * lazily and cached in mErrors, while each DATA accessor reads the JSON object again on every
 * call.
 */
package com.obvorix.linode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API reply: {"ERRORARRAY":[{"ERRORCODE":n,"ERRORMESSAGE":"..."}],"ACTION":"...","DATA":...}.
 */
public class LinodeResponse {

    private static final String ERROR_ARRAY = "ERRORARRAY";
    private static final String ERROR_CODE = "ERRORCODE";
    private static final String ERROR_MESSAGE = "ERRORMESSAGE";
    private static final String DATA = "DATA";

    private final JSONObject mJson;
    private List<LinodeApiError> mErrors;

    public LinodeResponse(JSONObject json) {
        mJson = json;
    }

    /**
     * Parsed on first use and kept, so entries removed by the caller stay removed. A reply
     * without ERRORARRAY has no errors.
     */
    public List<LinodeApiError> getErrors() throws JSONException {
        if (mErrors == null) {
            List<LinodeApiError> errors = new ArrayList<LinodeApiError>();
            JSONArray errorArray = mJson.optJSONArray(ERROR_ARRAY);
            if (errorArray != null) {
                for (int x = 0; x < errorArray.length(); x++) {
                    // Throws JSONException if an entry is not an object, which leaves mErrors
                    // unset, so the next call parses again from the start.
                    JSONObject error = errorArray.getJSONObject(x);
                    // ERRORCODE is required, so getInt throws when it is missing. A missing
                    // message becomes an empty string.
                    errors.add(new LinodeApiError(error.getInt(ERROR_CODE), error.optString(ERROR_MESSAGE)));
                }
            }
            mErrors = errors;
        }
        return mErrors;
    }

    public Object getData() throws JSONException {
        // Throws when DATA is absent. The typed variants below also throw when DATA has another
        // type, such as an object read as an array.
        return mJson.get(DATA);
    }

    public JSONArray getDataAsJSONArray() throws JSONException {
        return mJson.getJSONArray(DATA);
    }

    public JSONObject getDataAsJSONObject() throws JSONException {
        return mJson.getJSONObject(DATA);
    }
}
