/*
 * Maps a Uri to a filesystem path by its scheme and, for document Uris, by authority and document
 * id. File Uris give their path directly. Content Uris and media documents are looked up through
 * the content resolver's _data column. Anything else yields null. getPathKitKat handles document
 * Uris and falls back to getPathHoneycomb, to which getPathLegacy simply delegates.
 */
package com.prinenia.ezmobile.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked Uri into a file path, or null when it names no file.
 */
public class FilePathResolver {

    /** Before SDK 11. */
    public static String getPathLegacy(Context context, Uri uri) {
        return getPathHoneycomb(context, uri);
    }

    /** SDK 11 to 18: a file Uri gives its path, a content Uri its provider's _data column. */
    public static String getPathHoneycomb(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /** SDK 19 on: also document Uris of external storage and of media. */
    public static String getPathKitKat(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form type:rest. For example, "image:42" splits to ["image",
            // "42"] and "primary:Download/a.pdf" to ["primary", "Download/a.pdf"].
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps to a path; other volumes fall through to the null
                // below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    // The part after the colon is parsed as a row id and appended to the
                    // collection Uri. For example, "image:42" becomes the external images Uri
                    // ending in /42.
                    return getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])), null, null);
                }
            }
            // Document Uris of any other authority, or of an unknown media type, give null instead
            // of reaching the content-scheme lookup.
            return null;
        }
        return getPathHoneycomb(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = { MediaStore.MediaColumns.DATA };
        // try-with-resources closes the cursor on every path. A failing query is logged and ends
        // in null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            // Only the first row is read; no row, or a null cursor, gives null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            LogUtil.logErrorWithTrace("FilePathResolver", "getDataColumn", e);
        }
        return null;
    }
}
