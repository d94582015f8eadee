/*
 * Runs peer discovery and file offers over UDP port 6001 on Wi-Fi, using one shared helper object.
 * connectSocket binds the socket and starts run() on its own thread. In server mode it first adds
 * the local device as a user and starts a heartbeat thread. run() decodes GBK-encoded JSON
 * datagrams, skips those from this device's own address, and dispatches on the message type. Join
 * answers update UserManager, user lists are merged, file offers go to TCPThreadManager and are
 * answered, and server confirms keep a client alive. Each side drops the other after about 5.5 s
 * of silence, and disconnectSocket tears everything down.
 */
package com.pelravik.androidmaster.filemanager.send;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.SafeBoxOperator;
import com.pelravik.androidmaster.filemanager.methods.SelectFileManager;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.utils.DeviceUtils;
import com.pelravik.androidmaster.utils.IpV4Util;
import com.pelravik.androidmaster.utils.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * A process-wide singleton reached through newInstance. The object is also the Runnable of the
 * receive thread, so its socket, packets and flags are shared by that thread, the heartbeat
 * threads and outside callers.
 */
public class UDPThreadHelper implements Runnable {
    public static final int BROADCAST_PORT = 6001;

    /**
     * Caps the size of one received message, because DatagramSocket.receive truncates any longer
     * datagram to the packet's buffer length.
     */
    private static final int BUFFERLENGTH = 8192;
    /**
     * Created on the first newInstance call and then returned for the rest of the process.
     */
    private static UDPThreadHelper instance;

    /**
     * Holds the most recently encoded outgoing message, and every send call overwrites it.
     */
    private byte[] sendBuffer = null;

    /**
     * Loop flag for the receive loop and both heartbeat threads. Only connectSocket sets it to
     * true; disconnectSocket or a receive failure clears it.
     */
    private boolean onWork = false;
    private DatagramPacket udpSendPacket = null;
    private DatagramPacket udpResPacket = null;
    /**
     * Backing array of udpResPacket, so after each receive run() decodes the bytes straight from
     * here.
     */
    private byte[] resBuffer = new byte[BUFFERLENGTH];
    private DatagramSocket udpSocket = null;
    private  Thread udpThread = null;

    /**
     * Set when receive throws, so that the end of run() also leaves the network and closes Wi-Fi.
     */
    private boolean isErrorFinish = false;
    private final String version;
    /**
     * Static client watcher thread. While it is non-null, noticeClientOnline starts no second
     * watcher.
     */
    static Thread checkConfirmThread = null;

    /**
     * The app's version name, sent in join answers and stored on the local server user.
     */
    private UDPThreadHelper() {
        version = DeviceUtils
                .getVersionName(MyApplication.getInstance());
    }

    public static UDPThreadHelper newInstance() {
        if (instance == null) {
            instance = new UDPThreadHelper();
        }
        return instance;
    }

    /**
     * Time of the last IPMSG_SERVER_CONFIRM on a client. The watcher thread started in
     * noticeClientOnline measures timeouts against it.
     */
    long lastConfirmTime;

    @Override
    public void run() {
        Looper.prepare();
        isErrorFinish = false;
        Log.i("UDPThreadHelper", "UDP Receive");
        // receive blocks, and interrupting the thread alone does not wake it. Closing the socket
        // in disconnectSocket makes the blocked receive throw, which ends the loop through the
        // catch below.
        while (onWork && !Thread.currentThread().isInterrupted()) {
            try {
                udpSocket.receive(udpResPacket);
            } catch (IOException e) {
                // Any receive failure lands here, including a close by disconnectSocket while
                // blocked. Either way the socket is closed and isErrorFinish is set, so the code
                // after the loop leaves the network.
                onWork = false;
                if (udpResPacket != null) {
                    udpResPacket = null;
                }
                if (udpSocket != null) {
                    udpSocket.close();
                    udpSocket = null;
                }
                udpThread = null;
                isErrorFinish = true;
                Log.e("UDPThreadHelper", "UDP数据包接收失败！线程停止");
                break;
            }
            String receiverIp = udpResPacket.getAddress().getHostAddress();
            // Messages whose source equals this device's Wi-Fi address are skipped. The packet
            // length is reset because receive shrinks it to the last message's size, and without
            // the reset the next receive would be cut to that size.
            if (receiverIp.equals(getLocalIpAddress())) {
                if (udpResPacket != null) {
                    udpResPacket.setLength(BUFFERLENGTH);
                }
                continue;
            }
            // An empty datagram has no message to parse, so it is skipped.
            if (udpResPacket.getLength() == 0) {
                Log.i("UDPThreadHelper", "无法接收UDP数据或者接收到的UDP数据为空");
                continue;
            }
            String ipmsgStr = "";
            try {
                // Only the received length of the shared buffer is decoded. If GBK is unsupported,
                // ipmsgStr stays empty and is still parsed.
                ipmsgStr = new String(resBuffer, 0, udpResPacket.getLength(),
                        "gbk");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("UDPThreadHelper", "接收数据时，系统不支持GBK编码");
            }
            // The parsed type selects one of the branches below. Unknown types fall to default and
            // are ignored.
            IpMessageProtocol ipmsgPro = new IpMessageProtocol();
            ipmsgPro.setMessageProtocolByJson(ipmsgStr);

            switch (ipmsgPro.type) {
                // Only a server handles join answers. A known sender just gets its lastVisitTime
                // refreshed, so the heartbeat sweep keeps it. A new sender is added, the full user
                // list is sent to every other user, a change event fires, and the selected files
                // are offered.
                case IpMessageProtocol.IPMSG_CLIENT_CONFIRM_ANSWER:
                    // 判断是否为服务端
                    if (MyWifiManager.myStatus == MyWifiManager.STATUS_SERVER) {
                        // 更新用户信息
                        if (UserManager.hasUser(receiverIp)) {
                            long currentTime=System.currentTimeMillis();
                                // The refreshed user is stored back under the same IP.
                                User user=UserManager.getUserList().get(receiverIp);
                                user.lastVisitTime=currentTime;
                                UserManager.updateUser(receiverIp,user);
                        } else {
                            // 添加用户
                            addUser(ipmsgPro);
                            // 发送整个userList
                            IpMessageProtocol ipmsgSend = new IpMessageProtocol();
                            ipmsgSend.type = IpMessageProtocol.IPMSG_UPDATE_USER_LIST;
                            Map<String, User> users = UserManager.getUserList();
                            Iterator<Map.Entry<String, User>> it = users
                                    .entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, User> entry = it.next();
                                User eUser = entry.getValue();
                                ipmsgSend.addUserList(eUser);
                            }
                            // addUser ran first, so the list sent here already includes the new
                            // user, who receives it too.
                            sendBroadcastUdpData(ipmsgSend.getProtocolString());
                            ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.USER_LIST_CHANGED);
                            Log.e("IpMessageProtocol.IPMSG_CLIENT_CONFIRM_ANSWER", "新用户加入 发送文件");
                            // send() offers files only to users whose isSend is true. The local
                            // server user is added with isSend false, so it never offers files to
                            // itself.
                            send();
                        }
                    }
                    break;
                // Client side: only IPs not yet known are added, and existing entries and absent
                // users are left unchanged.
                case IpMessageProtocol.IPMSG_UPDATE_USER_LIST:
                    //client知道有谁在线
                    updateUsers(ipmsgPro);
                    ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.USER_LIST_CHANGED);
                    break;
                // Handles a file offer. The file names go to the app through an intent, the files
                // are queued for TCP receiving from the sender, and the same list is answered to
                // the sender's address and port.
                case IpMessageProtocol.IPMSG_SEND_FILE:
                    List<IpMessageProtocol.FileDetail> fileList = ipmsgPro.getFileList();

                    for (int i = 0; i < fileList.size(); i++) {
                        Log.i("UDPThreadHelper", fileList.get(i).fileName);
                    }
                    Log.e("fileList.size()", "" + fileList.size());

                    // 把文件名发送
                    Intent intent = new Intent("com.pelravik.androidmaster.SEND_FILELIST");
                    Bundle bundle = new Bundle();
                    // putSerializable needs a Serializable value, and ArrayList is one.
                    bundle.putSerializable("fileList", new ArrayList<IpMessageProtocol.FileDetail>(fileList));
                    intent.putExtras(bundle);
                    MyApplication.getInstance().sendBroadcast(intent);

                    String senderIp = udpResPacket.getAddress().getHostAddress();

                    //把发送文件信息添加到传送队列中（等待被传送状态）
                    TCPThreadManager.getInstance().receiveFile(fileList, senderIp);

                    // This answer makes the offering side start its TCP send in the
                    // IPMSG_SEND_FILE_ANSWER branch.
                    IpMessageProtocol ipmsgSend = new IpMessageProtocol();
                    ipmsgSend.type = IpMessageProtocol.IPMSG_SEND_FILE_ANSWER;
                    ipmsgSend.addFileList(fileList);
                    sendUdpData(ipmsgSend.getProtocolString(),
                            udpResPacket.getAddress(), udpResPacket.getPort());
                    Log.e("UDPThreadHelper", "客户端收到有发送文件+" + udpResPacket.getAddress() + ":" + udpResPacket.getPort());
                    break;
                // userLeave tears this client down if the leaver is the server. Otherwise it just
                // drops that user.
                case IpMessageProtocol.IPMSG_LEAVE:
                    String userIp = udpResPacket.getAddress().getHostAddress();
                    userLeave(userIp);
                    break;
                case IpMessageProtocol.IPMSG_SEND_FILE_ANSWER:
                    // WillSendFileList was filled by send() when the offer was made, so the files
                    // sent here are the ones that were offered.
                    TCPThreadManager.getInstance().sendFile(WillSendFileList.getFileList(), udpResPacket.getAddress().getHostAddress());
                    Log.e("UDPThreadHelper", "服务端发送文件");
                    break;
                // Only a client handles server confirms. It records the packet source as the
                // server, renews lastConfirmTime so its watcher does not time out, and replies
                // with a join answer.
                case IpMessageProtocol.IPMSG_SERVER_CONFIRM:
                    //判断是否是客户端
                    if(MyWifiManager.myStatus==MyWifiManager.STATUS_CLIENT){
                        setServerIp(udpResPacket.getAddress());
                        lastConfirmTime=System.currentTimeMillis();
                        noticeClientOnline();
                    }
                    break;
                default:
                    break;
            }

            // Restores the full buffer length for the next receive after every handled message.
            if (udpResPacket != null) {
                udpResPacket.setLength(BUFFERLENGTH);
            }
        }
        Log.i("UDPThreadHelper", "udp结束");
        // Reached both after a receive failure and after onWork was cleared elsewhere, so the
        // cleanup runs in both cases.
        if (udpResPacket != null) {
            udpResPacket = null;
        }
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
        udpThread = null;
        // Only a receive failure leads to leaving the network from here.
        if (isErrorFinish) {
            MyWifiManager.getInstance().leaveNetWork();
            MyWifiManager.getInstance().closeWifi();
        }
        Looper.myLooper().quit();
        Looper.loop();
    }

    /**
     * Server heartbeat thread, about once a second. Other users silent for more than 5500 ms are
     * removed; for example, last seen 5600 ms ago means removed, 5400 ms ago means kept. Then
     * IPMSG_SERVER_CONFIRM is sent to everyone left.
     */
    public void sendConfirmMsgThread() {
        new Thread() {
            @Override
            public void run() {
                while (onWork) {
                    try {
                        //移除超时用户
                        if (UserManager.getUserListSize() > 1) {
                            Iterator<Map.Entry<String, User>> it = UserManager.getUserList().entrySet().iterator();
                            // Timed-out IPs are collected first and removed only after the
                            // iteration ends, so the map is not changed while it is being
                            // iterated.
                            List<String> removeUser = new ArrayList<>();
                            while (it.hasNext()) {
                                Map.Entry<String, User> entry = it.next();
                                if(!entry.getKey().equals(UDPThreadHelper.getLocalIpAddress())){
                                    long time=entry.getValue().lastVisitTime;
                                    if((System.currentTimeMillis()-time)>5500){
                                        removeUser.add(entry.getKey());
                                    }
                                }
                            }
                            for(String ip:removeUser){
                                userLeave(ip);
                            }
                        }
                        IpMessageProtocol ipmsgSend = new IpMessageProtocol();
                        ipmsgSend.type=IpMessageProtocol.IPMSG_SERVER_CONFIRM;
                        sendBroadcastUdpData(ipmsgSend.getProtocolString());
                        // With a 1 s interval, a client's 5500 ms watcher tolerates about five
                        // lost confirms in a row.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }

    /**
     * Sends this client's model and version to the server address on port 6001, then starts the
     * watcher once. Each second the watcher checks the time since the last confirm. For example,
     * 3000 ms makes it resend this answer, and 6000 ms makes it disconnect, leave the network and
     * close Wi-Fi.
     */
    public void noticeClientOnline(){
        IpMessageProtocol ipmsgSend = new IpMessageProtocol();
        ipmsgSend.type = IpMessageProtocol.IPMSG_CLIENT_CONFIRM_ANSWER;
        ipmsgSend.name = Build.MODEL;
        ipmsgSend.version = version;
        sendUdpData(ipmsgSend.getProtocolString(),
                getServerIp(),BROADCAST_PORT);
        if(checkConfirmThread==null){
            // From here only the server's IPMSG_SERVER_CONFIRM renews the time, not the watcher's
            // own notices.
            lastConfirmTime=System.currentTimeMillis();
            checkConfirmThread=new Thread(){
                @Override
                public void run(){
                    // An interrupt during sleep is caught and clears the interrupt flag, so the
                    // loop really ends through onWork. disconnectSocket clears onWork before it
                    // interrupts.
                    while(onWork&&!Thread.currentThread().isInterrupted()){
                        try {
                            Thread.sleep(1000);
                            if((System.currentTimeMillis()-lastConfirmTime)>5500){
                                disconnectSocket();
                                MyWifiManager.getInstance().leaveNetWork();
                                MyWifiManager.getInstance().closeWifi();
                            }else{
                                if((System.currentTimeMillis()-lastConfirmTime)>=2500){
                                    noticeClientOnline();
                                }
                            }
                        } catch(InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                    // Resets the static field, so a later connection can start a new watcher.
                    checkConfirmThread=null;
                }
            };
            checkConfirmThread.start();
        }
    }

    /**
     * A leave from the server's address ends this device's whole session. Any other IP is just
     * removed from the user list.
     */
    private void userLeave(String userIp){
        if(userIp.equals(getServerIp().getHostAddress())){
            disconnectSocket();
            MyWifiManager.getInstance().leaveNetWork();
            MyWifiManager.getInstance().closeWifi();
        }else{
            UserManager.removeUser(userIp);
            ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.USER_LIST_CHANGED);
        }
    }

    /**
     * Sends IPMSG_LEAVE to every other user in the list, one datagram each.
     */
    public void noticeOffline(){
        IpMessageProtocol ipmsgSend = new IpMessageProtocol();
        ipmsgSend.type=IpMessageProtocol.IPMSG_LEAVE;
        sendBroadcastUdpData(ipmsgSend.getProtocolString());
    }

    /**
     * On a client this is set from the source of server confirms. If it is still null,
     * getServerIp(boolean) fills it from the Wi-Fi DHCP server address.
     */
    private InetAddress serverIp;
    //设置服务器的ip
    private void setServerIp(InetAddress ip) {
        serverIp = ip;
    }
    //获取服务器的ip
    private InetAddress getServerIp() {
        return getServerIp(false);
    }

    /**
     * isUp forces a fresh lookup from DhcpInfo.serverAddress. If the lookup fails, the previous
     * value is kept, which may be null.
     */
    private InetAddress getServerIp(boolean isUp) {
        //serverIp为空或isUp为true时，从DHCP信息重新获取
        if (serverIp == null || isUp) {
            WifiManager wifi = (WifiManager) MyApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
            try {
                serverIp = InetAddress.getByName(Formatter.formatIpAddress(wifi.getDhcpInfo().serverAddress));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return serverIp;
    }
    /**
     * 建立socket
     * <p/>
     * 就是建立连接
     */
    public boolean connectSocket() {
        // Acts only when no socket exists, so this returns false both when already connected and
        // when binding fails.
        boolean result = false;
        try {
            if (udpSocket == null) {
                // The socket is created unbound, because setReuseAddress must be called before
                // bind to take effect. The reuse lets port 6001 be bound again soon after a
                // previous socket closed.
                udpSocket = new DatagramSocket(null);
                udpSocket.setReuseAddress(true);
                // Binds the wildcard address, so datagrams sent to any local address on port 6001
                // are received.
                udpSocket.bind(new InetSocketAddress(BROADCAST_PORT));
                Log.i("UDPThreadHelper", "connectSocket()....绑定UDP端口6001成功 ip："
                        + udpSocket.getLocalAddress());

                if (udpResPacket == null) {
                    udpResPacket = new DatagramPacket(resBuffer, BUFFERLENGTH);
                }

                // onWork must be true before startThread, because the new threads loop only while
                // it is set.
                onWork = true;
                startThread();
                result = true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
            // A failed bind leaves no half-open state: the flags are cleared and users are
            // dropped.
            disconnectSocket();
            Log.e("UDPThreadHelper", "connectSocket()....绑定UDP端口6001失败");
        }
        return result;
    }

    /**
     * 断开socket
     */
    public void disconnectSocket() {
        // The order matters. Clearing onWork first lets all loops end, closing the socket wakes
        // the blocked receive, the threads are then interrupted, and the user list is emptied
        // last.
        Log.i("UDPThreadHelper", "disconnectSocket");
        onWork = false;
        if (udpResPacket != null) {
            udpResPacket = null;
        }
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
        stopThread();
        UserManager.clearUser();
    }
    /**
     * 停止监听UDP数据
     * */
    private void stopThread(){
        // Interrupting the watcher wakes it from sleep; interrupting the receive thread alone does
        // not unblock receive.
        if(checkConfirmThread!=null){
            checkConfirmThread.interrupt();
            checkConfirmThread=null;
        }
        if (udpThread != null) { // 停止udp连接
            udpThread.interrupt();
            udpThread = null;
        }
        Log.i("UDPThreadHelper", "停止监听UDP数据");
    }
    /**
     * 开启监听UDP数据
     * */
    private void startThread() {
        // Starts nothing if a receive thread already exists. In server mode the local device is
        // added as the first user before the heartbeat starts, so the heartbeat sweep and send()
        // always see it.
        if (udpThread == null) {
            if (MyWifiManager.myStatus==MyWifiManager.STATUS_SERVER) {
                User user = new User();
                user.ip = getLocalIpAddress();
                user.port=BROADCAST_PORT;
                user.name= Build.MODEL;
                user.isSend=false;
                user.version=version;
                UserManager.addUser(user);
                sendConfirmMsgThread();
            }

            udpThread = new Thread(this);
            udpThread.start();
            Log.i("UDPThreadHelper", "正在监听UDP数据");
        }
    }

    /**
     * @return 获取到本机WIFI的IP地址
     */
    public static String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) MyApplication.getInstance()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ipaddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());

        if (!InetAddressUtils.isIPv4Address(ipaddress)
                || "0.0.0.0".equals(ipaddress) || "127.0.0.1".equals(ipaddress)) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface nif = en.nextElement();
                    for (Enumeration<InetAddress> inet = nif
                            .getInetAddresses(); inet.hasMoreElements(); ) {
                        InetAddress ip = inet.nextElement();
                        if (!ip.isLoopbackAddress()
                                && InetAddressUtils.isIPv4Address(ip
                                .getHostAddress())) {
                            ipaddress = ip.getHostAddress();
                            if (!TextUtil.isEmpty(ipaddress) && ipaddress.indexOf("192.168") > -1)
                                return ipaddress;
                        }
                    }
                }
            } catch (SocketException e) {
                Log.e("feige", "获取本地ip地址失败");
                e.printStackTrace();
            }
        }
        return ipaddress;
    }


    /**
     * Takes the address and port from the packet just received, so it must run inside the receive
     * loop before the packet is reset. It also sends the received message back to the new user.
     */
    private synchronized void addUser(IpMessageProtocol ipmsgPro) {
        String userIp = udpResPacket.getAddress().getHostAddress();
        int port = udpResPacket.getPort();
        User user = new User();
        user.ip = userIp;
        user.port = port;
        user.name = ipmsgPro.name;
        user.version = ipmsgPro.version;
        user.lastVisitTime=System.currentTimeMillis();
        UserManager.addUser(user);

        UDPThreadHelper udpThreadHelper = UDPThreadHelper.newInstance();
        try {
            udpThreadHelper.sendUdpData(ipmsgPro.getProtocolString(), InetAddress.getByName(user.ip), user.port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    private synchronized void updateUsers(IpMessageProtocol ipmsgPro){
        // A list missing from the message leaves users unchanged, and known IPs are never
        // overwritten.
        List<User> userList=ipmsgPro.getUserList();
        if(userList!=null){
            for(User u:userList){
                if(!UserManager.hasUser(u.ip)){
                    UserManager.addUser(u);
                }
            }
        }
    }

    /**
     * 发送UDP数据
     *
     * @param sendStr  发送的信息
     * @param sendto   发送给的IP地址
     * @param sendPort 发送给的端口
     */
    public synchronized void sendUdpData( final String sendStr,final InetAddress sendto,final int sendPort) {
        try {
            // The bytes are captured in a local variable, so a later call that overwrites
            // sendBuffer cannot change this message before the worker thread sends it. Nothing is
            // sent while no socket exists.
            sendBuffer = sendStr.getBytes("gbk");
            final byte[] buffer = sendBuffer;
            if(udpSocket!=null){

                new Thread(){
                    public void run(){
                        try {
                            int mask=IpV4Util.getIpV4Value("255.255.255.0");
                            if(!IpV4Util.checkSameSegment(getLocalIpAddress(),sendto.getHostAddress(),mask)){
                                Log.e("ip","ip不同段:"+getLocalIpAddress()+"--"+sendto.getHostAddress());
                                getServerIp(true);
                            }else{
                                DatagramPacket udpSendPacket = new DatagramPacket(buffer,
                                        buffer.length,
                                        sendto,
                                        sendPort);
                                if (udpSocket != null && udpSendPacket != null) {
                                    udpSocket.send(udpSendPacket);
                                }
                                // Only messages without the text "1," are logged.
                                if(sendStr.indexOf("1,")==-1){
                                    Log.i("UDPThreadHelper", "成功向IP为" + sendto.getHostAddress() + "发送UDP数据：" + sendStr);
                                }
                                udpSendPacket = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("sendUdpData","getServerIp");
                        }
                    }

                }.start();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("UDPThreadHelper", "sendUdpData(String sendStr, int port)....系统不支持GBK编码");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("UDPThreadHelper", "sendUdpData(String sendStr, int port)发送UDP数据包失败发送ip为" + sendto.getHostAddress());
            try {
                new Thread() {
                    public void run() {
                        try {
                            udpSendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, sendto, sendPort);
                            udpSocket.send(udpSendPacket);
                            udpSendPacket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 把发送信息发送给userlist中的所有人
     *
     * @param sendStr
     */
    public synchronized void sendBroadcastUdpData(String sendStr) {
        // Not a network broadcast: each user other than the local device gets its own unicast
        // datagram on its stored port, sent on the caller's thread. The first failure stops the
        // remaining sends. A null socket throws inside the loop and is caught by the last handler.
        try {
            sendBuffer = sendStr.getBytes("gbk");
            Map<String, User> users = UserManager.getUserList();
            Iterator<Map.Entry<String, User>> it = users.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, User> entry = it.next();
                User user = entry.getValue();

                if (!user.ip.equals(getLocalIpAddress())) {
                    InetAddress broadcastAddr = InetAddress.getByName(user.ip);
                    udpSendPacket = new DatagramPacket(sendBuffer,
                            sendBuffer.length, broadcastAddr, user.port);
                    udpSocket.send(udpSendPacket);
                    udpSendPacket = null;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("UDPThreadHelper", "sendUdpData(String sendStr, int port)....系统不支持GBK编码");
        } catch (IOException e) {
            e.printStackTrace();
            udpSendPacket = null;
            Log.e("UDPThreadHelper", "sendUdpData(String sendStr, int port)....发送UDP数据包失败");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an IPMSG_SEND_FILE offer from the selected files and refills WillSendFileList with
     * the same files for the later TCP send. The offer goes to users whose isSend is true. With no
     * selection, an error intent is broadcast instead.
     */
    private void send(){

        IpMessageProtocol ipMsg = new IpMessageProtocol();
        ipMsg.type = IpMessageProtocol.IPMSG_SEND_FILE;

        List<FileItemMethod> selectFileList = SelectFileManager
                .getSelectedList();

        if (selectFileList != null && selectFileList.size() > 0) {
            // 把WillSendFileList的所有文件清除

            WillSendFileList.clearFileList();
            for (FileItemMethod f : selectFileList) {
                String toastStr = "";
                if (!TextUtil.isNetPath(f.path)
                        && !f.path.startsWith(SafeBoxOperator.SAFEBOX_FOLDER)
                        && !f.path.startsWith(SafeBoxOperator.SAFEBOX_FOLDER2)) {
                    File file = new File(f.path);
                    file.canRead();
                }

                if (!TextUtil.isEmpty(toastStr)) {
                    return;
                }
                ipMsg.addFileList(f.name, f.size);
                WillSendFileList.addFileList(new File(f.path));
            }
            try {

                boolean hasSend = false;
                // 给userlist中所有用户发送发送文件
                Map<String, User> userMap = UserManager.getUserList();
                Iterator<Map.Entry<String, User>> it = userMap.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, User> entry = it.next();
                    User user = entry.getValue();
                    Log.i("UDPThreadHelper", "user-issend--" + user.isSend
                            + "user-ip=" + user.ip + "port=" + user.port);
                    if (user.isSend) {
                        Log.i("UDPThreadHelper", "user-ip=" + user.ip + "port="
                                + user.port + "info" + ipMsg.getProtocolString());

                        UDPThreadHelper udpThreadHelper = UDPThreadHelper.newInstance();
                        udpThreadHelper.sendUdpData(
                                ipMsg.getProtocolString(),
                                InetAddress.getByName(user.ip), user.port);
                        hasSend = true;
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("UDPThreadHelper", "无文件");
            Intent intent = new Intent("com.pelravik.androidmaster.SEND.ERRO");
            MyApplication.getInstance().sendBroadcast(intent);
        }

    }

    /**
     * Adds a name and size to ipMsg only when filePath is itself a file. For a directory it prints
     * child file paths and recurses into subdirectories. It returns true in every case.
     */
    public static boolean readFile(String filePath, IpMessageProtocol ipMsg) {
        File file = new File(filePath);

        //获取文件夹下所有的文件路径
        if (file.exists()) {
            if (!file.isDirectory()) {
                //文件
                ipMsg.addFileList(file.getName(), file.length());
            } else if (file.isDirectory()) {
                System.out.println("是文件夹！");
                String[] fileList = file.list();
                if (fileList != null && fileList.length > 0) {
                    for (int i = 0; i < fileList.length; i++) {
                        File readFile = new File(filePath + File.separator + fileList[i]);
                        if (!readFile.isDirectory()) {
                            System.out.println("path=" + readFile.getPath());
                        } else if (readFile.isDirectory()) {
                            //子目录的下级目录递归操作
                            readFile(filePath + File.separator + fileList[i], ipMsg);
                        }
                    }
                } else {
                    System.out.println("该目录下面为空！");
                }
            }
        } else if (!file.exists()) {
            System.out.println("该目录或文件不存在");
        }
        return true;
    }
}
