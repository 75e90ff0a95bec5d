/*
 * The parsed answer of a user request: whether it succeeded, the user's name and token, and any
 * errors per field.
 */
package ru.pelvaFen.net.responses;

import java.util.Map;

public class LoginRes extends BaseResponse {

    private boolean success;
    private String name;
    private String auch;
    /** The server's message for each form field it refused. */
    private Map<String, String> errors;

    public boolean isSuccess() {
        return success;
    }

    public String getName() {
        return name;
    }

    public String getAuch() {
        return auch;
    }

    /** The server's message for that form field, or null. */
    public String getError(String field) {
        // When the answer has no errors object, every field gives null instead of throwing.
        return errors == null ? null : errors.get(field);
    }
}
