/*
 * Builds a rounded, semi-transparent panel with a spinner and an optional white message, puts it
 * in a themed dialog and shows it. The static show methods are the only way to create one, and
 * each call shows a new dialog that the caller must dismiss.
 */
package com.solvavia.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvavia.tracker.R;

/**
 * A modal loading spinner with an optional message under it. The view is built in code, so no
 * layout is needed.
 */
public class ProgressHUD extends Dialog {

    /**
     * Private, so instances come only from show.
     */
    private ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The same dialog with no cancel listener.
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, message, indeterminate, cancelable, null);
    }

    /**
     * An empty message shows the spinner alone. The listener may be null.
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context, R.style.Dialog);
        float density = context.getResources().getDisplayMetrics().density;
        // 20 dp of padding around the panel; half of it separates the message from the spinner.
        int padding = (int) (20 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        // Semi-transparent black behind white text.
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * density);
        box.setBackground(background);

        ProgressBar progressBar = new ProgressBar(context);
        // false shows a determinate bar that is never given progress here.
        progressBar.setIndeterminate(indeterminate);
        box.addView(progressBar);

        // TextUtils.isEmpty treats both null and "" as empty.
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextColor(Color.WHITE);
            messageView.setPadding(0, padding / 2, 0, 0);
            box.addView(messageView);
        }

        dialog.setContentView(box);
        dialog.setCancelable(cancelable);
        // Taps outside never cancel; when cancelable is true, only back does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // Dims what lies behind the dialog only lightly.
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        // The dialog is already showing when it is returned; the caller keeps the reference to
        // dismiss it.
        dialog.show();
        return dialog;
    }
}
