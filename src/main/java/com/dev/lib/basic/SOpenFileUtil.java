/*
 * Builds ACTION_VIEW intents that let other apps open a file. The MIME type is guessed from the
 * URI's extension, and read access to the URI is granted. Callers turn a File into a content URI
 * with getFileProviderUri and open it through an openFile overload. For the Activity and Fragment
 * forms, they pass the result's request code to revokePermission to withdraw the grant.
 */
package com.dev.lib.basic;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

public class SOpenFileUtil {
    public static final int REQUEST_CODE_OPEN_FILE = 10001;

    public static final String DEF_DIALOG_MESSAGE_APP_NOT_FOUND = "查無可開啟檔案的應用程式";

    /**
     * 取得檔案 Mime Type
     * @param uri 檔案
     * @return Mime Type
     */
    public static String obtainMimeType(Uri uri) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The extension is taken from the URI text, so a.pdf maps to application/pdf. An unknown
        // or missing extension, common for content URIs, falls back to the wildcard type.
        return mimeTypeMap.hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
                ? mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
                : "*/*";
    }

    /**
     * 系統選單開啟指定檔案
     * @param activity 上下文
     * @param uri FileProvider Uri
     */
    public static void openFile(Activity activity, Uri uri) throws Exception {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, obtainMimeType(uri));
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This overload alone checks that some activity can handle the intent, and throws with the
        // message constant when none can.
        if (openIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(Intent.createChooser(openIntent, "開啟"), REQUEST_CODE_OPEN_FILE);
        } else {
            throw new RuntimeException(DEF_DIALOG_MESSAGE_APP_NOT_FOUND);
        }
    }

    /**
     * 系統選單開啟指定檔案
     * @param fragment 上下文
     * @param uri FileProvider Uri
     */
    public static void openFile(Fragment fragment, Uri uri) throws Exception {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, obtainMimeType(uri));
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(Intent.createChooser(openIntent, "開啟"), REQUEST_CODE_OPEN_FILE);
    }

    /**
     * 系統選單開啟指定檔案
     * @param context 上下文
     * @param uri FileProvider Uri
     */
    public static void openFile(Context context, Uri uri) throws Exception {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, obtainMimeType(uri));
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(openIntent, "開啟"));
    }

    public static void revokePermission(Context context, int requestCode, Uri uri) {
        // Acts only on results carrying openFile's request code, so it can be called for every
        // result without revoking unrelated grants.
        if (requestCode == REQUEST_CODE_OPEN_FILE) {
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public static void openFile(String providerAuthority, Activity activity, File file) throws Exception {
        openFile(activity, getFileProviderUri(providerAuthority, activity, file));
    }

    public static Uri getFileProviderUri(String providerAuthority, Context context, File file) {
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, providerAuthority, file);
    }
}
