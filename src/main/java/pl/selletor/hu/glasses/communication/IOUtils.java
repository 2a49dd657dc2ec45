/*
 * Stream and query-string helpers used by the communication code.
 */
package pl.selletor.hu.glasses.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class IOUtils {

    /**
     * Reads until read returns -1, appending each chunk of up to 4096 bytes, and returns
     * everything read; the stream is left open for the caller.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Splits "a=1&b=x%20y" into URL-decoded keys and values. A pair without '=' gets an empty value.
     */
    public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            // String.split keeps inner empty strings, so "a=1&&b=2" yields an empty pair, which is
            // skipped here.
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            // Only the first '=' splits a pair, so "k=a=b" maps k to "a=b", and "=x" gives an
            // empty key.
            String key = index >= 0 ? pair.substring(0, index) : pair;
            String value = index >= 0 ? pair.substring(index + 1) : "";
            // A repeated key keeps its first position in the LinkedHashMap but takes the later
            // value.
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }
}
