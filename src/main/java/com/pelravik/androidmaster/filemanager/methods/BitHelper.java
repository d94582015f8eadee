/*
 * Downloads an image by opening the URL's stream and decoding it; a null or empty URL, or any
 * exception, leaves the supplied default as the result.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class BitHelper {
	 public static Bitmap loadImageFromUrl(String url, Bitmap defaDrawable) {
	        Bitmap d = defaDrawable;  
	        URL m;  
	        InputStream i = null;  
	        try {  
	        	if(url!=null&&!url.equals("")){				
					m = new URL(url);  
		            i = m.openStream();  
		            // If the data cannot be decoded, decodeStream returns null, which replaces the
		            // default.
		            d = BitmapFactory.decodeStream(i);  
	        	}else{
	        		Log.i("PelravikAD", "无连接地址");  
	        	}
	        } catch (Exception e) {
	        }  
	        return d;  
	 }

}
