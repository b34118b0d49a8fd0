package com.peltabex.mediation;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * An error reported by the SDK: a code and a message.
 */
public class FuseError {

    public final int code;
    public final String message;

    public FuseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Represents this <code>FuseError</code> in a string format.
     *
     * @return A JSON representation of this <code>FuseError</code>.
     */
    @Override
    public String toString() {
        //Result example: { "FuseError" : { "code" : 3, "message" : "Not connected" } }
        String result = "{ \"FuseError\" : \"\" }";
        try {
            result = new JSONStringer()
                .object()
                    .key("FuseError")
                    .object()
                        .key("code").value(code)
                        .key("message").value(message)
                    .endObject()
                .endObject().toString();
        } catch (JSONException e) {};

        return result;
    }
}
