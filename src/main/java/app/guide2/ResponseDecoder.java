/*
 * decodeArray and decodeObject both call decode, which returns the body untouched unless it is
 * null or only whitespace.
 */
package app.guide2;

/**
 * Turns a response body into the JSON text the loaders parse. The schedule server sends plain
 * JSON, so the text is handed on as it is; a missing or blank body gives null.
 */
public class ResponseDecoder {

    public static String decode(String body) {
        // trim removes leading and trailing whitespace, so a body made only of spaces or newlines
        // also gives null.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        return body;
    }

    public static String decodeArray(String body) {
        return decode(body);
    }

    public static String decodeObject(String body) {
        return decode(body);
    }
}
