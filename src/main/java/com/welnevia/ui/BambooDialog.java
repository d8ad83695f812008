/*
 * Wraps AlertDialog.Builder: the setters only configure the builder, and they take effect at show,
 * which builds and shows a new dialog on each call.
 */
package com.welnevia.ui;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A title, a text and two buttons; neither the back key nor a tap outside closes it.
 */
public class BambooDialog {
    public interface ClickListener {
        void onClick();
    }

    private final AlertDialog.Builder builder;
    /**
     * Null until show; afterwards it holds the last dialog shown.
     */
    private AlertDialog dialog;

    public BambooDialog(Activity activity) {
        builder = new AlertDialog.Builder(activity).setCancelable(false);
    }

    public void setTitle(String title) {
        builder.setTitle(title);
    }

    public void setContent(String content) {
        builder.setMessage(content);
    }

    public void setCancelBtn(String text, final ClickListener listener) {
        // AlertDialog also closes itself after a button press, so the listener need not dismiss
        // it.
        builder.setNegativeButton(text, (dialogInterface, which) -> listener.onClick());
    }

    public void setConfirmBtn(String text, final ClickListener listener) {
        builder.setPositiveButton(text, (dialogInterface, which) -> listener.onClick());
    }

    public void show() {
        dialog = builder.show();
    }

    public void dismiss() {
        // A dismiss before show does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
