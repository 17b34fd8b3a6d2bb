/*
 * Downloads Office and PDF documents into an app-specific folder and offers to forward, open or
 * delete them from a list dialog. A single shared instance holds the context, the save folder and
 * a table from extension to MIME type. decodeURL downloads on a background task unless a file with
 * the same name is already saved, and decodePath checks a local path; both end in showDialog when
 * the file exists. Opening reads the chosen file's extension into fields and maps it to a MIME
 * type. If no installed activity handles that type, it offers a store page for a reader app
 * instead. getInstance must be called first, since every other method uses the context it stores.
 */
package com.dev.lib.basic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class SOfficeFileUtility {
    /* 連線時間 (10 sec) */
    private static final int DEF_HTTP_CONNECT_TIMEOUT = 10 * 1000;
    /* 讀取時間 (30 sec) */
    private static final int DEF_HTTP_READ_TIMEOUT = 30 * 1000;
    /* 將檔案存到這個目錄下 (getExternalFilesDir()建立目錄於sdcard中) */
    public static final String DOC_PATH = "Doc";
    /* 檔案 MIME 類型 */
    public static final String MIME_TYPE_DOC  = "application/msword";
    public static final String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_TYPE_PPT  = "application/vnd.ms-powerpoint";
    public static final String MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String MIME_TYPE_XLS  = "application/vnd.ms-excel";
    public static final String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String MIME_TYPE_PDF  = "application/pdf";
    /* 文件下載商店 */
    public static final String DOWNLOAD_OFFICE_APP_PACKAGE  = "cn.wps.moffice_eng";
    public static final String DOWNLOAD_OFFICE_APP_NAME     = "金山WPS Office + PDF(免费)";
    public static final String DOWNLOAD_PDF_APP_PACKAGE     = "com.adobe.reader";
    public static final String DOWNLOAD_PDF_APP_NAME        = "Adobe Acrobat Reader";
    /* 檔案 */
    private String m_filePath = null;
    private String m_fileName = null;
    private String m_fileExt = null;
    /**
     * Whole kilobytes, truncated by getFileInfo: a 2,500-byte file gives 2.
     */
    private int m_fileSize = 0;
    /* 預設存檔路徑 */
    private String m_savePath = null;
    /* 上下文 */
    public static Context m_context = null;
    /* 單例 */
    public static SOfficeFileUtility m_instance = null;
    /* 副檔名 與 type */
    private HashMap<String, String> m_hmFileType = new HashMap<>();
    /* 建構子 (使用預設路徑) */
    private SOfficeFileUtility(Context context) {
        // The default save path becomes the external files directory plus Doc/ with a trailing
        // separator, so a bare file name can be appended to it directly.
        m_context = context;
        // 副檔名 與 type
        m_hmFileType.put("docx", MIME_TYPE_DOCX);
        m_hmFileType.put("doc",  MIME_TYPE_DOC);
        m_hmFileType.put("pptx", MIME_TYPE_PPTX);
        m_hmFileType.put("ppt",  MIME_TYPE_PPT);
        m_hmFileType.put("xlsx", MIME_TYPE_XLSX);
        m_hmFileType.put("xls",  MIME_TYPE_XLS);
        m_hmFileType.put("pdf",  MIME_TYPE_PDF);
        // 預設存檔路徑
        m_savePath = m_context.getExternalFilesDir(null) + File.separator + DOC_PATH + File.separator;
    }
    /* 取得實體 */
    public static SOfficeFileUtility getInstance(Context context) {
        if(null == m_instance) {
            m_instance = new SOfficeFileUtility(context);
        }
        // The context is replaced on every call, so dialogs, toasts and intents use the latest
        // caller's context even though the instance was built with the first one.
        m_context = context;
        return m_instance;
    }
    /* 設定預設存檔路徑 */
    public boolean setDefaultSavePath(String pathName) {
        // Returns true only when the path ends up as a directory. An existing directory is
        // accepted, a missing one is created with its parents, and an existing plain file is
        // deleted and replaced by a directory. For example, sdcard/x first becomes sdcard/x/, so
        // later code can append file names.
        File fp;
        // 判斷結尾 是否有 /
        if(pathName.lastIndexOf(File.separator) != pathName.length() - 1) {
            pathName = pathName + File.separator;
        }
        fp = new File(pathName);
        // 目錄是否存在
        if(true == fp.exists() && true == fp.isDirectory()) {
            m_savePath = pathName;
            return true;
        }
        // 確認目錄不存在
        if(false == fp.exists()) {
            // 建立新的存檔位置
            if(true == fp.mkdirs()) {
                m_savePath = pathName;
                return true;
            }
        } else {
            // 判斷是否為檔案
            if(true == fp.isFile()) {
                fp.delete();
                // 建立新的存檔位置
                if(true == fp.mkdirs()) {
                    m_savePath = pathName;
                    return true;
                }
            }
        }
        // Reached when mkdirs fails, or when the path exists but is neither a directory nor a
        // file; the previous save path is kept.
        return false;
    }
    /* 取得預設存檔路徑 */
    public String getDefaultSavePath() {
        return m_savePath;
    }
    /* 取得檔案絕對路徑 */
    public String getFilePath() {
        return m_filePath;
    }
    /* 取得檔案名稱 */
    public String getFileName() {
        return m_fileName;
    }
    /* 取得檔案副檔名 */
    public String getFileExtention() {
        return m_fileExt;
    }
    /* 解析網址 */
    public void decodeURL(String pathName) {
        // 取得檔案名稱
        final String fileName = pathName.substring(pathName.lastIndexOf(File.separator) + 1, pathName.length());
        // 檔案路徑
        String filePath = m_savePath + fileName;
        // 判斷檔案存在
        if(false == new File(filePath).exists()) {
            // 解析檔案
            new AsyncTask<String, Void, Void>() {
                ProgressDialog progressDialog = null;
                protected void onPreExecute() {
                    super.onPreExecute();
                    // 顯示對話方塊
                    progressDialog = ProgressDialog.show(m_context, "", fileName + "下載中");
                }
                // start() blocks until the transfer ends and handles its own errors, so success is
                // judged afterwards only by whether the file exists.
                protected Void doInBackground(String... params) {
                    // 下載檔案
                    new downloadFile()
                        .setUrl(params[0])
                        .setFileName(fileName)
                        .setSavePath(m_savePath)
                        .start();
                    return null;
                }
                // The existence check runs only while the progress dialog is still showing; if it
                // was already dismissed, neither the file dialog nor the error toast appears.
                protected void onPostExecute(Void results) {
                    super.onPostExecute(results);
                    // 取消對話方塊
                    if(null != progressDialog && true == progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // 判斷檔案
                        String filePath = m_savePath + fileName;
                        // 如果存在
                        if(true == SOfficeFileUtility.this.checkFileExists(filePath)) {
                            // 顯示對話方塊
                            showDialog(filePath);
                        } else {
                            // 顯示錯誤訊息
                            Toast.makeText(m_context, "檔案下載失敗", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }.execute(pathName);
        } else {
            // 顯示對話方塊
            showDialog(filePath);
        }
    }
    /* 解析路徑 */
    public void decodePath(String pathName) {
        // 判斷檔案
        if(true == checkFileExists(pathName)) {
            // 顯示對話方塊
            showDialog(pathName);
        } else {
            // 顯示錯誤訊息
            Toast.makeText(m_context, "檔案開啟失敗", Toast.LENGTH_SHORT).show();
            return;
        }
    }
    /* 判斷檔案是否存在 */
    private boolean checkFileExists(String filePath) {
        // A directory with this name counts as missing, because isFile must also hold.
        File fp = new File(filePath);
        // 判斷檔案
        if(true == fp.exists() && true == fp.isFile()) {
            return true;
        }
        return false;
    }
    /* 顯示對話方塊 */
    private void showDialog(final String filePath) {
        // The positions 0, 1 and 2 in this array are the which values tested below; picking the
        // first item does nothing.
        CharSequence[] options = new CharSequence[]{"轉發(開發中)", "開啟", "刪除"};
        AlertDialog.Builder chooser = new AlertDialog.Builder(m_context);
        chooser.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 轉發 (尚無動作)
                if(0 == which) {
                } else
                // 開啟
                if(1 == which) {
                    // The existence check is repeated at tap time. getFileInfo must run before
                    // getFileType, because getFileType reads the extension that getFileInfo
                    // stores.
                    File fp = new File(filePath);
                    if(true == fp.exists()) {
                        // 取得檔案資訊
                        SOfficeFileUtility.this.getFileInfo(fp);
                        // 判斷是否有應用程式 可以打開檔案
                        if(true == SOfficeFileUtility.this.isApplicationOpenFile(SOfficeFileUtility.this.getFileType())) {
                            // 打開檔案
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // NEW_TASK lets the activity start from m_context even when it is not
                            // an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(fp), SOfficeFileUtility.this.getFileType());
                            try {
                                m_context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // 刪除檔案
                                fp.delete();
                                // 顯示錯誤訊息
                                Toast.makeText(m_context, "檔案格式錯誤", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            // 進入Google Play 下載應用程式
                            SOfficeFileUtility.this.GoToPlayDownloadApplication(SOfficeFileUtility.this.getFileType());
                        }
                    }
                } else
                // 刪除
                if(2 == which) {
                    File fp = new File(filePath);
                    if(true == fp.exists()) {
                        // 刪除檔案
                        fp.delete();
                        // 提示訊息
                        Toast.makeText(m_context, fp.getName() + "已刪除", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The three items only produce 0 to 2, so this branch is reached only for
                    // other which values.
                    dialog.dismiss();
                }
            }
        });
        AlertDialog alert = chooser.create();
        alert.show();
    }
    /* 以網址開啟檔案 */
    public void openPDFbyUrl(String filePath) {
        // 打開檔案
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The string is parsed as given and always tagged as PDF; the viewer receives the link
        // itself, and nothing is downloaded here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(filePath), MIME_TYPE_PDF);
        try {
            m_context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(m_context, "檔案格式錯誤", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    /* 取得檔案資訊 */
    private void getFileInfo(File fp) {
        m_fileName = fp.getName();
        // The extension is everything after the last dot. With no dot, lastIndexOf gives -1 and
        // the whole name is taken, so report gives report, which has no MIME entry.
        m_fileExt = m_fileName.substring(m_fileName.lastIndexOf(".") + 1, m_fileName.length());
        // Integer division truncates: 1,500 bytes gives 1, and anything under 1,024 bytes gives 0.
        m_fileSize = (int)(fp.length() / 1024);
    }
    /* 是否有可執行的應用程式，開啟檔案 */
    public boolean isApplicationOpenFile(String type) {
        // 判斷應用程式是否可開啟檔案
        PackageManager packageManager = m_context.getPackageManager();
        // The query matches on MIME type alone, with no data, so the result says whether any
        // activity declares VIEW for the type, not whether it can read this particular file.
        Intent test = new Intent(Intent.ACTION_VIEW);
        test.setType(type);
        List<ResolveInfo> list = packageManager.queryIntentActivities(test, PackageManager.GET_ACTIVITIES);
        if(list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
    /* 取得檔案型態 */
    private String getFileType() {
        // Returns null until a file has been inspected, or when the extension is not one of the
        // seven table keys.
        String type = null;
        if(null != m_fileExt) {
            type =  m_hmFileType.get(m_fileExt);
        }
        return type;
    }
    /* 轉至Play Store下載應用程式(文件瀏覽器) */
    public void GoToPlayDownloadApplication(String sfileType) {
        // 商店名稱 or 商店位置
        String name, strUri;
        // 判斷類型
        if(true == m_hmFileType.get("pdf").equals(sfileType)) {
            // Only the PDF type selects the PDF reader package; every other type, null included,
            // falls to the office package.
            name = DOWNLOAD_PDF_APP_NAME;
            strUri = "market://details?id=" + DOWNLOAD_PDF_APP_PACKAGE;
        } else {
            name = DOWNLOAD_OFFICE_APP_NAME;
            strUri = "market://details?id=" + DOWNLOAD_OFFICE_APP_PACKAGE;
        }
        // 建立對話方塊
        new AlertDialog.Builder(m_context)
            .setTitle("無可開啟的應用程式")
            .setMessage(String.format("下載\u00a0%s", name))
            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The market scheme opens the store's details page for the chosen package.
                    // strUri is captured by the listener, so it must stay effectively final.
                    Uri uri = Uri.parse(strUri);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    m_context.startActivity(it);
                }
            })
            .setNegativeButton("否", null)
            .show();
    }
    /* 下載檔案 */
    private class downloadFile {
        /**
         * The three setters return the same object, so decodeURL can chain them before start().
         * All three must be set, because start() builds the directory, the URL and the target file
         * from them.
         */
        private String m_strUrl = null;
        private String m_strSavePath = null;
        private String m_strFileName = null;
        /* 設定網址 */
        public downloadFile setUrl(String strUrl) {
            m_strUrl = strUrl;
            return this;
        }
        /* 設定下載的目的地 */
        public downloadFile setSavePath(String strSavePath) {
            m_strSavePath = strSavePath;
            return this;
        }
        /* 設定下載完要存檔的檔名 */
        public downloadFile setFileName(String strFileName) {
            m_strFileName = strFileName;
            return this;
        }
        /* 下載檔案 */
        public void start() {
            // 取得目錄檔案資訊
            File fp = new File(m_strSavePath);
            // 目錄不存在，建立
            if(false == fp.exists()) {
                // 建立目錄
                fp.mkdirs();
            }
            // 開始下載檔案
            HttpURLConnection httpConnection = null;
            InputStream fis = null;
            FileOutputStream fos = null;
            try {
                // The response is copied in 1 KB chunks; read returns -1 at the end of the stream,
                // which ends the loop.
                byte[] nArray = new byte[1024];
                int nRead = 0;
                URL url = new URL(m_strUrl);
                // 建立連線
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("GET");
                httpConnection.setDoOutput(false);
                httpConnection.setConnectTimeout(DEF_HTTP_CONNECT_TIMEOUT);
                httpConnection.setReadTimeout(DEF_HTTP_READ_TIMEOUT);
                httpConnection.connect();
                // 建立檔案
                fp = new File(m_strSavePath, m_strFileName);
                fos = new FileOutputStream(fp);
                // getInputStream throws for error statuses such as 404 after the output file was
                // created; the IOException handler below then deletes that partial file.
                fis = httpConnection.getInputStream();
                // 將資料輸入至檔案
                while((nRead = fis.read(nArray)) > 0) {
                    fos.write(nArray, 0, nRead);
                }
            } catch (MalformedURLException e) {
                // A malformed URL fails before the output file is created, so nothing needs
                // deleting here.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // 刪除未完成的檔案
                new File(m_strSavePath, m_strFileName).delete();
            } finally {
                // 關閉連線
                if(null != httpConnection) {
                    httpConnection.disconnect();
                }
                // 關閉 FileOutputStream
                if(null != fos) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
