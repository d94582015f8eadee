/*
 * Classifies files by extension and serves the file manager's icons, open and send intents, sort
 * orders, size and date text, and rename, delete, copy and move operations. Icons are decoded once
 * into shared static bitmaps by initDefaultImage, and the loaders return either one of those
 * shared bitmaps or a freshly built thumbnail. Most type checks go through isFileType and
 * extendFileNameCompare, so icon choice, category codes and document tests all use the same
 * last-dot rule. The instance delete and copyTo methods walk directory trees recursively and
 * report progress to a Handler, then busy-wait on a shared AtomicInteger until another thread sets
 * it non-zero before going on. Copies try a plain File operation first, then a FileChannel copy,
 * then LinuxCommon's root commands when the device is rooted.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.netdrive.NetFileOperator;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.filemanager.ui.RecommendSoftwareDialog;
import android.webkit.MimeTypeMap;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class FileOperator {

    /**
     * Extension lists used by isFileType. Entries must be lowercase because extendFileNameCompare
     * lowercases the file name before comparing.
     */
    private static String[] video_extend_name = new String[]
    {"mp4","rmvb","rm","avi","3gp","wmv","mpg","mpeg","mov","asf","mkv","flv","divx"};
    private static String[] audio_extend_name = new String[]
    {"mp3","wma","wav","ogg","amr","mid","mod","aac","aac+","flac","ape","m4a","3ga"};
    private static String[] image_extend_name    = new String[]
    {"jpg","jpeg","gif","png","bmp","pcx","tiff","fpx","svg"};
    private static String[] zip_extend_name         = new String[]
    {"zip","jar","tar","rar","7z"};

    static int sampleSize = 2;
    /**
     * Default requested thumbnail width and height, used by the loadImageFromUrl overloads that
     * take no size.
     */
    static int itemw = 80;
    static int itemh = 80;
    static int thumbHeight = 70;
    static int thumbWidth = 70;
    static int zoom = 2;
    /**
     * Collator for Chinese-locale ordering, shared by the name comparisons in getComparator.
     */
    static RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);

    /**
     * Shared default icons. loadImageFromUrl and loadDefaultImage hand out these same instances,
     * so a caller that recycles a returned icon breaks it for every later caller.
     */
    public static Bitmap iconFile = null;
    public static Bitmap iconFolder = null;
    public static Bitmap iconImage = null;
    public static Bitmap iconAudio = null;
    public static Bitmap iconVideo = null;
    public static Bitmap iconPdf = null;
    public static Bitmap iconZip = null;
    public static Bitmap iconWord = null;
    public static Bitmap iconPowerPoint = null;
    public static Bitmap iconExcel = null;
    public static Bitmap iconTxt = null;
    public static Bitmap iconLog = null;
    public static Bitmap iconXml = null;
    public static Bitmap iconHtml = null;
    public static Bitmap iconApk = null;
    /**
     * Set by initDefaultImage so the loaders decode the icon resources only on first use.
     */
    public static boolean isLoadIcon = false;

    /**
     * Decodes every default icon from the application's resources through MyApplication's
     * singleton, then marks them loaded.
     */
    public static void initDefaultImage()
    {
        Resources r = MyApplication.getInstance().getResources();
        iconFile = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_file);
        iconFolder = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_folder);
        iconImage = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_image);
        iconAudio = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_audio);
        iconVideo = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_video);
        iconPdf = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_pdf);
        iconZip = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_zip);
        iconWord = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_doc);
        iconPowerPoint = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_ppt);
        iconExcel = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_xls);
        iconTxt = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_txt);
        iconLog = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_log);
        iconXml = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_xml);
        iconHtml = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_html);
        iconApk = BitmapFactory.decodeResource(r, R.drawable.file_manager_icon_apk);
        isLoadIcon = true;
    }

    /**
     * Recycles each icon that is not already recycled and clears its field. Every field is
     * dereferenced, so this must follow initDefaultImage.
     */
    public static void recycleDefaultImage()
    {
        if(!iconFile.isRecycled())
        {
            iconFile.recycle();
            iconFile = null;
        }
        if(!iconFolder.isRecycled())
        {
            iconFolder.recycle();
            iconFolder = null;
        }
        if(!iconImage.isRecycled())
        {
            iconImage.recycle();
            iconImage = null;
        }
        if(!iconAudio.isRecycled())
        {
            iconAudio.recycle();
            iconAudio = null;
        }
        if(!iconVideo.isRecycled())
        {
            iconVideo.recycle();
            iconVideo = null;
        }
        if(!iconPdf.isRecycled())
        {
            iconPdf.recycle();
            iconPdf = null;
        }
        if(!iconZip.isRecycled())
        {
            iconZip.recycle();
            iconZip = null;
        }
        if(!iconWord.isRecycled())
        {
            iconWord.recycle();
            iconWord = null;
        }
        if(!iconPowerPoint.isRecycled())
        {
            iconPowerPoint.recycle();
            iconPowerPoint = null;
        }
        if(!iconExcel.isRecycled())
        {
            iconExcel.recycle();
            iconExcel = null;
        }
        if(!iconTxt.isRecycled())
        {
            iconTxt.recycle();
            iconTxt = null;
        }
        if(!iconLog.isRecycled())
        {
            iconLog.recycle();
            iconLog = null;
        }
        if(!iconXml.isRecycled())
        {
            iconXml.recycle();
            iconXml = null;
        }
        if(!iconHtml.isRecycled())
        {
            iconHtml.recycle();
            iconHtml = null;
        }
        if(!iconApk.isRecycled())
        {
            iconApk.recycle();
            iconApk = null;
        }
    }

    /**
     * Uses the same string as both the path to read and the name to classify.
     */
    public static Bitmap loadImageFromUrl(String fileName,boolean isDirectory)
    {
        return loadImageFromUrl(fileName, fileName, itemw, itemh, isDirectory);
    }

    public static Bitmap loadImageFromUrl(String actualPath,String showName,boolean isDirectory)
    {
        return loadImageFromUrl(actualPath, showName, itemw, itemh, isDirectory);
    }

    /**
     * Picks an icon for one entry. The first matching test in the chain below wins, and the order
     * is the same as in loadDefaultImage. Images, APKs and videos may produce a new bitmap.
     * Everything else gets a shared static icon.
     */
    public static Bitmap loadImageFromUrl(String actualPath,String showName, int requiredWidth,int requireHeight,boolean isDirectory)
    {
        sampleSize = 2;

        // Lazily decodes the shared icons before any branch returns one of them.
        if(!isLoadIcon)
        initDefaultImage();

        Bitmap icon = null;
        // A directory always gets the folder icon, whatever its name looks like.
        if(isDirectory)                                                                                    //显示文件夹图标
        {
            icon = iconFolder;
        }else if(isAudioFile(showName))                                                        //音频文件
        {
            icon = iconAudio;
        }else if(isImageFile(showName))                                                        //图片文件
        {
            //如果超出拉伸限制，可以使用缩小系数进行缩小
            if(TextUtil.isNetPath(actualPath))
            {
                // A network path is swapped for its local mapped copy. If that copy does not exist
                // yet, the default image icon is returned and nothing is decoded.
                actualPath = NetFileOperator.getLocalReflectPath(actualPath);
                File imageFile = new File(actualPath);
                if(!imageFile.exists())
                {
                    icon = iconImage;
                    return icon;
                }
            }
            // Decodes a sampled-down bitmap near the requested size. A null result, for example
            // from an unreadable file, falls back to the default image icon.
            icon = ImageResizer.decodeSampledBitmapFromFile(actualPath, requiredWidth, requireHeight);
            if(icon == null)
                icon = iconImage;
        }else if(isPdfFile(showName))                                                           //Pdf文件
        {
            icon = iconPdf;
        }else if(isZipFile(showName))                                                            //Zip文件
        {
            icon = iconZip;
        }else if(isWordFile(showName))                                                          //Word文档
        {
            icon = iconWord;
        }else if(isPowerPointFile(showName))                                                 //PowerPoint文档
        {
            icon = iconPowerPoint;
        }else if(isExcelFile(showName))                                                          //Excel文档
        {
            icon = iconExcel;
        }else if(isTxtFile(showName))                                                             //文本文档
        {
            icon = iconTxt;
        }else if(isHtmlFile(showName))                                                          //Html文件
        {
            icon = iconHtml;
        }else if(isApkPackage(showName))                                                       //apk文件
        {
            icon = null;
            // Renders the package's icon Drawable into a new ARGB_8888 bitmap of its intrinsic
            // size. Any exception along the way leaves icon null, so the default APK icon is used
            // instead.
            try
            {
                //获取apk图标
                Drawable d = getApkIcon(actualPath);
                //获取bitmap
                icon = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(icon);
                // A Drawable paints only inside its bounds, so they must cover the whole bitmap
                // before draw.
                d.setBounds(new Rect(0,0,d.getIntrinsicWidth(), d.getIntrinsicHeight()));
                d.draw(canvas);
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            if(icon == null)
                icon = iconApk;
        }else if(isVideoFile(showName))                                                         //video
        {
            // Video thumbnails are only attempted on SDK 8 and above. Otherwise the default video
            // icon is used.
            if(Build.VERSION.SDK_INT >= 8)                                        //SDK 8 及以上才执行以下操作
            {
                Bitmap pathBitmap = null;
                try{
                    // Exceptions are swallowed here, and a null thumbnail also falls through to
                    // the default video icon.
                    pathBitmap = ThumbnailUtils.createVideoThumbnail(actualPath, Thumbnails.MICRO_KIND);
                }catch(Exception e){}
                if(pathBitmap != null){                                                                         //只有获取得到缩略图时，才将原有视频图片更新，否则保持原状
                    icon = pathBitmap;
                    // Returns the new thumbnail right away. It is not a shared icon, so it belongs
                    // to the caller.
                    return icon;
                }
            }
            icon = iconVideo;
        }else if(isXmlFile(showName))                                                            //xml文件
        {
            icon = iconXml;
        }else if(isLogFile(showName))                                                              //log文件
        {
            icon = iconLog;
        }else
        {
            // When the display name matched nothing, the call is repeated classifying actualPath
            // itself. The repeat passes equal strings, so it ends in this branch with the generic
            // file icon at worst. Example: showName "report" and actualPath "/x/a.pdf" give the
            // PDF icon.
            if(!actualPath.equals(showName))
            {
                icon = loadImageFromUrl(actualPath, actualPath, requiredWidth, requireHeight, isDirectory);
            }else
            {
                icon = iconFile;
            }
        }
        return icon;
    }

    /**
     * Same classification order as loadImageFromUrl, but it never reads the file and always
     * returns a shared static icon.
     */
    public static Bitmap loadDefaultImage(String showName,boolean isDirectory){
        if(!isLoadIcon)
            initDefaultImage();

        return isDirectory ? iconFolder : isAudioFile(showName) ? iconAudio : isImageFile(showName) ? iconImage :
                isPdfFile(showName) ? iconPdf : isZipFile(showName) ? iconZip : isWordFile(showName) ? iconWord :
                    isPowerPointFile(showName) ? iconPowerPoint : isExcelFile(showName) ? iconExcel : isTxtFile(showName) ? iconTxt :
                        isHtmlFile(showName) ? iconHtml : isApkPackage(showName) ? iconApk : isVideoFile(showName) ? iconVideo :
                            isXmlFile(showName) ? iconXml : isLogFile(showName) ? iconLog : iconFile ;
    }

    //get matched icon by the path of apk;
    public static Drawable getApkIcon(final String apkPath)
    {
        // Reads the icon from an uninstalled APK file. Any exception, including a null PackageInfo
        // when the archive cannot be parsed, yields the package manager's default activity icon.
        PackageManager mPm = MyApplication.getInstance().getPackageManager();
        Drawable d = null;
        try
        {
                PackageInfo mPi = mPm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                if(Build.VERSION.SDK_INT >= 8) //SDK 8 及以上步骤如下，否则走最后一步。
                {
                    // Points the ApplicationInfo's source paths at the archive so loadIcon reads
                    // resources from that file.
                    mPi.applicationInfo.sourceDir = apkPath;
                    mPi.applicationInfo.publicSourceDir = apkPath;

                    d = mPi.applicationInfo.loadIcon(mPm);
                }else
                {
                    d = mPm.getApplicationIcon(mPi.applicationInfo);
                }
        }catch(Exception e)
        {
            d = mPm.getDefaultActivityIcon();
        }
        return d;
    }

    // 根据文件类型的不同，提供不同的默认打开方式
    public static boolean performFileOperation(File file,Activity mContext)
    {
        // Returns false for a null activity, a null file, or a directory. Exceptions are printed
        // and also give false.
        boolean flag = false;
        if(mContext == null)
            return flag;
        if(file == null)
            return flag;

        try
        {
            if(file.isFile())
            {
                //根据不同的文件类型，进行不同的响应
                if(isAudioFile(file.getName()))
                {
                    // Audio files get the RecommendSoftwareDialog instead of a direct intent, and
                    // this counts as handled.
                    new RecommendSoftwareDialog(mContext,file).show();
                    flag = true;
                }else
                {
                    flag = startMatchIntentActivity(file,mContext);
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return flag;
    }

    //open apk by packageName;
    public static boolean openApkByPackageName(Activity mContext,File file,String packageName,String className)
    {
        // Launches the named component with the file as data and its MIME type. The intent has no
        // action. Any failure, such as a missing activity, falls back to a generic ACTION_VIEW
        // launch.
        boolean flag = false;
        try
        {
            Intent intent = new Intent();
            intent.setClassName(packageName, className);
            Uri uri = Uri.fromFile(file);
            String type=mimeType(file.getName().toLowerCase());
            intent.setDataAndType(uri, type);
            mContext.startActivity(intent);
            flag = true;
        }catch(Exception e){
            e.printStackTrace();

            flag = startMatchIntentActivity(file,mContext);  //launch as common intent;
        }

        return flag;
    }

    //launch as common intent;
    public static boolean startMatchIntentActivity(File file,Activity mContext)
    {
        // Starts ACTION_VIEW only if at least one default activity resolves the file URI and MIME
        // type, so startActivity is not called when nothing can handle it. The result tells the
        // caller whether anything launched.
        boolean flag = false;
        String FileName = file.getName().toLowerCase();
        String type = mimeType(FileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, type);
        List<ResolveInfo> lr = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(lr.size() > 0)
        {
            mContext.startActivity(intent);
            flag = true;
        }
        return flag;
    }

    /**
     * Category codes: 0 audio, 1 video, 3 document, 4 archive, 5 APK, 2 image, 7 image under a
     * DCIM folder, and -1 for anything else. Code 6 is never produced here.
     */
    public static int getFileCate(String path){

        int cate = -1;
        if(isAudioFile(path)) {
            cate = 0;
        }else if(isVideoFile(path)) {
            cate = 1;
        }else if(isDocumentFile(path)) {
            cate = 3;
        }else if(isZipFile(path)) {
            cate = 4;
        }else if(isApkPackage(path)) {
            cate = 5;
        }else if(isImageFile(path)) {
            // A plain substring test, so any path containing either DCIM path counts as a camera
            // image, on either storage.
            if(path.contains(Util.getSdcard1DCIMPath()) || path.contains(Util.getSdcard2DCIMPath())){
                cate = 7;
            }else{
                cate = 2;
            }
        }
        return cate;
    }

    public static boolean isAudioFile(String filename){
        return isFileType(filename, audio_extend_name);
    }

    public static boolean isVideoFile(String filename){
        return isFileType(filename, video_extend_name);
    }

    public static boolean isZipFile(String filename){
        return isFileType(filename, zip_extend_name);
    }

    public static boolean isApkPackage(String filename){
        return extendFileNameCompare(filename, "apk");
    }

    public static boolean isPdfFile(String filename){
        return extendFileNameCompare(filename, "pdf");
    }

    /**
     * Matches both the old and the XML-based extension. The same pattern is used for PowerPoint,
     * Excel and HTML.
     */
    public static boolean isWordFile(String filename){
        boolean flag = extendFileNameCompare(filename, "doc");
        if(!flag) { flag = extendFileNameCompare(filename, "docx"); }
        return flag;
    }

    public static boolean isPowerPointFile(String filename){
        boolean flag = extendFileNameCompare(filename, "ppt");
        if(!flag) { flag = extendFileNameCompare(filename, "pptx"); }
        return flag;
    }

    public static boolean isExcelFile(String filename){
        boolean flag = extendFileNameCompare(filename, "xls");
        if(!flag) { flag = extendFileNameCompare(filename, "xlsx"); }
        return flag;
    }

    public static boolean isTxtFile(String filename){
        return extendFileNameCompare(filename, "txt");
    }

    public static boolean isLogFile(String filename){
        return extendFileNameCompare(filename, "log");
    }

    public static boolean isXmlFile(String filename){
        return extendFileNameCompare(filename, "xml");
    }

    public static boolean isHtmlFile(String filename){
        boolean flag = extendFileNameCompare(filename, "htm");
        if(!flag) { flag = extendFileNameCompare(filename, "html"); }
        return flag;
    }

    public static boolean isImageFile(String filename){
        return isFileType(filename, image_extend_name);
    }

    /**
     * Groups the office, text, markup and log types. Archives, media and APKs are not documents
     * here.
     */
    public static boolean isDocumentFile(String filename){
        return isPdfFile(filename) || isWordFile(filename) || isPowerPointFile(filename) || isExcelFile(filename) || isTxtFile(filename) ||
                isXmlFile(filename) || isLogFile(filename) || isHtmlFile(filename);
    }

    /**
     * True on the first extension in type_set that matches. An empty set gives false.
     */
    public static boolean isFileType(String filename,String[] type_set)
    {
        boolean flag = false;
        for(String type : type_set){
            if(extendFileNameCompare(filename, type)){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Compares the text after the last dot, lowercased, with ExtendName, so ExtendName must be
     * lowercase. Only the last part counts: "x.tar.gz" is compared as "gz". A name with no dot
     * has no extension, so "APK" does not match "apk". A null filename throws
     * NullPointerException.
     */
    public static boolean extendFileNameCompare(String filename,String ExtendName)
    {
        String fileName = filename.toLowerCase(); //filename ignore Case;
        int i = filename.lastIndexOf('.');
        if(i >= 0 && fileName.substring(i + 1, fileName.length()).compareTo(ExtendName) == 0)
            return true;

        return false;
    }

    /**
     * Shares a single file through a chooser. A directory only gets a toast.
     */
    public static void sendFile(Context mContext,File file)
    {
        if(file.isDirectory())
        {
            Toast.makeText(mContext, mContext.getString(R.string.FileManger_send_msg1), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        Uri uri = Uri.fromFile(file);
        intent.setAction(Intent.ACTION_SEND);

        String FileName = file.getName().toLowerCase();
        String type = "";
        // APKs are sent as application/zip instead of their mapped MIME type.
        if(isApkPackage(file.getName()))
        {
            type = "application/zip";
        }else
        {
            type = mimeType(FileName);
        }

        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM,uri);

        List<ResolveInfo> infos = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // If no activity accepts the mapped type, the intent is retyped as application/zip before
        // the chooser opens.
        if(infos.size() == 0)
        {
            intent.setType("application/zip");
        }

        //启动选择器对话框
        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.FileManager_Send_File)));
    }

    /**
     * Returns one of four comparators: 0 by name, 1 by size, 2 by date, 3 by type. Any other value
     * gives null. Every one puts folders before files.
     */
    public static Comparator<FileItemMethod> getComparator(int type){
        Comparator<FileItemMethod> cpt = null;
        switch(type)
        {
            case 0: {
                        cpt =
                        new Comparator<FileItemMethod>(){
                            @Override
                            public int compare(FileItemMethod f1, FileItemMethod f2) {
                                // Folders first, then names ordered by the Chinese-locale
                                // collator, for folders and files alike.
                                if (f1.isDirectory && !f2.isDirectory) {
                                    // Primarily sort folder
                                    return -1;
                                }
                                else if (!f1.isDirectory && f2.isDirectory) {
                                    // Primarily sort folder
                                    return 1;
                                }
                                return collator.compare(f1.name, f2.name);
                            }};
                    } break;
            case 1: {
                        cpt = new Comparator<FileItemMethod>(){
                            @Override
                            public int compare(FileItemMethod f1, FileItemMethod f2) {
                                // Sort by file size
                                int re = -1;
                                // Folders are equal to each other, so their order is left to the
                                // sort. Files go largest first: when f1 is bigger, none of the
                                // branches apply and re stays -1.
                                if (f1.isDirectory && f2.isDirectory) {
                                    // Primarily sort folder
                                    re = 0;
                                } else if (f1.isDirectory && !f2.isDirectory) {
                                    re = -1;
                                } else if (!f1.isDirectory && f2.isDirectory) {
                                    re = 1;
                                } else if (f1.size < f2.size) {
                                    re = 1;
                                } else if (f1.size == f2.size) {
                                    re = 0;
                                }
                                return re;
                            }
                        };
                    } break;
            case 2: {
                        cpt = new Comparator<FileItemMethod>(){
                        @Override
                        public int compare(FileItemMethod f1, FileItemMethod f2) {
                            int re = -1;
                            // Two folders skip both folder branches and are compared by date as
                            // well, so folders are also ordered newest first.
                            if (f1.isDirectory && !f2.isDirectory) {
                                re = -1;
                            } else if (!f1.isDirectory && f2.isDirectory) {
                                re = 1;
                            } else if (f1.lastModified < f2.lastModified) {
                                // An older f1 goes after f2, so newer files come first.
                                re = 1;
                            } else if (f1.lastModified == f2.lastModified) {
                                re = 0;
                            }
                            return re;
                        }};
                    } break;
            case 3: {
                        cpt = new Comparator<FileItemMethod>(){

                        @Override
                        public int compare(FileItemMethod f1, FileItemMethod f2) {
                                int re = -1;
                                // Folders are ordered by name. Files are ordered by MIME type
                                // string, then by extension.
                                if (f1.isDirectory && f2.isDirectory) {
                                    // Primarily sort folder
                                    re = collator.compare(f1.name, f2.name);
                                } else if (f1.isDirectory && !f2.isDirectory) {
                                    re = -1;
                                } else if (!f1.isDirectory && f2.isDirectory) {
                                    re = 1;
                                } else if (!f1.isDirectory && !f2.isDirectory) {
                                    String name1 = f1.name;
                                    String name2 = f2.name;
                                    name1 = DirTreeHelper.extension(name1);
                                    name2 = DirTreeHelper.extension(name2);
                                    // When both have an extension, the mapped MIME types are
                                    // compared first. Unknown extensions all map to "*.*" and so
                                    // tie with each other here.
                                    if (!name1.equals("") && !name2.equals("")) {
                                        re = mimeType(f1.name).compareTo(mimeType(f2.name));
                                        if (re == 0) {
                                            // Extensions differing only in case are compared code
                                            // point by code point, so uppercase sorts first, for
                                            // example "JPG" before "jpg". Other ties, such as
                                            // "jpeg" and "jpg", which share a MIME type, go to the
                                            // collator.
                                            if (name1.equalsIgnoreCase(name2)) {
                                                re = name1.compareTo(name2); // Capital
                                                                             // letters
                                                                             // preference
                                            } else {
                                                re = collator.compare(name1, name2);
                                            }
                                        }
                                    } else {
                                        // A file without an extension comes first.
                                        re = name1.compareTo(name2);
                                    }
                                }
                                return re;
                            }
                        };
                    }    break;
        }

        return cpt;
    }

    /**
     * Looks up the platform MIME type for the extension. An unknown extension gives "*.*".
     */
    public static String mimeType(String filename)
    {
        String ext = DirTreeHelper.extension(filename);
        String mime = null;
        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            mime = "*.*";
        }
        return mime;
    }

    /**
     * Directories give an empty string. Files use binary units with one decimal digit, truncated
     * rather than rounded.
     */
    public static String getFileSize(File f)
    {
        String show = "";
        if(f.isFile())
        {
            long length = f.length();

            // The "000" padding guarantees at least one digit after the dot for the substring.
            // Example: 5,000,000 bytes is 4.7683716 MB, '.' is at index 1, substring(0,3) is
            // "4.7", giving "4.7MB".
            if(length >= 1073741824){
                int sub_index = (String.valueOf((float) length / 1073741824)).indexOf(".");
                show = ((float) length / 1073741824 + "000").substring(0, sub_index + 2) + "GB";
            }
            else if(length >= 1048576){
                int sub_index = (String.valueOf((float) length / 1048576)).indexOf(".");
                show = ((float) length / 1048576 + "000").substring(0, sub_index + 2) + "MB";
            }
            else if(length >= 1024){
                int sub_index = (String.valueOf((float) length / 1024)).indexOf(".");
                show = ((float) length / 1024 + "000").substring(0, sub_index + 2) + "KB";
            }
            else if(length < 1024){
                show = String.valueOf(length) + "B";
            }
        }

        return show;
    }

    /**
     * Same formatting as the File overload, for a raw length. -1 means unknown and gives an empty
     * string.
     */
    public static String getFileSize(long length)
    {
        String show = "";
        if(length == -1)
        {
            return show;
        }
        if(length >= 1073741824){
            int sub_index = (String.valueOf((float) length / 1073741824)).indexOf(".");
            show = ((float) length / 1073741824 + "000").substring(0, sub_index + 2) + "GB";
        }
        else if(length >= 1048576){
            int sub_index = (String.valueOf((float) length / 1048576)).indexOf(".");
            show = ((float) length / 1048576 + "000").substring(0, sub_index + 2) + "MB";
        }
        else if(length >= 1024){
            int sub_index = (String.valueOf((float) length / 1024)).indexOf(".");
            show = ((float) length / 1024 + "000").substring(0, sub_index + 2) + "KB";
        }
        else if(length < 1024){
            show = String.valueOf(length) + "B";
        }

        return show;
    }

    /**
     * Formats the timestamp in milliseconds with the device's default locale and time zone.
     */
    public static String getFileLastModified(long m)
    {
        Date d = new Date(m);
        return d.toLocaleString();
    }

    /**
     * Renames in place and returns a message for the user: an exists text, a failed text, a
     * success text, a wrong-format text, or an empty string when the root move succeeds.
     */
    public static String rename(Context context,String oldFullPath,String newName)
    {
        String reStr = "";
        String oldName = DirTreeHelper.getNameFromPath(oldFullPath);
        // The new name is kept in the same parent directory as the old path.
        String newPath = DirTreeHelper.getPreviousDir(oldFullPath) + "/" + newName;

        File newFile = new File(newPath);
        File oldFile = new File(oldFullPath);

        // When the target exists and has the same name as the source, the exists message is
        // formatted with that name. A different existing name reports a plain failure.
        if(newFile.exists())
        {
            if(newName.equals(oldName))
            {
                reStr = String.format(context.getString(R.string.FileManager_Rename_Exists), newName);
            }else
            {
                reStr = context.getString(R.string.FileManager_Rename_Failed);
            }
        }
        else if(checkFilePath(newPath)) // check whether the format of file name is correct.
        {
            try
            {
                // A plain rename is tried first. Root move is the only fallback, and only on a
                // rooted device.
                if(oldFile.renameTo(newFile))
                {
                    reStr = context.getString(R.string.FileManager_Rename_Succeed);
                }else if(!LinuxCommon.isRoot() || !LinuxCommon.move(oldFile.getAbsolutePath(), newFile.getAbsolutePath()))
                {
                    reStr = context.getString(R.string.FileManager_Rename_Failed);
                }
                // root 移动成功时返回空字符串
            }catch(Exception e)
            {
                reStr = context.getString(R.string.FileManager_Rename_Failed);
            }
        }else
        {
            reStr = context.getString(R.string.FileManager_Rename_WrongFormat);
        }

        return reStr;
    }

    /**
     * Deletes target depth first and stops at the first failure. first must be true only for the
     * outermost call, which then sends del_finish and update_view. Every directory sends a del_msg
     * progress message before it is removed. Files send none.
     */
    public boolean delete(File target,Handler handler,AtomicInteger ai,boolean first){
        boolean result = false;
        // listFiles can return null, for example when the folder is unreadable. The folder is then
        // treated as empty and its own delete is still tried.
        if(target.isDirectory()){
            File[] filelist = target.listFiles();
            if(filelist != null){
                for(int i=0; i<filelist.length; i++){
                    result = delete(filelist[i],handler,ai,false);
                    if(!result){
                        return result;
                    }
                }
            }

            //更新删除进度view
            Message msg = handler.obtainMessage();
            Bundle bdl = new Bundle();
            bdl.putString("del_msg", target.getName());
            msg.setData(bdl);
            handler.sendMessage(msg);

            //等待views更新
            while(true){
                if(ai.get()!=0){
                    break;
                }
            }
            // Handshake: after sending, this thread polls until another thread sets ai to a
            // non-zero value, then resets it for the next message. Whatever sets ai must run on a
            // different thread, because this one only polls.
            ai.set(0);
        }

        // A failed normal delete is retried through root when it is available. Exceptions count as
        // failure.
        try{
               if(!target.delete())
               {
                    if(LinuxCommon.isRoot())
                    {
                        result = LinuxCommon.delete(target.getAbsolutePath());
                    }else
                    {
                        result = false;
                    }
               }else
               {
                   result = true;
               }
        }catch(Exception e){
            e.printStackTrace();
            result = false;
        }

        if(!result){
            return result;
        }else
        {
            // Only the outermost call reports completion, so nested deletions do not send
            // del_finish.
            if(first)
            {
                ai.set(0);
                Message msg = handler.obtainMessage();
                Bundle bdl = new Bundle();
                bdl.putString("del_finish", "yes");
                msg.setData(bdl);
                handler.sendMessage(msg);

                //等待views更新
                while(true){
                    if(ai.get()!=0){
                        break;
                    }
                }

                ai.set(0);

                //确保调用
                if(first){
                    // This is always true inside the outer if, so update_view always follows the
                    // del_finish handshake.
                    notifyCallerUpdateView(msg, bdl, handler);
                }
            }

            return true;
        }
    }

    /**
     * Recursive delete without progress reporting. Child results are ignored, so the return value
     * only tells whether the top-level file was removed, by a normal delete or by root.
     */
    public static boolean delete(File file)
    {
        boolean flag = false;

        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            if (files != null)
            {
                for (File f : files) {
                    delete(f);
                }
            }
        }

        try
        {
            if(!file.delete())
            {
                if(LinuxCommon.isRoot())
                {
                    flag = LinuxCommon.delete(file.getAbsolutePath());
                }
            }else
            {
                flag = true;
            }
        } catch (Exception e)
        {
            // Exceptions are swallowed and the result stays false.
            System.out.println("Exception");
        }

        return flag;
    }

    /**
     * Copies or, with del_after_copy, moves src_path/src_name into dst_path. Each call sends
     * copy_msg and waits for the m_atomic handshake, letting the UI answer an existing-target
     * prompt through m_copy_exit. A false return aborts the whole recursive operation. Most exit
     * paths send update_view.
     */
    public boolean copyTo(String src_path,String src_name,String dst_path,Context context,Handler handler,CopyHelper copyhelper,boolean del_after_copy,boolean first) throws Exception,IOException{

        MyFile src_file = new MyFile(src_path,src_name);
        MyFile dst_file = new MyFile(dst_path,src_name);

        //copy 到同一目录下
        if(src_file.getAbsolutePath().equals(dst_file.getAbsolutePath()))
        {
            // Copying onto itself is treated as success without any work or messages.
            return true;
        }

        if(!src_file.exists()){
            return false;
        }

        Message msg = handler.obtainMessage();
        Bundle bdl = new Bundle();

        bdl.putString("copy_msg", src_name + " ---> " + dst_path);
        // already_exist lets the receiver ask the user about the existing target before the
        // handshake is released.
        if(dst_file.exists()){
            bdl.putString("already_exist", dst_path + "/" + src_name);
        }
        msg.setData(bdl);
        handler.sendMessage(msg);

        //等待views更新
        while(true){
            if(copyhelper.m_atomic.get()!=0){
                break;
            }
        }
        // Resets the counter so the next message's handshake starts from zero.
        copyhelper.m_atomic.set(0);
        // When the receiver has set m_copy_exit, this entry is skipped but still reported as
        // success, so the walk goes on.
        if(copyhelper.m_copy_exit)
        {
            notifyCallerUpdateView(msg, bdl, handler);
            return true;
        }

        if(src_file.isDirectory())
        {
            String src_full_path ;
            // Builds the source directory's full path without doubling '/', for example "/"+"a"
            // gives "/a" and "/sdcard/"+"a" gives "/sdcard/a".
            if(src_path.compareTo("/")==0)
            {
                src_full_path = (src_path + src_name);
            }else if(src_path.charAt(src_path.length()-1)=='/')
            {
                src_full_path = (src_path + src_name);
            }else
            {
                src_full_path = (src_path + "/" + src_name);
            }

            // Refuses to copy a folder into itself or into one of its own subfolders. With
            // src_path "/sdcard" and src_name "a", src_full_path is "/sdcard/a". dst "/sdcard/a"
            // is rejected, and so is dst "/sdcard/a/b", which has '/' at index 9 and the prefix;
            // dst "/sdcard/ab" has 'b' there and passes.
            if(dst_path.length() == src_full_path.length() || dst_path.length() > src_full_path.length() &&
                    dst_path.charAt(src_full_path.length())=='/' )
            {
                if(dst_path.substring(0, src_full_path.length()).compareTo(src_full_path)==0)
                {
                    msg = handler.obtainMessage();
                    bdl = new Bundle();

                    bdl.clear();
                    bdl.putString("copy_error_invalid_path", "error");
                    msg.setData(bdl);
                    handler.sendMessage(msg);
                    notifyCallerUpdateView(msg, bdl, handler);
                    return false;
                }
            }

            boolean flag = false;
            // For a move, a single rename of the whole directory is tried first. If it fails, for
            // example across file systems, the move continues child by child.
            if(del_after_copy)
            {
                flag = src_file.renameTo(dst_file);
                if(flag)
                {
                    notifyCallerUpdateView(msg, bdl, handler);
                    return flag;
                }
            }

            // The destination folder is created only when missing. An existing folder is merged
            // into.
            if(!dst_file.exists())
            {
                flag = createDirOrFile(src_name, dst_path, 1);
                if(!flag){
                    msg = handler.obtainMessage();
                    Bundle abdl = new Bundle();

                    abdl.putString("copy_error_create_folder", "error");
                    msg.setData(abdl);
                    handler.sendMessage(msg);
                    notifyCallerUpdateView(msg, bdl, handler);
                    Log.i("TAG", "copy_error_create_folder");
                    return flag;
                }
            }

            // A null listing, for example from an unreadable folder, copies no children but still
            // counts as success.
            String SrcDirContents[] = src_file.list();

            if(SrcDirContents != null)
            {
                for(int i = 0; i < SrcDirContents.length; i++)
                {
                    // Cancellation is checked before each child, so a partial tree can remain at
                    // the destination.
                    boolean isOperatorCanceled = copyhelper.isCopyOperatorCancel;

                    if(isOperatorCanceled)
                    {
                        Util.gc();
                        notifyCallerUpdateView(msg, bdl, handler);
                        return false;
                    }

                    // Children are copied into dst_path/src_name, adding '/' only when dst_path
                    // does not already end with one.
                    if(dst_path.charAt(dst_path.length() - 1) != '/')
                    {
                        flag = copyTo(src_full_path, SrcDirContents[i], dst_path + "/" + src_name, context, handler,copyhelper,del_after_copy,false);
                    }
                    else
                    {
                        flag = copyTo(src_full_path, SrcDirContents[i], dst_path + src_name, context, handler,copyhelper,del_after_copy,false);
                    }

                    // A failed child aborts the remaining siblings and propagates false up the
                    // recursion.
                    if(!flag)
                    {
                        Util.gc();
                        notifyCallerUpdateView(msg, bdl, handler);
                        return flag;
                    }
                }
            }

            if(del_after_copy)
            {
                // Skipped children stay behind, so the source folder goes only when empty.
                String[] left = src_file.list();
                if(left != null && left.length == 0)
                {
                    delete(src_file);
                }
            }

            Util.gc();
            notifyCallerUpdateView(msg, bdl, handler);
        }else{

            if(src_file.isFile())
            {
                if(!del_after_copy)
                {
                    // Plain copy: refuses files larger than the destination's free space, then
                    // tries a channel copy, then a root copy.
                    Long srcSize = src_file.length();
                    //检查目标目录的可用空间
                    StatFs statFs = new StatFs(dst_file.getParent());
                    long blockSize = statFs.getBlockSize();
                    long availableBlocks = statFs.getAvailableBlocks();
                    // Free bytes are available blocks times block size. Example: 1000 blocks of
                    // 4096 bytes is 4,096,000 bytes, so a 5 MB file throws an IOException to the
                    // caller.
                    if(srcSize > availableBlocks * blockSize)
                    {
                        throw new IOException("SD卡内存不足，请复制到其他内存");
                    }

                    if(!copyFileUseChannel(src_file,dst_file,copyhelper))
                    {
                        // A failed channel copy returns false unless a root copy succeeds.
                        if(!LinuxCommon.isRoot() || !LinuxCommon.copy(src_file.getAbsolutePath(), dst_file.getAbsolutePath(),del_after_copy))
                        {
                            notifyCallerUpdateView(msg, bdl, handler);
                            return false;
                        }
                    }
                }else   //cut operator
                        {
                            // Move: rename first. If that fails, a channel copy followed by
                            // deleting the source. Then a root copy with the move flag. If all
                            // fail, copy_error_delete is reported.
                            if(!src_file.renameTo(dst_file))
                            {
                                if(copyFileUseChannel(src_file,dst_file,copyhelper))
                                {
                                    delete(src_file);
                                }else if(LinuxCommon.isRoot() && LinuxCommon.copy(src_file.getAbsolutePath(),dst_file.getAbsolutePath(),del_after_copy))
                                {
                                    //skip;
                                }else
                                {
                                    msg = handler.obtainMessage();
                                    Bundle bdl2 = new Bundle();
                                    bdl2.putString("copy_error_delete", "error");
                                    msg.setData(bdl2);
                                    handler.sendMessage(msg);
                                    notifyCallerUpdateView(msg, bdl2, handler);
                                    return false;
                                }
                            }
                        }
            }

            // Reached after a successful file copy or move. A source that exists but is neither a
            // file nor a directory also ends here and returns true.
            notifyCallerUpdateView(msg, bdl, handler);
        }

        return true;
    }

    /**
     * Streams src into dst, truncating dst first, in chunks. Returns false if either file cannot
     * be opened or if copyhelper is cancelled mid-copy, which leaves a partial dst. Returns true
     * once the input position reaches its size.
     */
    protected static boolean copyFileUseChannel(File src,File dst,CopyHelper copyhelper) throws Exception{

        FileInputStream in = null;
        FileOutputStream out = null;
        // Initial threshold. A remainder smaller than this is read in one exact-size buffer.
        long length = 32768L;

        try{
            in = new FileInputStream(src);
            // Opened with append false, so an existing destination is overwritten from the start.
            out = new FileOutputStream(dst,false);
        }catch(FileNotFoundException e){
            return false;
        }

        FileChannel inChannel = in.getChannel();
        FileChannel outChannel = out.getChannel();

        inChannel.size();
        while(true){
            if(copyhelper.isCopyOperatorCancel){
                    inChannel.close();
                    outChannel.close();
                    Util.gc();
                    return false;
            }
            // Finished when the input position reaches its size. An empty source ends here on the
            // first pass with an empty destination.
            if(inChannel.position() == inChannel.size()){
                inChannel.close();
                outChannel.close();
                break;
            }

            //在实际应用场合中，必须要控制文件的读入以防止内存不足
            if((inChannel.size() - inChannel.position()) < length) {
                // Chunk size: the exact remainder when it is below length, otherwise 524288 bytes.
                // Example: a 20,000-byte file is read in one 20,000-byte buffer. A 100,000-byte
                // file gets a 524288-byte buffer that read fills only to 100,000, and the next
                // pass ends.
                length = inChannel.size() - inChannel.position();
            }
            else{
                length = 524288L;
            }

            // A new direct buffer per chunk. read may fill less than its capacity, and flip limits
            // the write to the bytes actually read.
            ByteBuffer buffer = ByteBuffer.allocateDirect((int) length);
            inChannel.read(buffer);
            buffer.flip();
            outChannel.write(buffer);
            // Flushes file content to storage after each chunk, without metadata.
            outChannel.force(false);

            Util.gc();
        }
        return true;
    }

    /**
     * Creates path/FileName as an empty file when mode is 0, or as a directory for any other mode.
     * An existing entry gives false. A failed normal attempt is retried with root when available.
     */
    public static boolean createDirOrFile(String FileName,String path,int mode)
    {
        boolean result = false;
        File Operator = new File(path,FileName);
        if(Operator.exists())
        {
            result = false;
        }else
        {
            try
            {
                if(mode==0) //create new file
                {
                    result = Operator.createNewFile();
                }else
                {
                    result = Operator.mkdir();
                }
            }catch(Exception e)
            {
                e.printStackTrace();
                result = false;
            }
            // Root is only tried when the normal attempt failed. Errors from the root attempt are
            // printed and leave the result false.
            try
            {
                //如果使用root权限进行创建
                if(!result && LinuxCommon.isRoot() && LinuxCommon.createDirOrFile(Operator.getAbsolutePath(), mode))
                {
                    result = true;
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Directories keep their name unchanged. File names are lowercased and lose the text from the
     * last dot on, for example "Photo.JPG" gives "photo" and "a.b.c" gives "a.b".
     */
    public static String getNameOnly(File f){
        String name;
        if(f.isDirectory()){
            name = f.getName();
        }else{
            name = f.getName().toLowerCase();
            int dot = name.lastIndexOf('.', name.length());
            if(dot >= 0){
                name = name.substring(0, dot);
            }
        }
        return name;
    }

    /**
     * The only format rule: the path must not contain a backslash. Any other character is
     * accepted.
     */
    public static boolean checkFilePath(String newName)
    {
        boolean ret = false;
        if(newName.indexOf("\\") == -1)
            ret = true;
        return ret;
    }

    /**
     * Sends update_view in a freshly obtained message with a fresh Bundle. The msg and bdl
     * arguments are not used, so a message already sent with bdl keeps its own keys.
     */
    private void notifyCallerUpdateView(Message msg,Bundle bdl,Handler handler)
    {
        msg = handler.obtainMessage();
        bdl = new Bundle();
        bdl.putString("update_view", "yes");
        msg.setData(bdl);
        handler.sendMessage(msg);
    }

}
