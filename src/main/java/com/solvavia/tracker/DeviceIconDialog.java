/*
 * Builds a full-width dialog with no title that shows one device image loaded through
 * Utils.loadImageSync. Callers set the identifier with setCurImei and then call create. create
 * inflates the layout, sizes the window to the display width and loads the image before returning
 * the dialog for the caller to show.
 */
package com.solvavia.tracker;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solvavia.tracker.util.Utils;

public class DeviceIconDialog extends Dialog {

    public DeviceIconDialog(Context context) {
        super(context);
    }

    public DeviceIconDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String curImei;

        public Builder(Context context) {
            this.context = context;
        }

        public DeviceIconDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final DeviceIconDialog dialog = new DeviceIconDialog(context, R.style.iconDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = inflater.inflate(R.layout.dialo_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView iv = ((ImageView) layout.findViewById(R.id.dialog_id));
            Window dialogWindow = dialog.getWindow();
            Display d = dialogWindow.getWindowManager().getDefaultDisplay(); // get screen resolution
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 
            // The window width is set to the full display width and x to 0, so the dialog spans
            // the screen horizontally.
            lp.width = d.getWidth();

            lp.x = 0;
            dialogWindow.setAttributes(lp);

            // Uses whatever curImei holds at this moment, so setCurImei must be called before
            // create; otherwise null is passed.
            Utils.loadImageSync(iv, curImei);
            return dialog;
        }

        public void setCurImei(String curImei) {
            this.curImei = curImei;
        }

    }

}
