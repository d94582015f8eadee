/*
 * Sends a list of files and folders to one receiver over a single TCP connection, in the record
 * format TCPFileReceiveThread reads. The constructor connects. For each entry, run writes a
 * "start" marker, the records produced by sendFile and a SEND_ONE_FILE_END opcode, broadcasting
 * after each entry and again at the end. sendFile recurses through folders, writing enter-folder,
 * file and leave-folder records. hasNextFile and addSendFileIfRunning share the instance lock, so
 * the manager can append files to a running send without losing them.
 */
package com.pelravik.androidmaster.filemanager.send;

import android.content.Intent;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TCPFileSendThread implements Runnable {

    private final static String TAG = "NetTcpFileSendThread";

    /**
     * Connected once in the constructor and closed in run's finally block, so an instance sends
     * over it for one run only.
     */
    private Socket clientSocket;
    private List<File> fileList = new ArrayList<File>();
    /**
     * Entries left: set to the list size when the loop starts and decremented per entry, then
     * broadcast after each entry.
     */
    private int schedule;

    public final static int TCPPORT = 8080; // 默认使用端口
    // 使用byte数组，可以传递utf8格式数据
    int size = 8192;

    /**
     * Copy buffer reused for every file, so each data write carries at most 8192 bytes.
     */
    private byte[] readBuffer = new byte[size];
    private boolean isRunning = false;
    private ThreadListener listener;

    DataOutputStream dos = null;

    /**
     * 初始化TCP文件发送线程
     * 
     * @param fileList
     *            文件目录
     * @param receiverIp
     *            接收端IP
     * @param receiverPort
     *            接收端端口
     */
    @SuppressWarnings("resource")
    public TCPFileSendThread(List<File> fileList, String receiverIp, int receiverPort) {
        try {

            if (clientSocket != null && !clientSocket.isClosed()) {
                clientSocket.close();
            }
            // A failed connect is only logged and leaves clientSocket null.
            clientSocket = new Socket(receiverIp, receiverPort);
            clientSocket.setSoTimeout(5000);

            this.fileList.clear();
            addSendFile(fileList);

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "监听tcp端口失败");
        }
    }

    public void addSendFile(File file) {
        fileList.add(file);
    }

    public void addSendFile(List<File> list) {
        if (list != null) {
            for (File file : list) {
                fileList.add(file);
            }
        }
    }

    @Override
    public void run() {
        Log.i("TCPFileSendThread", "启动发送线程");
        // With nothing to send, only the listener is called, so the manager still drops this
        // instance from its map.
        if (fileList != null && fileList.size() > 0) {

            setRunningState(true);

            Log.i("test", "与IP为" + clientSocket.getInetAddress().getHostAddress() + "的用户建立TCP连接");
            try {

                // 用于向远程文件服务器传送文件的输出流
                OutputStream outputStream = clientSocket.getOutputStream();
                BufferedOutputStream buffer = new BufferedOutputStream(outputStream);
                // All records go through one buffered stream; the explicit flushes push each
                // record onto the socket.
                dos = new DataOutputStream(buffer);

                schedule = fileList.size();
                int strLength;
                String str;

                boolean isSendErro = false;
                boolean isSuccessful;
                // 循环发送文件
                for (int i = 0; hasNextFile(i); i++) {

                    str = "start";
                    // The receiver reads this int and then that many bytes; "start" is ASCII, so
                    // its 5 characters are 5 bytes.
                    strLength = str.length();
                    dos.writeInt(strLength);

                    dos.write(str.getBytes(), 0, strLength);
                    dos.flush();

                    Log.d(TAG, "本次发送的文件具体路径为" + fileList.get(i).getPath());
                    // A false result still leads to the end opcode below, so the receiver closes
                    // this entry and moves on.
                    isSuccessful = sendFile(fileList.get(i), dos);

                    schedule--;
                    Intent intent = null;
                    intent = new Intent("com.pelravik.androidmaster.SEND.SCHEDULE");

                    // Once any entry fails, isSendErro stays true, and it selects the error
                    // broadcast at the end.
                    if (!isSendErro) {
                        if (isSuccessful) {
                            isSendErro = false;
                        } else {
                            isSendErro = true;
                        }
                    }

                    if (isSuccessful) {
                        intent.putExtra("schedule", schedule);
                    } else {
                        // -1 replaces the count for a failed entry: with 3 entries where the
                        // second fails, the broadcasts carry 2, -1, 0.
                        intent.putExtra("schedule", -1);
                    }
                    MyApplication.getInstance().sendBroadcast(intent);

                    // Not flushed here; it goes out with the next entry's flush or with close in
                    // the finally block.
                    dos.writeInt(TCPThreadManager.SEND_ONE_FILE_END);
                }

                Intent intent = null;
                // 通知发送完毕
                if (isSendErro) {
                    intent = new Intent("com.pelravik.androidmaster.SEND.ERRO");
                    intent.putExtra("info", R.string.FileManger_Send_File_Finish_ERRO);
                } else {
                    intent = new Intent("com.pelravik.androidmaster.SEND.SUCCESS");
                    intent.putExtra("info", R.string.FileManger_Send_File_Finish);
                }
                MyApplication.getInstance().sendBroadcast(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(TAG, "接收数据时，系统不支持GBK编码");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "发生IO错误");
                // An IOException that escapes the loop, such as one while writing a marker, ends
                // the whole send with the error broadcast. UnsupportedEncodingException, a
                // subclass, is caught first and sends no broadcast.
                Intent intent = new Intent("com.pelravik.androidmaster.SEND.ERRO");
                intent.putExtra("info", R.string.FileManger_Send_File_Finish_ERRO);
                MyApplication.getInstance().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    dos = null;
                }
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    clientSocket = null;
                    fileList.clear();
                }
                if (listener != null) {
                    listener.onThreadFinish();
                }
                // Cleared after the listener, so the instance reports running until cleanup is
                // done.
                setRunningState(false);
            }
        } else {
            if (listener != null) {
                listener.onThreadFinish();
            }
        }
    }

    
    /**
     * 发送文件
     * @param file
     * @param dos
     * @return 是否发送成功
     */
    private boolean sendFile(File file, DataOutputStream dos) {
        // Writes one file or folder tree as records and returns false if any part failed; a
        // failing child does not stop its siblings. A folder is SEND_FOLDER_READY, its name, each
        // child recursively, then SEND_FOLDER_FINISH. A file is SEND_FILE_READY, name, length,
        // bytes, then SEND_FILE_FINISH.
        boolean isSuccessful = true;
        BufferedInputStream fbis;
        if (file.isDirectory()) {
            try {
                dos.writeInt(TCPThreadManager.SEND_FOLDER_READY);
                dos.writeUTF(file.getName());
                dos.flush();
            } catch (IOException e) {
                isSuccessful = false;
                e.printStackTrace();
            }
            // listFiles returns null for an unreadable folder. The folder is then sent empty, but
            // SEND_FOLDER_FINISH still follows, so the receiver's current path steps back.
            File[] linkFile = file.listFiles();
            if (linkFile != null) {
                for (File f : linkFile) {
                    if (!sendFile(f, dos)) {
                        isSuccessful = false;
                    }
                }
            }

            try {
                dos.writeInt(TCPThreadManager.SEND_FOLDER_FINISH);
                dos.flush();
            } catch (IOException e) {
                isSuccessful = false;
                e.printStackTrace();
            }

        } else {

            fbis = null;
            try {
                fbis = new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Nothing is written for it, so the receiver's stream stays in step.
                return false;
            }

            Log.i(TAG, "开始发送...");

            try {
                dos.writeInt(TCPThreadManager.SEND_FILE_READY);
                // writeUTF throws UTFDataFormatException, an IOException, for names longer than
                // 65535 encoded bytes; the catch below counts that as a failure.
                dos.writeUTF(file.getName());
                // The receiver reads exactly this many bytes before its next opcode, so the loop
                // below must send exactly length() bytes. The receiver has no case for the
                // SEND_FILE_FINISH that follows, and simply consumes it.
                dos.writeLong(file.length());
                dos.flush();
                while (true) {
                    int read = fbis.read(readBuffer);

                    if (read == -1) {
                        dos.writeInt(TCPThreadManager.SEND_FILE_FINISH);
                        dos.flush();
                        break;
                    }

                    dos.write(readBuffer, 0, read);
                    dos.flush();
                }
            } catch (IOException e) {
                isSuccessful = false;
                Log.i(TAG, "文件失败");
                e.printStackTrace();
            } catch (Exception e) {
                isSuccessful = false;
                Log.i(TAG, "Exception:文件失败");
                e.printStackTrace();
            }

            Log.i(TAG, "文件发送成功");
            if (fbis != null) {
                try {
                    fbis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isSuccessful;
    }

    /**
     * The loop's check. With no entry left the thread stops counting as running in the same step,
     * so addSendFileIfRunning never adds to a list the loop has left.
     */
    private synchronized boolean hasNextFile(int i) {
        if (i >= fileList.size()) {
            setRunningState(false);
        }
        return i < fileList.size();
    }

    /**
     * Adds the files to this send while its loop runs. Returns false once the loop has ended, and
     * then adds nothing, so the caller starts a new send for them.
     */
    public synchronized boolean addSendFileIfRunning(List<File> list) {
        if (isRunning) {
            addSendFile(list);
        }
        return isRunning;
    }

    private void setRunningState(boolean run) {
        Log.i("test", "SendThrea-setRunningState=" + run);
        isRunning = run;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setThreadListener(ThreadListener listener) {
        this.listener = listener;
    }
}
