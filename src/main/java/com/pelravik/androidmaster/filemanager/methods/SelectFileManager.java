/*
 * Keeps one app-wide file selection and the pending batch job built from it, all in static fields.
 * A caller fills the selection, turns it into BatchWorkItems with getSelectedResult, and passes
 * those to a batch*Process method. That method creates the matching worker and records the mode in
 * mBatchMode. Copy, cut, compress and extract only prepare their worker; pasteProcess or
 * saveProcess later gives it a destination and runs it. Delete runs at once.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;

import com.pelravik.androidmaster.filemanager.batch.ArchiveBatch;
import com.pelravik.androidmaster.filemanager.batch.BatchWorkItem;
import com.pelravik.androidmaster.filemanager.batch.CopyBatch;
import com.pelravik.androidmaster.filemanager.batch.DeleteBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用于批量处理任务,包含复制,剪切,删除及压缩等选择集合的处理状态
 */

public class SelectFileManager {

    public static final int NO_BATCH = -1;

    public static final int COPY = 0;

    public static final int CUT = 1;

    public static final int DELETE = 2;

    public static final int SELECT = 3;

    public static final int COMPRESS = 4;

    public static final int EXTRACT = 5;

    public static final int KEYWORD_SELECT_ALL = 0;

    public static final int KEYWORD_UNSELECT_ALL = 1;

    /**
     * Current pending operation, exposed as a public field; it goes back to NO_BATCH once a worker
     * is started.
     */
    public static int mBatchMode = NO_BATCH;

    /**
     * Wrapped as a synchronized list so that single add, remove and get calls from different
     * threads do not interleave.
     */
    private static List<FileItemMethod> selectList = Collections.synchronizedList(new ArrayList<FileItemMethod>());

    /**
     * Copy and cut share this worker, so preparing one replaces a pending one of the other.
     */
    private static CopyBatch mCopyWorker;

    private static DeleteBatch mDeleteWorker;

    private static ArchiveBatch mArchiveWorker;

    /**
     * Matches by path string only.
     */
    public static boolean isSelected(String path) {
        boolean state = false;
        if (selectList != null) {
            for (FileItemMethod item : selectList) {
                if (item.path.equals(path)) {
                    state = true;
                    break;
                }
            }
        }
        return state;
    }

    /**
     * Splits each selected path into its file name and parent folder. An empty selection returns
     * null, not an empty list, and the batch*Process methods then leave their worker null.
     */
    public static List<BatchWorkItem> getSelectedResult() {
        List<BatchWorkItem> result = null;
        if (selectList != null && selectList.size() != 0) {
            result = new ArrayList<BatchWorkItem>();
            for (FileItemMethod fileItem : selectList) {
                BatchWorkItem item = new BatchWorkItem();
                item.mSrcName = DirTreeHelper.getNameFromPath(fileItem.path);
                item.mSrcPath = DirTreeHelper.getPreviousDir(fileItem.path);
                result.add(item);
            }
        }
        return result;
    }

    public static int getSelectedCount() {
        return selectList.size();
    }

    public static List<FileItemMethod> getSelectedList() {
        return selectList;
    }

    /**
     * Skips items already present according to contains, which uses FileItemMethod's equals, and
     * keeps the order of first appearance.
     */
    public static void addList(FileItemMethod[] fileList) {
        for (FileItemMethod item : fileList) {
            if (!selectList.contains(item)) {
                selectList.add(item);
            }
        }
    }

    public static void addList(List<FileItemMethod> fileList) {
        for (FileItemMethod item : fileList) {
            if (!selectList.contains(item)) {
                selectList.add(item);
            }
        }
    }

    /**
     * Before appending, drops any selected entry that is a direct child or direct parent of item,
     * so a folder and its immediate contents are not both selected. With /a/b/c selected, adding
     * /a/b removes /a/b/c because its parent is /a/b. Only one level is compared, and no duplicate
     * check is made.
     */
    public static void add(FileItemMethod item) {
        int count = getSelectedCount();
        // Scanning from the end keeps the remaining indices valid while entries are removed.
        for (int i = count - 1; i >= 0; i--) {
            if (item.path.equals(
                    DirTreeHelper.getPreviousDir(selectList.get(i).path)) //下一级存在该选项
                    || selectList.get(i).path.equals(
                    DirTreeHelper.getPreviousDir(item.path))) { //上一级存在该选项
                //清理与该选项存在父子关系的选项
                remove(i);
            }
        }
        selectList.add(item);
    }

    /**
     * For each given item, removes at most one selected entry with the same path, searching from
     * the end.
     */
    public static void remove(List<FileItemMethod> list) {
        if (list != null) {
            for (FileItemMethod item : list) {
                int count = getSelectedCount();
                for (int i = count - 1; i >= 0; i--) {
                    if (item.path.equals(selectList.get(i).path)) {
                        selectList.remove(i);
                        break;
                    }
                }
            }
        }
    }

    public static void remove(int location) {
        selectList.remove(location);
    }

    public static void clearList() {
        selectList.clear();
    }

    public static boolean isSelectInstalledApk() {
        boolean state = false;
        for (FileItemMethod item : selectList) {
            if (item.isInstalledApk) {
                state = true;
                break;
            }
        }
        return state;
    }

    /**
     * Any earlier copy or cut worker is dropped first, so a null list leaves no worker and a later
     * pasteProcess does nothing. The worker is only filled here; it runs in pasteProcess.
     */
    public static void batchCopyProcess(Context mContext, List<BatchWorkItem> copyList) {
        if (mCopyWorker != null) {
            mCopyWorker = null;
        }
        if (copyList != null) {
            mCopyWorker = new CopyBatch(mContext, false);
            mCopyWorker.AddWorkItems(copyList);
            mBatchMode = SelectFileManager.COPY;
        }
    }

    public static void batchCutProcess(Context mContext, List<BatchWorkItem> cutList) {
        if (mCopyWorker != null) {
            mCopyWorker = null;
        }
        if (cutList != null) {
            // The true flag is what distinguishes this cut worker from the copy prepared in
            // batchCopyProcess.
            mCopyWorker = new CopyBatch(mContext, true);
            mCopyWorker.AddWorkItems(cutList);
            mBatchMode = SelectFileManager.CUT;
        }
    }

    /**
     * Unlike copy and archive, deletion starts right away. mBatchMode is DELETE only between
     * creating the worker and calling execute, then goes back to NO_BATCH while the worker may
     * still be running.
     */
    public static void batchDeleteProcess(Context mContext, List<BatchWorkItem> deleteList, int mode) {
        if (mDeleteWorker != null) {
            mDeleteWorker = null;
        }
        if (deleteList != null) {
            mDeleteWorker = new DeleteBatch(mContext);
            mDeleteWorker.setMode(mode);
            mDeleteWorker.AddWorkItems(deleteList);
            mBatchMode = SelectFileManager.DELETE;
            mDeleteWorker.execute(null, null, null);
            mBatchMode = SelectFileManager.NO_BATCH;
        }
    }

    /**
     * Needs a worker from batchCopyProcess or batchCutProcess; the current context and the
     * destination are set before execute.
     */
    public static void pasteProcess(Context context, String dstPath) {
        if (mCopyWorker != null) {
            mCopyWorker.setContext(context);
            mCopyWorker.setDst(dstPath);
            mCopyWorker.execute(null, null, null);
            mBatchMode = SelectFileManager.NO_BATCH;
        }
    }

    /**
     * Prepares compression or extraction of the items, and mBatchMode tells later code which one
     * is pending until saveProcess runs it.
     */
    public static void batchArchiveProcess(Context mContext, List<BatchWorkItem> fileList,
                                           boolean isCompress) {
        if (mArchiveWorker != null) {
            mArchiveWorker = null;
        }
        if (fileList != null) {
            mArchiveWorker = new ArchiveBatch(mContext, isCompress);
            mArchiveWorker.AddWorkItems(fileList);
            if (isCompress) {
                mBatchMode = SelectFileManager.COMPRESS;
            } else {
                mBatchMode = SelectFileManager.EXTRACT;
            }
        }
    }

    /**
     * Clears the selection before starting, even when no archive worker is pending.
     */
    public static void saveProcess(Context context, String savePath) {
        clearList();
        if (mArchiveWorker != null) {
            mArchiveWorker.setContext(context);
            mArchiveWorker.setDst(savePath);
            mArchiveWorker.execute(null, null, null);
            mBatchMode = SelectFileManager.NO_BATCH;
        }
    }
}
