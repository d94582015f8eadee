/*
 * Returns a client ID: the Wi-Fi MAC address when the system reports one, which is also saved to
 * the clientid file in app storage, and otherwise the value last saved in that file. getMacAddress
 * swallows its own errors and returns null, and that null is what sends getClientID to the file.
 */
package com.pelravik.androidmaster.ads;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Installation {
    private final String ClientID = "clientid";

    public String getClientID(Context context) {
        try {
            String sID = getMacAddress(context);
            // Any non-null MAC overwrites the file on every call, so the file holds the latest
            // address reported.
            if (sID != null) {
                File installation =new File(context.getFilesDir(),ClientID);
                writeIDFile(installation, sID);
            } else {
                File installation =new File(context.getFilesDir(),ClientID);
                if (installation.exists()) {
                    sID = readID(installation);
                }
            }
            // Null when there is no MAC and no saved file.
            return sID;
        } catch (Exception e) {
            // File errors reach callers as an unchecked RuntimeException wrapping the IOException.
            throw new RuntimeException(e);
        }
    }

    private String readID(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file, decoded with the platform default charset, the same charset
        // writeIDFile encodes with.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private String getMacAddress(Context context) throws IOException {
        String macAddress = null;
        try {

            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
            if (null != info) {
                macAddress = info.getMacAddress();
            }
        } catch (Exception e) {
        }

        return macAddress;
    }

    private static void writeIDFile(File installation, String id) throws IOException {
        FileOutputStream out = new FileOutputStream(installation, false);
        out.write(id.getBytes());
        out.close();


    }

}
