/*
 * Asks a question with a positive and a negative button and tells an optional listener how the
 * user answered. newInstance puts the four texts in the argument bundle that onCreateDialog reads.
 * The listener is only a field, so it is null after the fragment is recreated until it is set
 * again. The positive button calls onConfirmed, while both the negative button and a cancel by
 * back or an outside tap call onCanceled.
 */
package com.lorrodex.kgtalking.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Question dialog: the positive button confirms; the negative button, or back when cancelable,
 * cancels.
 */
public class ConfrimDialogFragment extends DialogFragment {

    public interface ConfirmDialogListener {
        public void onConfirmed();
        public void onCanceled();
    }

    private ConfirmDialogListener listener;

    public static ConfrimDialogFragment newInstance(String title, String message, String positiveText,
                                                    String negativeText, boolean cancelable) {
        ConfrimDialogFragment f = new ConfrimDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positiveText);
        args.putString("negative", negativeText);
        f.setArguments(args);
        // With cancelable false, back and outside taps never reach onCancel, so only the two
        // buttons can answer.
        f.setCancelable(cancelable);
        return f;
    }

    public void setConfirmDialogListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(getArguments().getString("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onConfirmed();
                    }
                })
                .setNegativeButton(getArguments().getString("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onCanceled();
                    }
                }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside tap ends here. A negative click dismisses rather than cancels, so it
        // reports onCanceled once, through its own button listener.
        if (listener != null)
            listener.onCanceled();
    }
}
