/*
 * Shows a titled message with a single button and reports the click to an optional listener.
 * newInstance stores the title, message and button text in the argument bundle, which
 * onCreateDialog reads back, so the texts survive the fragment being recreated. The listener is a
 * plain field, not in the bundle, so after recreation it is null until set again.
 */
package com.lorrodex.kgtalking.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Message dialog with one button, which closes it and tells the listener.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogListener {
        public void onConfirmed();
    }

    private AlertDialogListener listener;

    public static AlertDialogFragment newInstance(String title, String message, String buttonText,
                                                  boolean cancelable) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("button", buttonText);
        f.setArguments(args);
        // When not cancelable, back and outside taps don't close the dialog, which leaves the
        // button as the only way out.
        f.setCancelable(cancelable);
        return f;
    }

    public void setAlertDialogListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(getArguments().getString("button"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener the click only closes the dialog.
                        if (listener != null)
                            listener.onConfirmed();
                    }
                }).create();
    }
}
