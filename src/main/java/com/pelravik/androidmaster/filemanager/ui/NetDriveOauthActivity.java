/*
 * Hosts a WebView that loads the authorization page passed in the launching intent's "url" extra
 * and watches each page it navigates to for an authorization result. The "drive_type" extra
 * selects how a visited URL is parsed. Types 0 and 2 take the text after "code=". Type 1 pulls a
 * verifier and a token out of a custom-scheme callback. The token exchange runs on a background
 * thread against the matching drive singleton and then posts to handler, which closes the activity
 * and its progress dialog.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.netdrive.Baidu;
import com.pelravik.androidmaster.filemanager.netdrive.Kanbox;
import com.pelravik.androidmaster.filemanager.netdrive.Kuaipan;

/**
 * @Description: 加载网站
 */
public class NetDriveOauthActivity extends Activity{

    private static final String TAG = "MainActivity";
    WebView webView;
    ProgressDialog m_pd;
    /**
     * Receives the message posted after a token exchange; any message, whatever its what value,
     * finishes the activity and hides the dialog, on the thread that created this Handler.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            finish();
            m_pd.dismiss();
        }

    };
    /**
     * Static, so it keeps the last value set across instances; an intent without "drive_type"
     * leaves the previous value in effect, and on a first launch the default 0 selects the "code="
     * parsing.
     */
    static int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        /**获取传递过来的url*/
        String url;
        Intent intent = this.getIntent();
        // Only a "url" extra starts loading; with no extras or no "url" key the WebView stays
        // blank, though the dialog and clients below are still set up.
        if (intent.equals(null)) {
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("url")) {
                    url = bundle.getString("url");
                    Log.i("TAG", url + "");
                    /**显示webView部分***/
                    WebSettings webSettings = webView.getSettings();
                    //如果访问的页面中有JavaScript，则webview必须设置支持JavaScript
                    webSettings.setJavaScriptEnabled(true);
                    //设置支持缩放  
                    webSettings.setSupportZoom(true);
                    //开启DOM storage功能
                    webSettings.setDomStorageEnabled(true);
                    //关闭WebView自动保存密码
                    webSettings.setSavePassword(false);
                    webView.requestFocus();
                    webView.loadUrl(url);

                    Log.i(TAG, "WebView Starting....");
                }
                // The page callbacks that read type arrive after onCreate returns, so reading it
                // after loadUrl still affects the first page.
                if(bundle.containsKey("drive_type")){
                    type = bundle.getInt("drive_type");
                }
            }
        }

        // Cancelable with an empty cancel listener, so cancelling only hides the dialog and the
        // page keeps loading.
        m_pd = new ProgressDialog(this);
        m_pd.setMessage(getString(R.string.FileManager_Category_Progress_Loading));
        m_pd.setIndeterminate(false);
        m_pd.setCancelable(true);
        m_pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        /**javaScript部分***/
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Methods");
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so such a page is never shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result;
                // A navigation to the redirect address that carries "code=" is consumed (true
                // keeps the WebView from loading it) and handed to onLoadEnd; every other URL gets
                // the default handling.
                if (!TextUtils.isEmpty(url) && url.contains("http://www.app-redirect.example/other.html?code=")) {
                    result = true;
                    onLoadEnd(url);
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(TAG,"onPageStarted");
                try{
                    m_pd.show();
                }catch (Exception e) {
                }
                
                // A new thread is started on every page start because the exchange does network
                // I/O; a match posts to handler, which ends the activity.
                new Thread(){
                    public void run() {
                        if(type == 0){
                            /**第二步：用户成功授权应用，获取Token*/
                            if (url != null && url.contains("code=")) {
                                m_pd.show();
                                //口令
                                String code = url.substring(url.indexOf("code=") + 5, url.length());
                                Kanbox.getInstance(NetDriveOauthActivity.this).getAccessToken(code);
                                handler.sendEmptyMessage(0);
                            }
                        }else if(type == 1){
                            if(url != null && url.startsWith("android://NetDriveOauthActivity") && url.contains("&oauth_token")){
                                m_pd.show();
                                String oauth_verifier = url.substring(url.indexOf("=")+1, url.indexOf("&oauth_token"));
                                String oauth_token = url.substring(url.lastIndexOf("=")+1, url.length());
                                Kuaipan.getInstance(NetDriveOauthActivity.this).getAccessTokenFromNet(oauth_verifier, oauth_token);
                                
                                handler.sendEmptyMessage(0);
                            }
                        }else if (type == 2) {
                            /**第二步：用户成功授权应用，获取Token*/
                            if (url != null && url.contains("code=")) {
                                // Type 2 delegates to onLoadEnd, which starts its own thread for
                                // the exchange.
                                onLoadEnd(url);
                            }
                        }
                    };
                }.start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                m_pd.dismiss();
            }
        };

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new MyWebChromeClient(this));
    }

    /**
     * Shows the dialog, then on a new thread cuts the text after the first "code=", passes it to
     * getAccessToken and posts to handler when that returns; the url must contain "code=", since
     * indexOf giving -1 would make the substring start at index 4.
     */
    public void onLoadEnd(final String url) {
        m_pd.show();
        new Thread(new Runnable(){
            @Override
            public void run() {
                String code = url.substring(url.indexOf("code=") + 5, url.length());
                Baidu.getInstance(NetDriveOauthActivity.this).getAccessToken(code);
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Appends the current percentage to the loading text, e.g. progress 40 shows the loading
     * string followed by "40%"; it skips the update while m_pd is still null.
     */
    class MyWebChromeClient extends WebChromeClient{
        NetDriveOauthActivity activity;
        public MyWebChromeClient(NetDriveOauthActivity netDriveActivity) {
            activity = netDriveActivity;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if ((activity.m_pd) != null) {
                activity.m_pd.setMessage(getString(R.string.FileManager_Category_Progress_Loading) + newProgress + "%");
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**按返回键时直接关闭页面*/
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the page at once instead of stepping back through WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every cookie in the WebView cookie store so the next authorization starts without
        // the previous session, then stops and releases the WebView.
        CookieManager.getInstance().removeAllCookie();
        
        if(webView!= null){
            webView.stopLoading();
            webView.destroy();
        }
    }
}
