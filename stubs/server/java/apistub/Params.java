// Part of the API server stand-in (see ApiServer): the request parameters and their checks.
package apistub;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One request's parameters. Names match ignoring case (the app sends LinodeID, lpm_displayGroup,
 * SOA_Email...). The getters are the shared validation: a missing required value is error 6, a
 * malformed or out-of-range one error 7.
 */
final class Params {

    /** An API error; the reply carries {ERRORCODE, ERRORMESSAGE} and an empty DATA. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();

    void put(String name, String value) {
        String key = name.toLowerCase(Locale.ROOT);
        values.put(key, value);
        names.put(key, name);
    }

    /** The parameters under the names they were sent with. */
    Map<String, String> asMap() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(names.get(key), value));
        return out;
    }

    /** The value as sent, or null when absent. */
    String opt(String name) {
        return values.get(name.toLowerCase(Locale.ROOT));
    }

    /** The value (empty allowed), else dflt; error 6 when both are missing. */
    String str(String name, String dflt) {
        String value = opt(name);
        if (value == null) value = dflt;
        if (value == null) throw new ApiError(6, name + " is required");
        return value;
    }

    /** A non-empty value; error 6 otherwise. */
    String req(String name) {
        String value = opt(name);
        if (value == null || value.isEmpty()) throw new ApiError(6, name + " is required");
        return value;
    }

    /** A whole number in [min, max], or null when absent. */
    Integer optNum(String name, int min, int max) {
        String value = opt(name);
        if (value == null) return null;
        int n;
        try {
            n = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(7, name + " must be a whole number");
        }
        if (n < min || n > max) throw new ApiError(7, name + " must be between " + min + " and " + max);
        return n;
    }

    /** A whole number in [min, max], else dflt (not range checked); error 6 when both are missing. */
    int num(String name, int min, int max, Integer dflt) {
        Integer n = optNum(name, min, max);
        if (n == null) n = dflt;
        if (n == null) throw new ApiError(6, name + " is required");
        return n;
    }

    /** A required object id. */
    int id(String name) {
        return num(name, 1, Integer.MAX_VALUE, null);
    }

    /** One of the allowed words (ignoring case), else dflt; error 6 when both are missing. */
    String pick(String name, String dflt, String... allowed) {
        String value = opt(name);
        if (value == null) {
            if (dflt == null) throw new ApiError(6, name + " is required");
            return dflt;
        }
        for (String word : allowed) {
            if (word.equalsIgnoreCase(value.trim())) return word;
        }
        throw new ApiError(7, name + " must be one of " + String.join(", ", allowed));
    }

    boolean flag(String name) {
        String value = opt(name);
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }
}
