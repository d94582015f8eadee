/*
 * Hides files in a hidden folder on primary storage, or on a second storage, by renaming each file
 * and folder to an encoded form of its original absolute path. It restores them by decoding that
 * name. Hiding works bottom-up: children are renamed in place first, then the top item is renamed
 * and moved into SAFEBOX_FOLDER. Whenever a step fails, moveOutOfSafebox rolls back part of the
 * work. Because each encoded name carries the full original path, moving out needs no other
 * record. openFile and restoreFile briefly give a hidden file its plain name so another app can
 * open it.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.utils.Base64;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 当前类用于实现保险箱的功能服务,一般做为单例调用
 */

public class SafeBoxOperator {
    public static final String SAFEBOX_FOLDER_NAME = ".rf_SafeBox";
    /**
     * Both folder paths are built once, when the class loads, from the storage paths Util reports
     * at that moment.
     */
    public static final String SAFEBOX_FOLDER = Util.getSDPath() + "/" + SAFEBOX_FOLDER_NAME;
    public static final String SAFEBOX_FOLDER2 = Util.getSD2Path() + "/" + SAFEBOX_FOLDER_NAME;
    /**
     * Result codes returned by moveOutOfSafebox.
     */
    public static final int SAFEBOX_MOVE_OUT_SUCCEES = 0;
    public static final int SAFEBOX_MOVE_OUT_FILE_EXIST = 1;
    public static final int SAFEBOX_MOVE_OUT_FAILED = 2;
    private static SafeBoxOperator safebox;

    /**
     * Only the primary folder is created here; SAFEBOX_FOLDER2 is created on demand in
     * moveToSafebox.
     */
    public SafeBoxOperator() {
        File f = new File(SAFEBOX_FOLDER);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Lazily creates one shared instance on first use, which also makes sure the primary folder
     * exists.
     */
    public static SafeBoxOperator getInstance() {
        if (safebox == null) {
            safebox = new SafeBoxOperator();
        }
        return safebox;
    }

    public List<FileItemMethod> getFileList(String filePath) {
        File dir = null;
        File dir2 = null;
        // Asking for either safe box root lists both roots merged, primary first. Any other path
        // lists only that directory, and dir2 stays null.
        if (filePath.equals(SAFEBOX_FOLDER) || filePath.equals(SAFEBOX_FOLDER2)) {
            dir = new File(SAFEBOX_FOLDER);
            dir2 = new File(SAFEBOX_FOLDER2);
        } else {
            dir = new File(filePath);
        }
        File[] files;
        List<FileItemMethod> array = new ArrayList<FileItemMethod>();
        FileItemMethod item;
        if (dir.isDirectory()) {
            files = dir.listFiles();
            for (File f : files) {
                item = new FileItemMethod();
                item.path = f.getAbsolutePath();
                // The shown name is the last segment of the decoded original path, while path
                // stays the encoded location on disk.
                item.name = DirTreeHelper.getNameFromPath(getDecryptionPath(f.getName()));
                item.isDirectory = f.isDirectory();
                item.lastModified = f.lastModified();
                item.size = f.length();
                array.add(item);
            }
        }
        if (dir2 != null && dir2.exists()) {
            files = dir2.listFiles();
            for (File f : files) {
                item = new FileItemMethod();
                item.path = f.getAbsolutePath();
                item.name = DirTreeHelper.getNameFromPath(getDecryptionPath(f.getName()));
                item.isDirectory = f.isDirectory();
                item.lastModified = f.lastModified();
                item.size = f.length();
                array.add(item);
            }
        }
        return array;
    }

    /**
     * Base64-encodes the path bytes, then swaps '/' for '#' and line breaks for '@' so the result
     * is a single valid file name. For example, an encoding ab/c followed by a newline becomes
     * ab#c@. getDecryptionPath undoes both swaps before decoding.
     */
    public String getEncryptName(String fullPath) {
        String path_base64;
        byte[] path_byte = fullPath.getBytes();
        path_base64 = Base64.encodeToString(path_byte, 0, path_byte.length, 0);
        while (path_base64.contains("/")) {
            path_base64 = path_base64.replaceAll("/", "#");
        }
        while (path_base64.contains("\n")) {
            path_base64 = path_base64.replace("\n", "@");
        }
        return path_base64;
    }

    /**
     * Restores line breaks and '/' from '@' and '#', then decodes. If the decode throws, an empty
     * string is returned instead of the exception.
     */
    public String getDecryptionPath(String fullPath) {
        while (fullPath.contains("@")) {
            fullPath = fullPath.replaceAll("@", "\n");
        }
        while (fullPath.contains("#")) {
            fullPath = fullPath.replaceAll("#", "/");
        }
        byte[] path_byte;
        String path_string = "";
        try {
            path_byte = Base64.decode(fullPath, 0);
        } catch (Exception e) {
            return path_string;
        }
        path_string = new String(path_byte);
        return path_string;
    }

    /**
     * Returns true only when the item ends up inside a safe box folder. If the move into the
     * primary folder works, the category and favorite records for the original path are removed
     * and a media scan runs. If that rename fails, a file on the second storage gets one more try
     * into SAFEBOX_FOLDER2. Otherwise the already-encoded children and then the item are moved
     * back out.
     */
    public boolean moveToSafebox(String path) {
        boolean execSucceed = false;
        File file = new File(path);
        if (file.exists()) {
            // After this call, file refers to the encoded name in the original parent, or to the
            // error sentinel.
            file = moveToSafebox(file);
            if (isMoveToSafeboxSucceed(file)) {
                // The encoded item keeps its name and moves from its original parent straight into
                // the primary folder.
                File newFile = new File(SAFEBOX_FOLDER + "/" + file.getName());
                boolean r = file.renameTo(newFile);
                if (!r) {
                    boolean flag = false;
                    if (Util.isSD2exists() && Util.isSd2File(path)) {
                        //刚刚系统内存不能移动,则移动到外置存储中
                        File newf = new File(SAFEBOX_FOLDER2);
                        if (!newf.exists()) {
                            newf.mkdirs();
                        }
                        File newFile2 = new File(SAFEBOX_FOLDER2 + "/" + file.getName());
                        if (file.renameTo(newFile2)) { //移动到外置存储成功
                            flag = true;
                        } else {
                            //无法移动到外置存储,将已处理的子文件移出保险箱
                            File[] files = file.listFiles();
                            if (files != null) {
                                for (File ff : files) {
                                    moveOutOfSafebox(ff.getPath());
                                }
                            }
                            // then the item itself, so a file (it has no children) gets its own name back
                            moveOutOfSafebox(file.getPath());
                        }
                    } else {
                        //移动失败,将已处理的子文件移出保险箱
                        File[] files = file.listFiles();
                        if (files != null) {
                            for (File ff : files) {
                                moveOutOfSafebox(ff.getPath());
                            }
                        }
                        // then the item itself, so a file (it has no children) gets its own name back
                        moveOutOfSafebox(file.getPath());
                    }
                    if (!flag) {
                        execSucceed = false;
                    } else {
                        execSucceed = true;
                    }
                } else {
                    //隐藏文件夹,移除FC和Favorite表的记录
                    DatabaseAdapter da = DatabaseAdapter.getInstance(MyApplication.getInstance());
                    da.delectFileManagerCategory(path);
                    da.delectFileManagerFavorite(path);
                    Util.systemScan();
                    execSucceed = true;
                }
            }
        }
        return execSucceed;
    }

    /**
     * Renames oldFile to an encoded name inside its current parent, after doing the same for a
     * folder's contents, and returns the new File, or the sentinel File("error") on failure.
     * Children are handled from the last index down, so when index i fails only the indices above
     * i were encoded, and only those are moved back out. With three children where 2 and 1 succeed
     * and 0 fails, errorIndex is 0 and children 1 and 2 are restored.
     */
    private File moveToSafebox(File oldFile) {
        //先递归加密子文件,任一失败则回滚并返回失败标记
        boolean isDirectory = oldFile.isDirectory();
        if (isDirectory) {
            File[] files = oldFile.listFiles();
            if (files != null) {
                int length = files.length;
                int errorIndex = -1;
                for (int i = length - 1; i >= 0; i--) {
                    File file = moveToSafebox(files[i]);
                    if (!isMoveToSafeboxSucceed(file)) {
                        errorIndex = i;
                        break;
                    }
                }
                if (errorIndex != -1) { //有文件处理失败，整个就处理失败了
                    if (errorIndex + 1 < length) {
                        for (int i = errorIndex + 1; i < length; i++) {
                            // The encoded name is recomputed from the child's original absolute
                            // path, because that is the name the child was given.
                            moveOutOfSafebox(files[i].getParent() + "/" + getEncryptName(files[i].getAbsolutePath()));
                        }
                    }
                    return new File("error");
                }
            }
        }
        // Children are encoded before their folder, so each child's encoded name records the
        // folder's original path.
        String newFileName = getEncryptName(oldFile.getAbsolutePath());
        File newFile = new File(oldFile.getParent() + "/" + newFileName);
        boolean r = oldFile.renameTo(newFile);
        // If the item itself cannot be renamed, a folder's already-encoded contents are moved back
        // out before the sentinel is returned.
        if (!r) {
            if (isDirectory) {
                String[] files = oldFile.list();
                if (files != null) {
                    int length = files.length;
                    for (int i = length - 1; i >= 0; i--) {
                        moveOutOfSafebox(oldFile.getPath() + "/" + files[i]);
                    }
                }
            }
            newFile = new File("error");
        }
        return newFile;
    }

    /**
     * Decodes the item's name into its original absolute path and renames the item there, creating
     * missing parent folders first. An existing item at that path is never overwritten: FILE_EXIST
     * is returned and nothing moves. For a folder, the contents still carry encoded names and are
     * restored one by one afterward. If the folder rename fails, its children are still restored
     * one at a time and the result stays SUCCEES. The returned code describes only the item passed
     * in.
     */
    public int moveOutOfSafebox(String path) {
        int execState = SAFEBOX_MOVE_OUT_SUCCEES;
        File file = new File(path);
        String originalPath = getDecryptionPath(file.getName());
        File originalFile = new File(originalPath);
        File pFile = originalFile.getParentFile();
        if ((pFile != null) && (!pFile.exists())) {
            pFile.mkdirs();
        }
        if (originalFile.exists()) {
            execState = SAFEBOX_MOVE_OUT_FILE_EXIST;
        } else {
            if (file.renameTo(originalFile)) {
                if (originalFile.isDirectory()) {
                    File[] files = originalFile.listFiles();
                    for (File f : files) {
                        moveOutOfSafebox(f.getAbsolutePath());
                    }
                }
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    moveOutOfSafebox(f.getAbsolutePath());
                }
            } else {
                execState = SAFEBOX_MOVE_OUT_FAILED;
            }
            // A media scan runs after every move attempt, whether it succeeded or not.
            Util.systemScan();
        }
        return execState;
    }

    /**
     * Failure is signalled by the sentinel path error rather than by null.
     */
    private boolean isMoveToSafeboxSucceed(File file) {
        return !file.getPath().equals("error");
    }

    /**
     * Renames the hidden file to its decoded plain name in the same folder so performFileOperation
     * can open it. It then stores the encoded path in the default preferences so restoreFile can
     * hide the file again.
     */
    public void openFile(Activity activity, FileItemMethod item) {
        File file = new File(item.path);
        File canOpenFile = new File(file.getParent() + "/" + item.name);
        file.renameTo(canOpenFile);
        FileOperator.performFileOperation(canOpenFile, activity);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Constants.EXTRA_SAFEBOX_MODIFY_PATH, item.path);
        editor.commit();
    }

    /**
     * Undoes openFile by rebuilding the plain name from the stored encoded path and renaming the
     * file back. The stored path is removed only after a successful rename, so a failed restore is
     * tried again on the next call. An empty or missing value does nothing.
     */
    public void restoreFile(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String path = settings.getString(Constants.EXTRA_SAFEBOX_MODIFY_PATH, "");
        if (!TextUtil.isEmpty(path)) {
            File restoreFile = new File(path);
            File cFile = new File(restoreFile.getParent() + "/"
                    + DirTreeHelper.getNameFromPath(getDecryptionPath(restoreFile.getName())));
            if (cFile.renameTo(restoreFile)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(Constants.EXTRA_SAFEBOX_MODIFY_PATH);
                editor.commit();
            }
        }
    }
}
