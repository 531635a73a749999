/*
 * Static helpers that build the app's custom dialogs and show a progress dialog. The rename and
 * confirm dialogs inflate a layout into a plain Dialog and wire views by id, so each layout must
 * contain title_tv, yes_btn, cancel_btn and background_rl. An empty name on OK loops back through
 * showNameDialog into showRenameDialog.
 */
package com.alreno.arplanlite.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.arplanlite.R;
import com.alreno.arplanlite.callbacks.StringPairCallback;

public class Dialogs {
    static androidx.appcompat.app.AlertDialog currentDialog;

    /**
     * Posts to the UI thread, so any thread may call it; it acts only when the dialog exists and
     * is showing, and any Throwable from dismiss is printed, not thrown.
     */
    public static void dismissCurrentDialog(Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentDialog != null&&currentDialog.isShowing())
                        currentDialog.dismiss();
                } catch (Throwable e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * titleId is a string resource id and text prefills the field. Cancel, the background and the
     * back key all close the dialog without calling okButtonCallback.
     */
    public static void showRenameDialog(final Activity activity, int titleId, String text, StringPairCallback okButtonCallback){
        final View customLayout = LayoutInflater.from(activity).inflate(R.layout.projectname_custom_dialog_layout,null);
        final Dialog dialog = new Dialog(activity,R.style.AlertDialogSettings);

        dialog.setContentView(customLayout);
        dialog.setCancelable(true);

        TextView title_tv = customLayout.findViewById(R.id.title_tv);
        title_tv.setText(titleId);

        final EditText projectName_et = customLayout.findViewById(R.id.projectname_et);
        projectName_et.setText(text);
        projectName_et.setFocusable(true);
        projectName_et.setFocusableInTouchMode(true);
        projectName_et.setCursorVisible(true);
        projectName_et.requestFocus();
        // Expects the field to sit two RelativeLayouts deep in container, or this cast fails;
        // container is dimmed to half opacity while the field lacks focus.
        final RelativeLayout container = (RelativeLayout) ((RelativeLayout)projectName_et.getParent()).getParent();
        projectName_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                container.setAlpha(b?1.f:0.5f);
            }
        });
        View cancel_layout = customLayout.findViewById(R.id.cancel_btn);
        cancel_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        View ok_layout = customLayout.findViewById(R.id.yes_btn);
        ok_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                final String value = projectName_et.getText().toString();
                // Empty input shows a toast and reopens the dialog through showNameDialog. The
                // retry therefore uses the enter_new_name title instead of titleId and starts again
                // from the original text.
                if (value.length()<1){
                    Toasts.showToastResource(activity, R.string.bad_name);
                    showNameDialog(activity,text,okButtonCallback);
                } else {
                    // The callback gets (new name, original text); the check is on length only, so
                    // a name made of spaces is accepted.
                    okButtonCallback.accept(value, text);
                }
            }
        });
        View background_rl = customLayout.findViewById(R.id.background_rl);
        background_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Resize mode makes the window shrink when the soft keyboard opens, rather than being
        // covered by it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * The question text goes into title_tv, dialog_theme_id picks the Dialog style, and
     * dismissListener runs on every close.
     */
    public static void showConfirmDialog(final Activity activity, int dialog_theme_id, String messageText, String question,
                                         int title, int message,
                                         final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener cancelListener,
                                         DialogInterface.OnDismissListener dismissListener){
        final View customLayout = activity.getLayoutInflater().inflate(R.layout.delete_dialog_layout,null);
        final Dialog dialog = new Dialog(activity,dialog_theme_id);

        dialog.setContentView(customLayout);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(dismissListener);

        TextView title_tv = customLayout.findViewById(R.id.title_tv);
        title_tv.setText(question);

        View cancel_layout = customLayout.findViewById(R.id.cancel_btn);
        // Listeners get a null dialog and which 0, so they must not use those arguments;
        // yesListener and cancelListener must be non-null or the click throws.
        cancel_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                cancelListener.onClick(null, 0);
            }
        });
        View ok_layout = customLayout.findViewById(R.id.yes_btn);
        ok_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                yesListener.onClick(null, 0);
            }
        });

        // A background tap only dismisses, so neither button listener runs and only
        // dismissListener sees it.
        View background_rl = customLayout.findViewById(R.id.background_rl);
        background_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same as showRenameDialog with the fixed enter_new_name title; the retry after an empty name
     * goes through here.
     */
    public static void showNameDialog(final Activity activity, String filename, StringPairCallback okButtonCallback){
        showRenameDialog(activity, R.string.enter_new_name, filename, okButtonCallback);
    }

    /**
     * The dialog is shown while not focusable, given the activity's system UI visibility flags,
     * and only then made focusable. This keeps the activity's system bar state, such as hidden
     * bars in immersive mode, rather than resetting it when the dialog appears.
     */
    public static void showFullscreenProgress(ProgressDialog progressDialog, Activity activity){
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        progressDialog.show();
        progressDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
