/*
 * Receives files and folder trees that a peer pushes over one TCP connection, and writes them
 * under the inbox directory. The constructor records the expected entries and opens a listening
 * socket that every receive instance shares. run accepts one connection and, for each expected
 * entry, waits for a "start" marker, then follows opcode records that open a file, enter or leave
 * a folder, or end the entry. receiveFile copies each file's bytes, and resolveInInbox rejects any
 * name that would land outside the inbox. Progress goes to a status-bar notification and to the
 * activity's handler, while isRunning and the listener let the manager append entries or drop the
 * instance.
 */
package com.pelravik.androidmaster.filemanager.send;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.MusicManager;
import com.pelravik.androidmaster.filemanager.ui.FileManagerActivity;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.filemanager.ui.notification.AppNotification;
import com.pelravik.androidmaster.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TCPFileReceiveThread implements Runnable {

    private final static String TAG = "NetTcpFileReceiveThread";

    /**
     * Static, so every receive instance accepts from the same listening socket; openServerSocket
     * creates it once and only closeServerSocket releases it.
     */
    private static ServerSocket serverSocket;

    /**
     * Expected entries, one per "start" marker. run re-reads the size on each pass, so entries
     * appended while the loop runs are still received on the same connection.
     */
    private List<IpMessageProtocol.FileDetail> fileList = new ArrayList<IpMessageProtocol.FileDetail>();

    /**
     * Root of everything received: the SD path, then a folder named after the app, then the inbox
     * folder. It is computed once, when the class loads.
     */
    public static final String inboxPath = Util.getSDPath() + "/" + MyApplication.getInstance().getString(R.string.app_name)
            + "/" + MyApplication.getInstance().getString(R.string.FileManager_MyInbox);
    private Socket socket;
    DataInputStream dis;
    /**
     * Directory where the next file or folder record lands. It is reset to the inbox for each
     * entry, and folder records move it down and up.
     */
    public String currentPath = "";
    private int size = 8192;
    /**
     * One 8192-byte buffer serves both the marker read in run and the file copy in receiveFile.
     */
    private byte[] readBuffer = new byte[size];
    private int location;
    private ThreadListener listener;

    // 消息通知相关内容
    NotificationCompat.Builder mBuilder;
    NotificationManager notiManager;
    private final int CREATE_PROGRESS_NOTIFICATION = 0;
    private final int UPDATE_PROGRESS_NOTIFICATION = 1;
    private final int CANCEL_PROGRESS_NOTIFICATION = 2;
    private final int SET_REVEIVE_FILE_FINISH_NOTIFICATION = 3;
    /**
     * Create, update and cancel all use this one id, so each entry's notification replaces the
     * previous one instead of stacking.
     */
    final int PROGRESS_NOTIFICATION_ID = R.layout.file_manager_notification_receive_file_progress;
    /**
     * Set true at the start of run and false at the end of its finally block; TCPThreadManager
     * reads it to choose between appending to this instance and starting a new one.
     */
    private boolean isRunning = false;

    /**
     * 初始化TCP文件目录接收线程
     * 
     * @param fileList
     *            文件列表
     * @param senderIp
     *            发送端IP
     */
    public TCPFileReceiveThread(List<IpMessageProtocol.FileDetail> fileList, String senderIp) {
        this.fileList.clear();
        addWillReceiveFileList(fileList);
        // Opens the shared listening socket only if none is open yet; a failure is only logged and
        // leaves the field null.
        openServerSocket();

        // Creates the inbox tree up front; resolveInInbox canonicalises names against this same
        // path.
        File fileDir = new File(inboxPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
    }

    // 打开监听
    public static void openServerSocket() {
        // The null check lets repeated constructions share the one socket instead of binding the
        // port again.
        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(TCPThreadManager.TCPPORT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 关闭监听
    public static void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the field lets the next openServerSocket create a fresh socket instead of
            // keeping a closed one.
            serverSocket = null;
        }
    }

    public void addWillReceiveFileList(IpMessageProtocol.FileDetail file) {
        fileList.add(file);
    }

    public void addWillReceiveFileList(List<IpMessageProtocol.FileDetail> list) {
        if (list != null) {
            for (IpMessageProtocol.FileDetail file : list) {
                fileList.add(file);
            }
        }
    }

    @Override
    public void run() {
        // A pool thread that ran an earlier receive already has its looper.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        setRunningState(true);
        boolean isErro = false;
        try {
            // Blocks until one sender connects; every entry of this run travels over this single
            // connection.
            socket = serverSocket.accept();
            dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            Log.d(TAG, "已连接上发送端 fileList.size()=" + fileList.size());

            int strLength;
            String str;

            boolean run = true;
            // 循环获取并处理文件列表中的文件
            for (int i = 0; i < fileList.size(); i++) {
                // Each entry opens with an int length followed by that many marker bytes; the
                // sender writes 5 and "start". A length above the 8192-byte buffer makes read
                // throw, and the run ends in the general catch as an error.
                strLength = dis.readInt();
                dis.read(readBuffer, 0, strLength);
                str = new String(readBuffer, 0, strLength);
                // Any marker other than "start" skips this entry without reading more, and the
                // loop goes on to read the next length.
                if ("start".equals(str)) {
                    int type;

                    Log.i(TAG, "接收到文件明为" + fileList.get(i).fileName);
                    createProgressNotification(fileList.get(i).fileName);
                    // Each entry starts from the inbox root, so a folder sent as one entry lands
                    // directly inside the inbox.
                    currentPath = inboxPath;
                    run = true;
                    // 循环处理文件或者文件夹
                    while (run) {
                        // Trace for folder a holding a 3-byte file b: 4 and "a" enter a; 2 makes
                        // receiveFile read "b", 3L and 3 bytes; 3 matches no case and is just
                        // consumed; 5 steps back to the inbox; 6 ends the entry.
                        type = dis.readInt();
                        switch (type) {
                        // 读取文件
                        case TCPThreadManager.SEND_FILE_READY:
                            receiveFile(currentPath);
                            break;

                        // 进入文件夹
                        case TCPThreadManager.SEND_FOLDER_READY:
                            String name = dis.readUTF();
                            // A name that escapes the inbox throws here, leaves run through the
                            // IOException catch and abandons the remaining entries.
                            File receiveFolder = resolveInInbox(currentPath, name);

                            if (!receiveFolder.exists()) {
                                receiveFolder.mkdirs();
                            }

                            currentPath = receiveFolder.getPath();
                            break;

                        // 退出文件夹
                        case TCPThreadManager.SEND_FOLDER_FINISH:
                            // Steps back one directory level, matching the SEND_FOLDER_FINISH the
                            // sender writes after a folder's children.
                            currentPath = DirTreeHelper.getPreviousDir(currentPath);
                            break;

                        // 一个文件结束
                        case TCPThreadManager.SEND_ONE_FILE_END:
                            run = false;
                            break;
                        }
                    }

                    cancelProgressNotification();
                    Log.i(TAG, "第" + (i + 1) + "个文件接收成功，文件名为" + fileList.get(i).fileName);
                    Log.i(TAG, "第" + (i + 1) + "个文件接收成功，文件名为" + fileList.get(i).fileName);
                    if (FileManagerActivity.myHandler != null) {
                        // Same code 12 that receiveFile sends to reset the progress bar, sent here
                        // once per finished entry.
                        FileManagerActivity.myHandler.sendEmptyMessage(12);
                    }
                }
            }

            if (FileManagerActivity.myHandler != null) {
                FileManagerActivity.myHandler.sendEmptyMessage(13);
            }
            // Reached only when every entry was read without an exception; 13 and this sound and
            // media scan are skipped on error, while 15 is sent from the finally block instead.
            receiveFinish();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            isErro = true;
            Log.e(TAG, "....系统不支持GBK编码");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            isErro = true;
            Log.e(TAG, "远程IP地址错误");
        } catch (FileNotFoundException e) {
            isErro = true;
            e.printStackTrace();
            Log.e(TAG, "文件创建失败");
        } catch (IOException e) {
            e.printStackTrace();
            isErro = true;
            Log.e(TAG, "发生IO错误");
        } catch (Exception e) {
            e.printStackTrace();
            isErro = true;
            Log.e(TAG, "发生Exception错误");
        } finally {
            UDPThreadHelper.newInstance().disconnectSocket();

            if (isErro && FileManagerActivity.myHandler != null) {
                FileManagerActivity.myHandler.sendEmptyMessage(15);
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dis = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
            // Runs after the streams are closed. The manager then drops this instance from its map
            // and may close the shared server socket, and a later receive reopens it.
            if (listener != null) {
                listener.onThreadFinish();
            }

            // Cleared only after the listener, so the instance reports running until cleanup is
            // done.
            setRunningState(false);
        }
        // Quit first, so loop() returns at once and the pool thread is free for the next transfer.
        Looper.myLooper().quit();
        Looper.loop();
    }

    /**
     * Reads one file record after the SEND_FILE_READY opcode: a UTF name, a long length, then
     * exactly that many bytes. It consumes the whole record even when the name is rejected or the
     * file cannot be opened, so run's next readInt lands on the next opcode.
     */
    private void receiveFile(String parentPath) {
        String name = "";
        // 获取文件名
        try {
            name = dis.readUTF();
            // 向handler发送消息，更新界面当前传输文件名称
            if (FileManagerActivity.myHandler != null) {
                // Message 14 carries the file name in obj so the activity can show which file is
                // arriving.
                Message message = FileManagerActivity.myHandler.obtainMessage();
                message.what = 14;
                message.obj = name;
                FileManagerActivity.myHandler.sendMessage(message);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        File receiveFile = null;
        try {
            // A rejected name leaves receiveFile null, and the data below is then read and
            // dropped.
            receiveFile = resolveInInbox(parentPath, name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (receiveFile != null && receiveFile.exists()) {
            receiveFile.delete();
        }
        BufferedOutputStream fbos  = null;
        int lastProgress = 0;
        if (receiveFile != null) {
            try {
                fbos = new BufferedOutputStream(new FileOutputStream(receiveFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // 向handler发送消息，重置进度条
        if (FileManagerActivity.myHandler != null) {
            FileManagerActivity.myHandler.obtainMessage(12).sendToTarget();
        }

        try {
            // The sender writes its file.length() here. With a length of zero the loop is skipped,
            // so an empty file is created and the percentage division never runs.
            long fileSize = dis.readLong();
            long remaining = fileSize;
            int read = 0;
            int progress = 0;
            Log.i(TAG, "开始接收...total=" + remaining);
            while (remaining > 0) {
                // Never asks for more than remaining, so bytes of the following opcode are not
                // swallowed. With 10000 bytes left, the first read takes at most 8192 and a later
                // one at most 1808.
                if (remaining < size) {
                    read = dis.read(readBuffer, 0, (int) remaining);
                } else {
                    read = dis.read(readBuffer);
                }
                // The stream ended early: the file stays short, and run's next readInt then throws
                // at end of stream.
                if (read == -1)
                    break;
                
                // Without an output file the bytes are still read, so the next record starts
                // where the sender put it.
                if(fbos!=null){
                    fbos.write(readBuffer, 0, read);
                }

                remaining -= read;

                // 计算进度
                progress = (int) ((float) ((fileSize - remaining) * 100) / fileSize);
                // 更新状态栏进度通知
                if ((progress - lastProgress) >= 5) {

                    updateProgressNotification(progress);
                    // 向handler发送消息，更新进度
                    if (FileManagerActivity.myHandler != null) {
                        // Message 11 carries the percentage in arg1.
                        FileManagerActivity.myHandler.obtainMessage(11, progress, 0).sendToTarget();
                    }

                    lastProgress = progress;
                }
            }

            Log.i(TAG, "接收完毕");

            fbos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed even after a failed copy. Errors inside receiveFile never reach run, which
        // carries on with the next opcode.
        if (fbos != null) {
            try {
                fbos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 将接收到的名称解析为收件箱目录内的文件
    private static File resolveInInbox(String parentPath, String name) throws IOException {
        // Canonical paths resolve "." and ".." and symbolic links, so the test compares real
        // locations. With name "../x", the path resolves beside the inbox and is rejected. The
        // appended separator also rejects the inbox itself and any sibling folder whose name
        // merely starts with the inbox's name.
        String basePath = new File(inboxPath).getCanonicalPath();
        File target = new File(parentPath + "/" + name);
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    private void receiveFinish() {

        MusicManager.playPool(MyApplication.getInstance(), MusicManager.receive_complete_id);

        // 扫描目录
        Util.systemScan();
    }

    /**
     * Created lazily. updateProgressNotification uses the field directly, so
     * createProgressNotification must run first for each entry, as run does.
     */
    private NotificationManager getNofificationManager() {
        if (notiManager == null) {
            notiManager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notiManager;
    }

    private void createProgressNotification(String fileName) {
        getNofificationManager();
        mBuilder = AppNotification.newProgressNotify(MyApplication.getInstance(), fileName, "下载中...", "0%", R.drawable.icon,
                R.string.FileManger_Receive_File_Begin, R.drawable.filemanager_top_send_normal, new Intent());
        // Sets an ID for the notification
        notiManager.notify(PROGRESS_NOTIFICATION_ID, mBuilder.build());
    }

    private void updateProgressNotification(int progress) {
        // The maximum of 100 matches the percentage computed in receiveFile.
        mBuilder.setProgress(100, progress, false).setContentInfo(progress + "%");
        notiManager.notify(PROGRESS_NOTIFICATION_ID, mBuilder.build());

    }

    private void cancelProgressNotification() {
        getNofificationManager().cancel(PROGRESS_NOTIFICATION_ID);
    }

    private void setRunningState(boolean run) {
        Log.i("test", "ReceiveThrea-setRunningState=" + run);
        isRunning = run;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setThreadListener(ThreadListener listener) {
        this.listener = listener;
    }
}
