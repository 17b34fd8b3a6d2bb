/*
 * Shows a progress dialog with a message taken from the arguments that newInstance stores, or
 * "Loading..." if that message is missing or null. The fragment is made non-cancelable, so the
 * dialog stays open until the caller dismisses it.
 */
package com.dev.lib.basic.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class SimpleProgressDialogFragment extends DialogFragment {

    protected static final String ARG_MESSAGE = "message";
    private static final String DEFAULT_MESSAGE = "Loading...";

    public static SimpleProgressDialogFragment newInstance(String message){
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        SimpleProgressDialogFragment fragment = new SimpleProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The public no-argument constructor lets the framework re-create the fragment, and the
     * message is restored from the arguments.
     */
    public SimpleProgressDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        setMessageByDialog(progressDialog);
        this.setCancelable(false);
        return progressDialog;
    }

    private void setMessageByDialog(ProgressDialog progressDialog){
        if(getArguments() != null){
            progressDialog.setMessage(getArguments().getString(ARG_MESSAGE, DEFAULT_MESSAGE));
        }else{
            progressDialog.setMessage(DEFAULT_MESSAGE);
        }
    }

}
