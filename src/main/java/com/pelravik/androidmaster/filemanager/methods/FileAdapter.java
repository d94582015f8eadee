/*
 * Renders the shown folder's FileItemMethod entries as list rows or grid cells, choosing the
 * layout from TabsActivity.s_BrowserMode. It loads thumbnails for APK, image and video names
 * through an ImageResizer. It mirrors each item's checked state from the static SelectFileManager,
 * which holds the selection shared by all callers. Selection changes go through addSelectItem,
 * cancelSelectItem, selectAll and cancelSelectAll, which also update the operate bar and the
 * select-all button on the FileManagerContentView. That view must be set with
 * setFileManagerContentView before any selection method or checkbox click runs, because those
 * paths dereference it without a null check.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.netdrive.NetFileOperator;
import com.pelravik.androidmaster.filemanager.ui.FileManagerContentView;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Starts as a synchronized list, but setFileList replaces the reference with whatever list the
     * caller passes, so later access is only as synchronized as that list.
     */
    public List<FileItemMethod> fileList = Collections.synchronizedList(new ArrayList<FileItemMethod>());
    private FileManagerContentView fileManagerContentView;
    public ImageResizer mImageWorker;

    public FileAdapter(Context context) {
        mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init();
    }

    /**
     * Items still loading show the generic file icon, and decoded thumbnails are shared through
     * the local image cache rather than kept per adapter.
     */
    private void init() {
        mImageWorker = new ImageResizer(mContext, 80);
        mImageWorker.setLoadingImage(R.drawable.file_manager_icon_file);
        mImageWorker.setImageCache(ImageCache.getLocalImageCache());
    }


    public void setFileManagerContentView(FileManagerContentView fMContentView){
        fileManagerContentView = fMContentView;
    }

    public void setFileList(List<FileItemMethod> list) {
        fileList = list;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns null for a position past the end, which can happen when the list shrinks while a
        // view request is pending.
        if (getCount() <= position)
            return null;
        final FileItemMethod fileItem = fileList.get(position);
        ViewHolder viewHolder = null;
        // A new row is inflated only when there is no recycled view; a recycled row keeps its
        // ViewHolder in the tag, so findViewById runs once per row.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // 0: list mode, 1: grid mode
            switch (TabsActivity.s_BrowserMode) {
                case 0:
                    convertView = inflater.inflate(R.layout.file_manager_list_view_item, null);
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.FileManager_ListView_Item_Icon);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.FileManager_ListView_Item_Name);
                    viewHolder.info = (TextView) convertView.findViewById(R.id.FileManager_ListView_Item_Info);
                    viewHolder.checkBox = (CheckedTextView) convertView.findViewById(R.id.FileManager_ListView_Item_CheckBox);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.file_manager_grid_view_item, null);
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.FileManager_GridView_Item_Icon);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.FileManager_GridView_Item_Name);
                    viewHolder.checkBox = (CheckedTextView) convertView.findViewById(R.id.FileManager_GridView_Item_CheckBox);
                    break;
                default:
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The default bitmap depends on the name and directory flag; for thumbnail types it is
        // passed to the loader as the fallback, otherwise it is shown directly.
        Bitmap defaultbmp = FileOperator.loadDefaultImage(fileItem.name, fileItem.isDirectory);
        if (FileOperator.isApkPackage(fileItem.name) || FileOperator.isImageFile(fileItem.name) || FileOperator.isVideoFile(fileItem.name)) {
            mImageWorker.loadImage(fileItem.path, fileItem.name, viewHolder.icon, defaultbmp);
        } else {
            viewHolder.icon.setImageBitmap(defaultbmp);
        }
        viewHolder.name.setText(fileItem.name);
        // Only list rows carry an info field; in grid mode info stays null, so the extra null
        // check also covers a list-mode bind of a row inflated earlier as a grid cell.
        if (TabsActivity.s_BrowserMode == 0) {
            if (viewHolder.info != null) {
                // Directories show only the modification time, while files show size then time,
                // e.g. a size string, two spaces, then the date string.
                if (fileItem.isDirectory) {
                    viewHolder.info.setText(FileOperator.getFileLastModified(fileItem.lastModified));
                } else {
                    viewHolder.info.setText(FileOperator.getFileSize(fileItem.size) + "  " + FileOperator.getFileLastModified(fileItem.lastModified));
                }
            }
        }
        // The checked state is read back from SelectFileManager by path on every bind, so recycled
        // rows never carry a stale check mark.
        viewHolder.checkBox.setChecked(SelectFileManager.isSelected(fileItem.path));
        final ViewHolder viewHolder2 = viewHolder;
        // A new listener is set on each bind so the click acts on this position's fileItem, not on
        // the item the recycled row showed before; the box is toggled by hand and its new state
        // picks add or cancel.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder2.checkBox.toggle();
                if (viewHolder2.checkBox.isChecked()) {
                    addSelectItem(fileItem);
                } else {
                    cancelSelectItem(fileItem);
                }
            }
        });
        return convertView;
    }

    /**
     * Net effect is that the image worker ends with early exit off and the list is redrawn, so
     * pending thumbnail loads run again.
     */
    public void update() {
        stopUpdate();
        mImageWorker.setExitTasksEarly(false);
        this.notifyDataSetChanged();
    }

    /**
     * Tells the image worker to abandon pending loads, for example while the list is scrolling or
     * hidden.
     */
    public void stopUpdate() {
        mImageWorker.setExitTasksEarly(true);
    }

    static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView info;
        CheckedTextView checkBox;
    }


    /**
     * Adds to the shared selection, recomputes the select-all button, redraws, and shows the
     * operate bar whenever at least one item is selected.
     */
    public void addSelectItem(FileItemMethod item) {
        SelectFileManager.add(item);
        updateSelectBtnMode();
        this.notifyDataSetChanged();
        int count = SelectFileManager.getSelectedCount();
        if(count != 0){
            fileManagerContentView.showOperateButton();
        }
    }

    /**
     * Sets the select-all button to 0 if any item in the current view is unselected and 1 if all
     * are; an empty or unreadable view leaves hasUnselected false, so it yields 1.
     */
    private void updateSelectBtnMode(){
        List<FileItemMethod> selectList = null;
        // true when at least one item of the current view is still unselected
        boolean hasUnselected = false;
        switch (fileManagerContentView.mode){
            case FileManagerContentView.DRIVER_MODE:
                // In network drive mode the items come from NetFileOperator for the current path
                // and are matched against the selected list by path.
                List<FileItemMethod> fList = NetFileOperator.getFileList(mContext, fileManagerContentView.getCurrentPath());
                if(fList != null){
                    for(FileItemMethod f : fList){
                        String path = f.path;
                        boolean findIt = false;
                        selectList = SelectFileManager.getSelectedList();
                        for(FileItemMethod fItem : selectList){
                            if(fItem.path.equals(path)){
                                findIt = true;
                            }
                        }
                        // The first item with no matching path is enough to decide mode 0, so the
                        // outer loop stops there.
                        if(!findIt){
                            hasUnselected = true;
                            break;
                        }
                    }
                }
                break;
            case FileManagerContentView.CATEGORY_MODE:
                // Category mode first compares counts: with 5 items and 4 selected it is mode 0 at
                // once; only with equal counts is each path checked, since the selection may hold
                // paths from elsewhere.
                int count = fileList.size();
                if(count != SelectFileManager.getSelectedCount()){
                    hasUnselected = true;
                }else{
                    for(FileItemMethod f : fileList){
                        String path = f.path;
                        if(!SelectFileManager.isSelected(path)){
                            hasUnselected = true;
                            break;
                        }
                    }
                }
                break;
            default:
                // Other modes list the folder on disk; hidden files are skipped unless
                // TabsActivity.s_IsShowFile is set, so they cannot keep the button in mode 0.
                String currentPath = fileManagerContentView.getCurrentPath();
                File dir = new File(currentPath);
                File files[] = dir.listFiles();
                if(files != null){
                    for (File f : files) {
                        if (!TabsActivity.s_IsShowFile) {
                            if (f.isHidden()) {
                                continue;
                            }
                        }
                        String path = f.getAbsolutePath();
                        if(!SelectFileManager.isSelected(path)){
                            hasUnselected = true;
                            break;
                        }
                    }
                }
                break;
        }
        if(hasUnselected){
            fileManagerContentView.setSelectBtnMode(0);
        }else{
            fileManagerContentView.setSelectBtnMode(1);
        }
    }

    /**
     * Linear search of the shared selection by path; equal paths count as selected whatever the
     * other fields hold.
     */
    public boolean isSelectItem(String path) {
        List<FileItemMethod> l = SelectFileManager.getSelectedList();
        boolean bIsSelected = false;
        for (FileItemMethod ltmpitem : l) {
            if (ltmpitem.path.equals(path)) {
                bIsSelected = true;
                break;
            }
        }
        return bIsSelected;
    }

    public void cancelSelectItem(FileItemMethod item) {
        List<FileItemMethod> l = SelectFileManager.getSelectedList();
        // Walks from the end so removing index i does not shift the lower indices still to be
        // visited; every entry with the item's path is removed, including duplicates.
        for (int i = l.size() - 1; i >= 0; i--) {
            FileItemMethod ltmpitem = l.get(i);
            if (ltmpitem.path.equals(item.path)) {
                SelectFileManager.remove(i);
            }
        }
        // When the last selection is gone the operate bar is dismissed; otherwise the bar stays
        // and the select-all button is recomputed.
        int count = SelectFileManager.getSelectedCount();
        if(count == 0){
            //已经全部取消，返回
            fileManagerContentView.dismissOperate();
        }else{
            fileManagerContentView.showOperateButton();
            updateSelectBtnMode();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Empties the whole shared selection, redraws, then asks Util for a garbage collection.
     */
    public void clearSelectList() {
        SelectFileManager.clearList();
        this.notifyDataSetChanged();
        Util.gc();
    }

    /**
     * Hands the entire current fileList to SelectFileManager in one call, then redraws.
     */
    public void selectAll(){
        SelectFileManager.addList(fileList);
        this.notifyDataSetChanged();
    }

    /**
     * Unselects only what belongs to the current view: category mode clears everything, other
     * modes remove entries whose parent folder is the current path.
     */
    public void cancelSelectAll(){
        List<FileItemMethod> allList = SelectFileManager.getSelectedList();
        if(fileManagerContentView.mode == FileManagerContentView.CATEGORY_MODE){
            clearSelectList();
        }else if(fileManagerContentView.mode == FileManagerContentView.SAFEBOX_SD_MODE){
            String currentPath = fileManagerContentView.getCurrentPath();
            // The safe box has two folder paths that count as the same place, so at either root
            // any selection whose parent is either of them is removed.
            if(currentPath.equals(SafeBoxOperator.SAFEBOX_FOLDER) || currentPath.equals(SafeBoxOperator.SAFEBOX_FOLDER2)) {
                currentPath = SafeBoxOperator.SAFEBOX_FOLDER;
                for(int i = allList.size() - 1; i >= 0; i--){
                    FileItemMethod fileItem = allList.get(i);
                    String previousPath = DirTreeHelper.getPreviousDir(fileItem.path);
                    if(previousPath.equals(SafeBoxOperator.SAFEBOX_FOLDER) || previousPath.equals(SafeBoxOperator.SAFEBOX_FOLDER2)){
                        SelectFileManager.remove(i);
                    }
                }
            }else{
                // Backward iteration again keeps the indices passed to SelectFileManager.remove
                // valid while entries are removed.
                for(int i = allList.size() - 1; i >= 0; i--){
                    FileItemMethod fileItem = allList.get(i);
                    String previousPath = DirTreeHelper.getPreviousDir(fileItem.path);
                    if(previousPath.equals(currentPath)){
                        SelectFileManager.remove(i);
                    }
                }
            }
            this.notifyDataSetChanged();
        }else{
            String currentPath = fileManagerContentView.getCurrentPath();
            for(int i = allList.size() - 1; i >= 0; i--){
                FileItemMethod fileItem = allList.get(i);
                String previousPath = DirTreeHelper.getPreviousDir(fileItem.path);
                if(previousPath.equals(currentPath)){
                    SelectFileManager.remove(i);
                }
            }
            this.notifyDataSetChanged();
        }
    }
}
