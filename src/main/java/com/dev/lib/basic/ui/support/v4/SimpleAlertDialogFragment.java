/*
 * Shows a non-cancelable alert built from fragment arguments: a message, a right button, an
 * optional left button and a request code. The newInstance factories set these once through
 * create, and onCreateDialog reads them back, falling back to fixed defaults. It registers this
 * fragment as the click listener of each button. A click reports the pressed button's which value
 * as the result code to the parent fragment, to an activity implementing IDialogFragmentCallback
 * and to the target fragment, each behind its own guard.
 */
package com.dev.lib.basic.ui.support.v4;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.dev.lib.basic.ui.IDialogFragmentCallback;

public class SimpleAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_RIGHT_BUTTON_TEXT = "right_button_text";
	private static final String ARG_LEFT_BUTTON_TEXT = "left_button_text";
	private static final String ARG_REQUEST_CODE = "request_code";
	private static final String DEFAULT_MESSAGE = "No Message.";
	private static final String DEFAULT_RIGHT_BUTTON_TEXT = "Confirm";

	/**
	 * Stores no request code, so a click can only reach a target fragment that was set with a
	 * nonzero target request code.
	 */
	public static SimpleAlertDialogFragment newInstance(final String message) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_MESSAGE, message);
		return create(bundle);
	}

	public static SimpleAlertDialogFragment newInstance(final int requestCode, final String message, final String rightButtonText) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_MESSAGE, message);
		bundle.putString(ARG_RIGHT_BUTTON_TEXT, rightButtonText);
		bundle.putInt(ARG_REQUEST_CODE, requestCode);
		return create(bundle);
	}

	public static SimpleAlertDialogFragment newInstance(final int requestCode, final String message, final String rightButtonText, final String leftButtonText) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_MESSAGE, message);
		bundle.putString(ARG_RIGHT_BUTTON_TEXT, rightButtonText);
		bundle.putString(ARG_LEFT_BUTTON_TEXT, leftButtonText);
		bundle.putInt(ARG_REQUEST_CODE, requestCode);
		return create(bundle);
	}

	private static SimpleAlertDialogFragment create(final Bundle bundle) {
		SimpleAlertDialogFragment fragment = new SimpleAlertDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
		this.setMessageByDialog(builder);
		this.setRightButtonByDialog(builder);
		this.setLeftButtonByDialog(builder);
		// Cancelling is turned off on both the builder and the fragment, so back presses and
		// outside touches do not dismiss the dialog and only a button press closes it.
		builder.setCancelable(false);
		this.setCancelable(false);
		return builder.create();
	}

	private void setMessageByDialog(final AlertDialog.Builder builder) {
		if (this.getArguments() != null) {
			// getString falls back to the default when the key is absent or holds null, as with
			// newInstance(null).
			builder.setMessage(this.getArguments().getString(ARG_MESSAGE, DEFAULT_MESSAGE));
		} else {
			builder.setMessage(DEFAULT_MESSAGE);
		}
	}

	private void setRightButtonByDialog(final AlertDialog.Builder builder) {
		if (this.getArguments() != null) {
			// The right button is registered as the negative button, so its click arrives with
			// which set to DialogInterface.BUTTON_NEGATIVE (-2).
			builder.setNegativeButton(this.getArguments().getString(ARG_RIGHT_BUTTON_TEXT, DEFAULT_RIGHT_BUTTON_TEXT), this);
		} else {
			builder.setNegativeButton(DEFAULT_RIGHT_BUTTON_TEXT, this);
		}
	}

	private void setLeftButtonByDialog(final AlertDialog.Builder builder) {
		if (this.getArguments() != null) {
			final String text = this.getArguments().getString(ARG_LEFT_BUTTON_TEXT, null);
			// An absent, null or empty left text adds no third button; otherwise it becomes the
			// neutral button, reported as BUTTON_NEUTRAL (-3).
			if (!TextUtils.isEmpty(text)) {
				builder.setNeutralButton(text, this);
			}
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// A request code of 0 means none was given, and then only the target path below can
			// fire.
			if (this.getArguments() != null && this.getArguments().getInt(ARG_REQUEST_CODE, 0) != 0) { // API >= 17
				final int requestCode = this.getArguments().getInt(ARG_REQUEST_CODE, 0);
				if (this.getParentFragment() != null) {
					this.getParentFragment().onActivityResult(requestCode, which, null);
				}
				if (this.getActivity() instanceof IDialogFragmentCallback) {
					((IDialogFragmentCallback) this.getActivity()).OnUiActivityResult(requestCode, which, null);
				}
			}
		}
		// Runs regardless of the block above, so one click can be delivered to several receivers.
		if (this.getTargetFragment() != null && this.getTargetRequestCode() != 0) {
			this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), which, null);
		}
	}
}
