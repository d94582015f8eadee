/*
 * Shows storage usage: free and total space for up to two storage paths, the size of each file
 * category and the rest as "other". onCreate shows a progress dialog and loads the category table
 * from the database on a background thread into informationList. The thread then posts to handler,
 * which on the main thread dismisses the dialog and fills the views and the proportion bar.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.widget.TextView;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.methods.SDProportionBar;
import com.pelravik.androidmaster.utils.SdCardUtils;
import com.pelravik.androidmaster.utils.Util;

import java.util.List;

/**
 * @Description: 文件管理SD卡信息页面
 */
public class PhoneInformationActivity extends Activity{
    private SDProportionBar bar;
    private TextView memoryTextView;
    private TextView sdInformationTextView; 
    
    /**
     * Six rows read in the order audio, video, document, zip, apk, image; column 1 holds the size
     * used in bytes. It is replaced wholesale by the database result, and being static it keeps
     * the last load.
     */
    public static long[][] informationList = new long[6][2];
    ProgressDialog progress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager_phone_information_activity);
        sdInformationTextView = (TextView) findViewById(R.id.FileManger_Category_SDInfomation_Text);
        memoryTextView = (TextView) findViewById(R.id.FileManger_Category_Memory_Text);
        
        bar = (SDProportionBar) findViewById(R.id.FileManger_Category_SDInfomation_Bar);
        progress = new ProgressDialog(this);
        progress.setCanceledOnTouchOutside(false);
        progress.setIndeterminate(false);
        progress.show();
        
        // The database query runs off the main thread; the views are filled only after the message
        // reaches handler.
        new Thread(){
            @Override
            public void run() {
                informationList = DatabaseAdapter.getInstance(PhoneInformationActivity.this).getFileManagerCategoryInfor();
                handler.sendEmptyMessage(0);
            };
        }.start();
    }
    
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(progress != null && progress.isShowing()){
                progress.dismiss();
            }
            setCategoryInformation();
        }
    };

	private void setCategoryInformation() {
		// 当有双卡时，需要显示两个卡的内存大小
		List<String> sdcardPaths = SdCardUtils.getAllExterSdcardPath();
		TextView[] textView = { memoryTextView, sdInformationTextView };
		int[] Str_R = { R.string.FileManger_Category_Memory_Str, R.string.FileManger_Category_SDInfomation_Str };
		int i;
		// Stops at the shorter of the path list and the two views: with one path only the memory
		// line is set, and a third path is ignored.
		for (i = 0; i < sdcardPaths.size() && i < textView.length; i++) {
			textView[i].setText(getString(Str_R[i]) + Formatter.formatFileSize(this,
					Util.getAvailableMemorySize(sdcardPaths.get(i))) + "/"
					+ Formatter.formatFileSize(this, Util.getTotalMemorySize(sdcardPaths.get(i))));
		}

		// These external-storage figures, not the per-path ones above, are the base for the
		// "other" size and the bar total.
		long nSDFreeSize = Util.getAvailableExternalMemorySize();
		long nSDTotalSize = Util.getTotalExternalMemorySize();

		((TextView) findViewById(R.id.FileManger_Category_SDInfomation_Music))
				.setText(getString(R.string.FileManager_Type_Audio) + ":" + FileOperator.getFileSize(informationList[0][1]));
		((TextView) findViewById(R.id.FileManger_Category_SDInfomation_Video))
				.setText(getString(R.string.FileManager_Type_Video) + ":" + FileOperator.getFileSize(informationList[1][1]));
		((TextView) findViewById(R.id.FileManger_Category_SDInfomation_Document))
				.setText(getString(R.string.FileManager_Type_Document) + ":" + FileOperator.getFileSize(informationList[2][1]));
		((TextView) findViewById(R.id.FileManger_Category_SDInfomation_Zip))
				.setText(getString(R.string.FileManager_Type_Zip) + ":" + FileOperator.getFileSize(informationList[3][1]));
		((TextView) findViewById(R.id.FileManger_Category_SDInfomation_Apk))
				.setText(getString(R.string.FileManager_Type_Apk) + ":" + FileOperator.getFileSize(informationList[4][1]));
		((TextView) findViewById(R.id.FileManger_Category_SDInfomation_Picture))
				.setText(getString(R.string.FileManager_Type_Image) + ":" + FileOperator.getFileSize(informationList[5][1]));
		// Example: 32 GB total, 10 GB free and 15 GB across the categories leave 7 GB as "other";
		// the label shows the absolute value, so a negative result still prints as positive.
		long totalSize = 0;
		// Slots 0 to 5 hold the categories, 6 "other" and 7 the total; informationList must have
		// at most six rows or the loop overruns the first six slots.
		Long[] cateSize = new Long[6 + 2];
		for (i = 0; i < informationList.length; i++) {
			cateSize[i] = informationList[i][1];
			totalSize+=cateSize[i];
		}
		((TextView) findViewById(R.id.FileManger_Category_SDInfomation_Other)).setText(getString(R.string.FileManager_Type_Other)
				+ FileOperator.getFileSize(Math.abs(nSDTotalSize - nSDFreeSize - totalSize)));
		// The bar gets the signed value, unlike the label above.
		cateSize[6] =(nSDTotalSize - nSDFreeSize - totalSize);
		cateSize[7] = nSDTotalSize;
		bar.setBar(cateSize);

	}
}
