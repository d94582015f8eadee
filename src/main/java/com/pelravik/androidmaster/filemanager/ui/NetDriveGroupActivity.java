/*
 * Hosts the network-drive tab's child screens inside one ActivityGroup, kept in a static field so
 * other screens can switch, query or destroy children through static methods. onCreate must run
 * before any of these methods, since each dereferences group; it then opens NetDriveMainActivity
 * as the first child.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.pelravik.androidmaster.filemanager.methods.GroupTab;

public class NetDriveGroupActivity extends GroupTab {

	// 成员变量
	public static ActivityGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 创建Group
		group = this;
		// 跳转到第一个Activity
		startActivity(NetDriveMainActivity.class, "NetDriveMainActivity");
	}

	//启动一个子Activity(若已是当前子Activity则不做处理)
	public static void startActivity(Class<?> clazz, String id){
		// Calling equals on id tolerates a null current id, so the first start from onCreate goes
		// through; an id that is already current is not restarted.
		if(!id.equals(getCurrentActivityId())){
			Intent intent = new Intent();
			intent.setClass(group, clazz);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window window = group.getLocalActivityManager().startActivity(id, intent);
			// The child's decor view replaces the group's whole content, so one child shows at a
			// time.
			group.setContentView(window.getDecorView());	// 设置上下文窗口视图
		}
	}

	// 获取当前子Activity的id
	public static String getCurrentActivityId(){
		return group.getLocalActivityManager().getCurrentId();
	}

	// 销毁子Activity
	public static void destroyActivity(String childId){
		group.getLocalActivityManager().destroyActivity(childId, true);
	}
}
