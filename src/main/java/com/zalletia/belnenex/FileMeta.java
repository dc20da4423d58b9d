package com.zalletia.belnenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileMeta {
    /**
     * Percent-encodes each segment of the path and keeps the slashes, so the result holds no
     * space or line break (the "Open <path> <mime>" command splits on spaces) and is a valid
     * URL path for the receiver's fetch from the phone's web server.
     */
    public static String encodePath(String path) {
        String[] segments = path.split("/", -1);
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                encoded.append('/');
            }
            try {
                encoded.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return encoded.toString();
    }
}
