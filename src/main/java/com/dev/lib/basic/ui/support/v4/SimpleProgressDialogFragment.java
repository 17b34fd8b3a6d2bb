/*
 * Shows a non-cancelable ProgressDialog whose message comes from the fragment arguments, or a
 * fixed default when there are no arguments or no message; newInstance() sets no arguments, so it
 * always shows the default.
 */
package com.dev.lib.basic.ui.support.v4;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SimpleProgressDialogFragment extends DialogFragment {
	private static final String ARG_MESSAGE = "message";
	private static final String DEFAULT_MESSAGE = "Loading...";

	public static SimpleProgressDialogFragment newInstance() {
		return new SimpleProgressDialogFragment();
	}

	public static SimpleProgressDialogFragment newInstance(final String message) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_MESSAGE, message);
		SimpleProgressDialogFragment fragment = new SimpleProgressDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
		this.setMessageByDialog(dialog);
		this.setCancelable(false);
		return dialog;
	}

	private void setMessageByDialog(final ProgressDialog dialog) {
		if (this.getArguments() != null) {
			// A null message passed to newInstance(String) also yields the default, because
			// getString returns it for a null value.
			dialog.setMessage(this.getArguments().getString(ARG_MESSAGE, DEFAULT_MESSAGE));
		} else {
			dialog.setMessage(DEFAULT_MESSAGE);
		}
	}
}
