/*
 * Update prompt of the version check: shows the new version's name and notes; confirm opens its
 * download URL in the browser, cancel closes the prompt.
 */
package com.velrotro.gpms365.core.version;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.velrotro.gpms365.R;
import com.xuexiang.xupdate.IUpdatePrompter;

public class CustomUpdatePrompter implements IUpdatePrompter {

    private final Context mContext;

    public CustomUpdatePrompter(Context context) {
        mContext = context;
    }

    @Override
    public void showPrompt(String versionName, String content, final String downloadUrl) {
        new AlertDialog.Builder(mContext)
                .setTitle(versionName)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.wc_string_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                })
                .setNegativeButton(R.string.wc_string_cancel, null)
                .show();
    }
}
