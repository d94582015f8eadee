/*
 * String helpers for slash-separated paths: parent folder, joining, extension, the chain of
 * ancestor folders, a shortened display form and the last segment. None touch the file system, and
 * only getPreviousDir treats net paths specially.
 */
package com.pelravik.androidmaster.filemanager.methods;

import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.TextUtil;

import java.util.ArrayList;

public class DirTreeHelper {
    /**
     *@param dir
	 * @return 截取给定路径的上一路径
     */
    public static String getPreviousDir(String dir) {
        int pos = dir.lastIndexOf('/');
        if (TextUtil.isNetPath(dir)) {
            // For net paths a slash at index 5 or before counts as top level and yields the net
            // root built from the constants.
            if (pos > 5)
                return dir.substring(0, pos);
            else
                return Constants.NET_PATH_PREFIX + Constants.NET_PATH_DELIMITER + "/";

        }else {
            // Local example: /a/b gives /a, while /a or a name with no slash gives /.
            if (pos > 0)
                return dir.substring(0, pos);
            else
                return "/";
        }
    }

    public static String combinPath(String path,String fileName){
        // Avoids a double slash at root: / plus x gives /x, /a plus x gives /a/x.
        if("/".equals(path)){
            return path+fileName;
        }else{
            return path+"/"+fileName;
        }
    }

    public static String extension(String fileName){
        int lastSlash = fileName.lastIndexOf("/");
        int dot = fileName.lastIndexOf(".");
        // Example: a.tar.gz gives gz; x. and dir.v/file give empty, since the dot must follow the
        // last slash and not end the name.
        if (dot > lastSlash && dot < fileName.length() - 1)
            return fileName.substring(dot + 1,fileName.length());

        return "";
    }

    /**
    *@param dir
     *@return 拆分当前路径返回所有父路径
    */
    public static String[] getAllPreviousDir(String dir){
    	String[] dirs = dir.trim().split("/");
    	ArrayList<String> list = new ArrayList<String>();
 	   	// Example: /a/b/c splits into empty, a, b, c and builds /a, /a/b, /a/b/c; the last is
 	   	// removed, leaving dirs.length-2 entries. An input with no segment after / makes
 	   	// remove(-1) throw.
 	   	for(int index = 1; index < dirs.length; index++){
 		   	dirs[index] = dirs[index-1] + "/" + dirs[index];
 		   	list.add(dirs[index]);
 	   	}
 	   	list.remove(list.size() - 1); // 将最后一个文件夹（即当前文件夹）从多级目录中移除
 	   	return list.toArray(new String[dirs.length-2]);
 	}


    /**
     * @param path
     * @return 返回缩略的路径显示
     * @desc 如 /storage/sdcard0/music--->显示 .../sdcard0/music
     */
   public static String getLastDir(String path){
 	   String[] dirs = path.trim().split("/");
 	   // Needs at least two split parts; a plain name like a throws.
 	   return ".../" + dirs[dirs.length - 2] + "/" + dirs[dirs.length - 1];
    }

    /**
     * @param path
     * @return 获取最后一个/后面的路径
     * @desc 如/storage/sdcard0/a.txt --> 返回a.txt
     */
    public static String getNameFromPath(String path){
        int index = path.lastIndexOf("/");
        if (index != -1){
            return path.substring(index+1,path.length());
        }
        return path;
    }
}
