/*
 * Lets the user choose between sending and receiving files. On create it first calls
 * disconnectSocket on the UDPThreadHelper instance, then shows two buttons. Send closes this
 * screen and switches TabsActivity's shared tab host to the tab at index 1, while receive starts
 * CaptureActivity and then closes this screen.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.send.UDPThreadHelper;
import com.pelravik.androidmaster.zixing.cap.CaptureActivity;

public class ChoiseActivity extends Activity implements View.OnClickListener{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UDPThreadHelper.newInstance().disconnectSocket();
        setContentView(R.layout.file_manager_choise_activity);

        findViewById(R.id.fileManager_sendFile_button_send).setOnClickListener(this);
        findViewById(R.id.fileManager_sendFile_button_receive).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fileManager_sendFile_button_send:
                finish();
                // tabHost is static, so TabsActivity must already have set it before this button
                // is tapped.
                TabsActivity.tabHost.setCurrentTab(1);
                break;

            case R.id.fileManager_sendFile_button_receive:
                Intent i = new Intent(ChoiseActivity.this,CaptureActivity.class);
                startActivity(i);
                finish();
                break;
        }
    }
}
