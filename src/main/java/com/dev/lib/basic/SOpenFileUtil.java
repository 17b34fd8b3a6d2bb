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
        return mimeTypeMap.hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
                ? mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
                : "*/*";
    }

    /**
     * 系統選單開啟指定檔案
     * @param Context 上下文
     * @param uri FileProvider Uri
     */
    public static void openFile(Activity Context, Uri uri) throws Exception {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, obtainMimeType(uri));
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (openIntent.resolveActivity(Context.getPackageManager()) != null) {
            Context.startActivityForResult(Intent.createChooser(openIntent, "開啟"), REQUEST_CODE_OPEN_FILE);
        } else {
            throw new RuntimeException(DEF_DIALOG_MESSAGE_APP_NOT_FOUND);
        }
    }

    /**
     * 系統選單開啟指定檔案
     * @param Context 上下文
     * @param uri FileProvider Uri
     */
    public static void openFile(Fragment Context, Uri uri) throws Exception {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, obtainMimeType(uri));
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Context.startActivityForResult(Intent.createChooser(openIntent, "開啟"), REQUEST_CODE_OPEN_FILE);
    }

    /**
     * 系統選單開啟指定檔案
     * @param Context 上下文
     * @param uri FileProvider Uri
     */
    public static void openFile(Context Context, Uri uri) throws Exception {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(uri, obtainMimeType(uri));
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Context.startActivity(Intent.createChooser(openIntent, "開啟"));
    }

    public static void revokePermission(Context Context, int requestCode, Uri uri) {
        if (requestCode == REQUEST_CODE_OPEN_FILE) {
            Context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public static void openFile(String providerAuthority, Activity Context, File file) throws Exception {
        openFile(Context, getFileProviderUri(providerAuthority, Context, file));
    }

    public static Uri getFileProviderUri(String providerAuthority, Context Context, File file) {
        return FileProvider.getUriForFile(Context, providerAuthority, file);
    }
}
