/*
 * Runs a forced-update flow for an Activity. A dialog shows the update text; submitting starts a
 * download task with a non-cancelable progress dialog, and the result leads to an error dialog or
 * an install dialog. Every cancel or error button finishes the Activity. The inner download task
 * shares this object's fields: it updates progressDialog, replaces downAsyncBase when cancelled
 * and reassigns DownDialog to the next dialog. checkUpdate is the entry point.
 */
package com.pelravik.androidmaster.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.recommend.DownAsyncBase;
import com.pelravik.androidmaster.utils.TextUtil;

import java.lang.reflect.Field;

public class UpdateForced {
    Activity context;
    ProgressDialog progressDialog;
    /**
     * The submit button in showDownDialog executes whichever task this field holds at click time.
     */
    UpdateForcedDown downAsyncBase;
    /**
     * Builder for the dialog currently in the flow; each show() on it creates a new dialog.
     */
    AlertDialog.Builder DownDialog;
    String msg;
    String downUrl;


    public UpdateForced(Activity context, String msg, String downUrl) {

        this.context = context;
        this.msg = msg;
        this.downUrl = downUrl;
        downAsyncBase = new UpdateForcedDown(downUrl, context);
        downAsyncBase.setAllowPaused(false);
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.FileManager_NetDrive_Download);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Task progress values are treated as percentages from 0 to 100.
        progressDialog.setMax(100);
        // Not cancelable, so back cannot close the progress dialog mid-download.
        progressDialog.setCancelable(false);


    }

    private AlertDialog.Builder showErroDialog() {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.FileManager_NetDrive_Download_ERRO)
                .setPositiveButton(R.string.submit_str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Finishing the Activity is the only way out of the error dialog.
                        context.finish();
                    }
                })
                .setCancelable(false);
    }

    private AlertDialog.Builder showInstallationDialog() {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.FileManager_NetDrive_Download_Succeed_Installation)
                .setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        context.finish();
                    }
                })
                .setPositiveButton(R.string.submit_str, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (downAsyncBase != null) {
                            downAsyncBase.openDownFile();
                        }
                        // Keep the dialog open after the button press
                        try {
                            // Uses reflection to write false into the mShowing field declared on
                            // the dialog's superclass; any failure is only printed.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                })
                .setCancelable(false);
    }

    private AlertDialog.Builder showDownDialog() {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.Manually_Updatetitle_str)
                .setMessage(Html.fromHtml(msg))
                .setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        context.finish();
                    }
                })
                .setPositiveButton(R.string.submit_str, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (downAsyncBase != null) {
                            // The empty string is the task's only argument, because the URL was
                            // already passed to the constructor.
                            downAsyncBase.execute("");
                        }
                        if (progressDialog != null) {
                            progressDialog.show();
                        }

                        // The dialog is dismissed, but its builder stays in DownDialog, so
                        // onCancelled can show the update dialog again.
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
    }

    public void checkUpdate() {
        DownDialog = showDownDialog();
        DownDialog.show();

    }


    class UpdateForcedDown extends DownAsyncBase {
        public UpdateForcedDown(String downUrl, Context context) {
            super(downUrl, context);
        }

        public void openDownFile() {
            // saveFile is set by DownAsyncBase; nothing opens while it is empty.
            if (!TextUtils.isEmpty(saveFile)) {
                openFile(saveFile);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Hides the progress, swaps in a new task and shows the update dialog again, so the
            // user can retry or quit.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // a task runs once: submit starts a fresh one
            downAsyncBase = new UpdateForcedDown(downUrl, context);
            downAsyncBase.setAllowPaused(false);
            if (DownDialog != null) {
                DownDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] must hold an integer string; anything else throws NumberFormatException.
            int val = Integer.parseInt(values[0]);
            progressDialog.setProgress(val);
        }


        @Override
        protected void onPostExecute(final String result) {
            // Progress closes before the superclass runs. An empty result then picks the error
            // dialog, and any other result picks the install dialog.
            if (progressDialog != null) progressDialog.dismiss();
            super.onPostExecute(result);

            if (TextUtil.isEmpty(result)) {
                DownDialog = showErroDialog();
            } else {
                DownDialog = showInstallationDialog();
            }

            DownDialog.show();
        }
    }


}
