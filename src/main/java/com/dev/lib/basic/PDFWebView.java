/*
 * Base activity that shows a document whose URL arrives in an intent extra, loading it through
 * Google Docs' embedded viewer in a WebView. Subclasses supply the layout and the WebView's id,
 * and onCreate sets the layout before the view is looked up.
 */
package com.dev.lib.basic;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

public abstract class PDFWebView extends AppCompatActivity {
    public static final String DEF_EXTRA_URL = "extra_url";

    private static final String DEF_GOOGLE_DOCS_URL = "https://docs.google.com/gview?embedded=true&url=";
    abstract protected int getLayoutResourceId();
    abstract protected int getWebViewById();

    private WebView m_webView;

    @SuppressLint("SetJavaScriptEnabled")
    protected void initialLayoutComponent(){
        m_webView = findViewById(this.getWebViewById());

        // A missing intent or an empty URL extra shows a failure toast and closes the activity
        // instead of loading.
        if(this.getIntent() == null || TextUtils.isEmpty(this.getIntent().getStringExtra(DEF_EXTRA_URL))){
            Toast.makeText(this, "PDF開啟失敗", Toast.LENGTH_SHORT).show();
            this.finish();
        }
        else{
            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webView.loadUrl(DEF_GOOGLE_DOCS_URL + Uri.encode(this.getIntent().getStringExtra(DEF_EXTRA_URL)));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(this.getLayoutResourceId());
        this.initialLayoutComponent();
    }


}
