/*
 * Tracks one send task and one receive task per peer IP and runs them on a fixed pool of ten
 * threads. sendFile and receiveFile either append to the task still running for that IP or build a
 * new one, start it on the pool and record it. Each task's listener removes its map entry when it
 * ends, and the last receive to end closes the shared listening socket. The constants are the
 * opcodes both sides write and read in the transfer stream.
 */
package com.pelravik.androidmaster.filemanager.send;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TCPThreadManager {

    /**
     * The receiver listens on this port and the sender connects to it, so both sides must read the
     * same value.
     */
    public static int TCPPORT = 8080; // 默认使用端口
    private static TCPThreadManager manager = null;
    private Map<String, TCPFileSendThread> sendThreadMap = new HashMap<String, TCPFileSendThread>();
    private Map<String, TCPFileReceiveThread> receiveThreadMap = new HashMap<String, TCPFileReceiveThread>();

    // 定义线程池
    private ExecutorService mExecutorService = null;// 线程池
    /**
     * At most ten transfers run at once; further tasks wait in the pool's queue.
     */
    private final int POOL_SIZE = 10;// 线程池大小

    public TCPThreadManager() {
        mExecutorService = Executors.newFixedThreadPool(POOL_SIZE);
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static TCPThreadManager getInstance() {
        if (manager == null) {
            manager = new TCPThreadManager();
        }
        return manager;
    }

    /**
     * 初始化TCP文件发送线程
     * @param fileList
     *            文件目录
     * @param receiverIp
     *            接收端IP
     */
    public void sendFile(List<File> fileList, final String receiverIp) {
        TCPFileSendThread mTCPSendThread = sendThreadMap.get(receiverIp);

        // 检测该ip是否有正在运行的发送任务
        if (mTCPSendThread == null || !mTCPSendThread.addSendFileIfRunning(fileList)) {
            mTCPSendThread = new TCPFileSendThread(fileList, receiverIp, TCPPORT);

            mTCPSendThread.setThreadListener(new ThreadListener() {

                @Override
                public void onThreadFinish() {
                    sendThreadMap.remove(receiverIp);
                }
            });

            mExecutorService.execute(mTCPSendThread);

            sendThreadMap.put(receiverIp, mTCPSendThread);
        }
    }

    /**
     * 初始化TCP文件接收线程
     * 
     * @param fileList
     *            文件列表
     * @param senderIp
     *            发送端IP
     */
    public void receiveFile(List<IpMessageProtocol.FileDetail> fileList, final String senderIp) {
        TCPFileReceiveThread mTCPReceiveThread = receiveThreadMap.get(senderIp);

        // 检测该ip是否有正在运行的接收任务
        if (mTCPReceiveThread != null && mTCPReceiveThread.isRunning()) {
            Log.e("TCPThreadManager", "addWillReceiveFileList");
            mTCPReceiveThread.addWillReceiveFileList(fileList);
        } else {
            Log.e("TCPThreadManager", "new TCPFileReceiveThread");
            mTCPReceiveThread = new TCPFileReceiveThread(fileList, senderIp);
            mTCPReceiveThread.setThreadListener(new ThreadListener() {

                @Override
                public void onThreadFinish() {
                    Log.i("test", "remove+" + senderIp);
                    receiveThreadMap.remove(senderIp);
                    // Closed only when no receive remains, because every receive task accepts from
                    // the one static server socket; the next new TCPFileReceiveThread reopens it.
                    if (receiveThreadMap.isEmpty()) {
                        TCPFileReceiveThread.closeServerSocket();
                    }
                }
            });
            mExecutorService.execute(mTCPReceiveThread);

            receiveThreadMap.put(senderIp, mTCPReceiveThread);
        }
    }

    // 发送文件操作
    public static final int SEND_FILE_READY = 2;
    public static final int SEND_FILE_FINISH = 3;
    public static final int SEND_FOLDER_READY = 4;
    public static final int SEND_FOLDER_FINISH = 5;
    public static final int SEND_ONE_FILE_END = 6;
}
