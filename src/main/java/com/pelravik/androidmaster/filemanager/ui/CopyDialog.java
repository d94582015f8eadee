/*
 * Shows a prompt that cannot be cancelled when a file being copied already exists, passes the
 * user's choice to the CopyBatch, and then sets the shared AtomicInteger to 1. Building the object
 * shows the dialog at once through CreateDiag and run. The caller therefore only constructs it and
 * watches the counter, whose change to 1 is the only signal that a choice was made.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.batch.CopyBatch;

import java.util.concurrent.atomic.AtomicInteger;

public class CopyDialog implements DialogInterface.OnClickListener {

    private Context m_context = null;
    private String m_title;
    private String m_info;
    /**
     * Shared with the caller and set to 1 only after a button is pressed.
     */
    public AtomicInteger m_atomic_sync;
    private CopyBatch mCopyBatch;

    public CopyDialog(Context context, AtomicInteger atomicInt_sync, CopyBatch copyBatch,
                      String filename) {
        m_context = context;
        m_atomic_sync = atomicInt_sync;
        mCopyBatch = copyBatch;
        CreateDiag(
                m_context.getString(R.string.warning), filename + " "
                        + m_context.getString(R.string.FileManager_AlreadyExist));

    }

    protected void CreateDiag(String title, String info) {
        m_title = title;
        m_info = info;
        run();
    }

    protected void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setTitle(m_title);
        builder.setMessage(m_info);
        // 负按钮="全部覆盖"，正按钮="跳过"，中间按钮="覆盖"

        builder.setNegativeButton(m_context.getString(R.string.FileManager_OverwriteAll), this);
        builder.setPositiveButton(m_context.getString(R.string.FileManager_Skip), this);
        builder.setNeutralButton(m_context.getString(R.string.FileManager_Overwrite), this);
        // 不可以自己将它取消
        builder.setCancelable(false);
        builder.create();
        builder.show();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Skip, and any other button value, pass true and keep the batch's current m_overwrite.
        // Overwrite passes false and keeps it. Overwrite all passes false and sets the second
        // argument to true.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mCopyBatch.setIsOverwrite(true, mCopyBatch.m_overwrite);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            mCopyBatch.setIsOverwrite(false, mCopyBatch.m_overwrite);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            mCopyBatch.setIsOverwrite(false, true);
        } else {
            mCopyBatch.setIsOverwrite(true, mCopyBatch.m_overwrite);
        }
        // The counter is set after setIsOverwrite, so a thread that reads 1 from it also sees the
        // updated choice.
        m_atomic_sync.set(1);

    }
}
