/*
 * Builds a static extension-to-type table once at class load and answers lookups from it; callers
 * pass a path and get a type string for the receiver.
 */
package com.zalletia.belnenex;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension, as the receiver opens them.
 */
public class FileMime {
    /**
     * Keyed by lower-case extension without the dot, and filled only in the static block below.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        put("audio/mpeg", "mp3");
        put("audio/x-wav", "wav");
        put("audio/aac", "aac");
        put("audio/mp4", "m4a");
        put("audio/flac", "flac");
        put("audio/ogg", "ogg");
        put("audio/x-ms-wma", "wma");
        put("audio/amr", "amr");
        put("video/mp4", "mp4");
        put("video/x-matroska", "mkv");
        put("video/x-msvideo", "avi");
        put("video/3gpp", "3gp");
        put("video/quicktime", "mov");
        put("video/x-ms-wmv", "wmv");
        put("video/x-flv", "flv");
        put("video/mp2t", "ts");
        put("video/webm", "webm");
        put("image/jpeg", "jpg", "jpeg");
        put("image/png", "png");
        put("image/gif", "gif");
        put("image/bmp", "bmp");
        put("image/webp", "webp");
        put("application/pdf", "pdf");
        put("application/msword", "doc");
        put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        put("application/vnd.ms-powerpoint", "ppt");
        put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        put("application/vnd.ms-excel", "xls");
        put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        put("text/plain", "txt");
        put("application/vnd.android.package-archive", "apk");
    }

    /**
     * One type can take several extensions, as image/jpeg does with jpg and jpeg, while each
     * extension maps to a single type.
     */
    private static void put(String type, String... extensions) {
        for (String extension : extensions) {
            TYPES.put(extension, type);
        }
    }

    /**
     * The type of the path's extension, compared without case; the wildcard type when it has none
     * or an unknown one, so the result is never null.
     */
    public static String getMimeType(String path) {
        // Only the last path segment counts, so a dot in a folder name is ignored: for
        // "/sdcard/a.b/Clip.MKV" the name is "Clip.MKV".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The extension is whatever follows the last dot, lower-cased: "Clip.MKV" gives "mkv",
        // which maps to video/x-matroska. "notes." gives an empty extension, which is not in the
        // table.
        String type = dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }
}
