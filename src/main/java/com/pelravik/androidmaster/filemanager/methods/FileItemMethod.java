/*
 * Holds one file entry's metadata; equality and hashing use path alone, so two entries for the
 * same path are treated as one.
 */
package com.pelravik.androidmaster.filemanager.methods;

public class FileItemMethod {

    public String name = "";
    public String path = "";
    /**
     * Starts at -1 until a caller fills it in.
     */
    public long size = -1;
    public long lastModified;
    public boolean isDirectory = false;

    public boolean isInstalledApk;
    public String versionName;

    public boolean isHidden;
    public int cate;

    @Override
    public boolean equals(Object obj) {
        if (null != obj && obj instanceof FileItemMethod) {
            FileItemMethod tmp = (FileItemMethod) obj;
            if (tmp.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
