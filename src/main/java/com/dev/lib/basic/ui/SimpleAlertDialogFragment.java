/*
 * Shows an alert dialog that cannot be cancelled, with a message, a right button and an optional
 * left button, all read from the arguments bundle. The static factories fill that bundle, and
 * onCreateDialog builds the dialog through three overridable setters that fall back to default
 * texts. A button click is passed on as a result whose code is the clicked button's constant, and
 * then the dialog dismisses itself.
 */
package com.dev.lib.basic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

public class SimpleAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{

    protected static final String ARG_MESSAGE = "message";
    protected static final String ARG_REQUEST_CODE = "request_code";

    protected static final String ARG_RIGHT_BUTTON_TEXT = "right_button_text";
    protected static final String ARG_LEFT_BUTTON_TEXT = "left_button_text";

    protected static final String DEFAULT_MESSAGE = "No Message.";
    protected static final String DEFAULT_RIGHT_BUTTON_TEXT = "Confirm";

    /**
     * With no request code stored, only a target fragment that has its own nonzero request code
     * hears the click, and no left button is shown.
     */
    public static SimpleAlertDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        return create(args);
    }

    public static SimpleAlertDialogFragment newInstance(int requestCode, String message, String rightButtonText) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_RIGHT_BUTTON_TEXT, rightButtonText);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        return create(args);
    }

    public static SimpleAlertDialogFragment newInstance(int requestCode, String message, String rightButtonText, String leftButtonText) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_RIGHT_BUTTON_TEXT, rightButtonText);
        args.putString(ARG_LEFT_BUTTON_TEXT, leftButtonText);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        return create(args);
    }

    protected static SimpleAlertDialogFragment create(Bundle bundle){
        SimpleAlertDialogFragment fragment = new SimpleAlertDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * The constructor is public and takes no arguments so the framework can re-create the
     * fragment, which then reloads its settings from the saved arguments.
     */
    public SimpleAlertDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        setMessageByDialog(builder);
        setRightButtonByDialog(builder);
        setLeftButtonByDialog(builder);
        // Because the fragment is also not cancelable, back presses and touches outside do not
        // close the dialog, so it ends only when a button click calls dismiss.
        builder.setCancelable(false);
        this.setCancelable(false);
        return builder.create();
    }

    protected void setMessageByDialog(AlertDialog.Builder builder){
        if(getArguments() != null) {
            // Bundle.getString uses the default both when the key is missing and when it maps to
            // null, so newInstance(null) shows "No Message.".
            builder.setMessage(getArguments().getString(ARG_MESSAGE, DEFAULT_MESSAGE));
        } else {
            builder.setMessage(DEFAULT_MESSAGE);
        }
    }


    protected void setRightButtonByDialog(AlertDialog.Builder builder){
        // The right button is the dialog's negative button.
        if(getArguments() != null){
            builder.setNegativeButton(getArguments().getString(ARG_RIGHT_BUTTON_TEXT, DEFAULT_RIGHT_BUTTON_TEXT), this);
        }else{
            builder.setNegativeButton(DEFAULT_RIGHT_BUTTON_TEXT, this);
        }
    }

    protected void setLeftButtonByDialog(AlertDialog.Builder builder){
        // The left button is the neutral button, shown only when a text was given.
        if(getArguments() != null){
            String text = getArguments().getString(ARG_LEFT_BUTTON_TEXT, null);
            if(!TextUtils.isEmpty(text)){
                builder.setNeutralButton(text, this);
            }
        }
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // A request code of 0, which is what getInt returns when none was stored, sends
            // nothing to the parent or the activity; getParentFragment requires API 17, hence the
            // version check.
            if(getArguments() != null && getArguments().getInt(ARG_REQUEST_CODE, 0) != 0){
                int requestCode = getArguments().getInt(ARG_REQUEST_CODE, 0);

                if(getParentFragment() != null){
                    // The value of which is BUTTON_NEGATIVE for the right button and
                    // BUTTON_NEUTRAL for the left, so receivers tell the buttons apart by the
                    // result code.
                    getParentFragment().onActivityResult(requestCode, which, null);
                }

                if(getActivity() != null && getActivity() instanceof IDialogFragmentCallback){
                    ((IDialogFragmentCallback)getActivity()).OnUiActivityResult(requestCode, which, null);
                }
            }
        }
        // This check is independent of the request-code argument, so a target fragment may get the
        // same click as the parent.
        if(getTargetFragment() != null && getTargetRequestCode() != 0){
            getTargetFragment().onActivityResult(getTargetRequestCode(), which, null);
        }
        dismiss();
    }

}
