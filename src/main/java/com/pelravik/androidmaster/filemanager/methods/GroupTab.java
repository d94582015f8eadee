/*
 * Hosts child activities as an ActivityGroup and exposes the live instance through the static
 * group field, so other code can reach the current child. refresh and onKeyDown both act on
 * whatever activity the LocalActivityManager reports as current, so a child must already have been
 * started in this group.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelravik.androidmaster.filemanager.ui.ChildActivity;

/**
 * Description:页面容器类
 * @ClassName: GroupTab
 */
public class GroupTab extends ActivityGroup {
	/**
	 * Set in onCreate and never cleared here, so it points at the last created group. It is null
	 * until then.
	 */
	public static GroupTab group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = this;
	}

	public static void refresh(){
		if (group != null){
			// The current child must be non-null and a ChildActivity, otherwise this cast or the
			// call throws.
			ChildActivity ca = (ChildActivity)group.getLocalActivityManager().getCurrentActivity();
			ca.refresh();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode==KeyEvent.KEYCODE_BACK){
			// Back is forwarded to the child and always reported as consumed, so the group's own
			// default back handling never runs.
			group.getLocalActivityManager().getCurrentActivity().onKeyDown(keyCode, event);
			consumed = true;
		}else{
			if (keyCode==KeyEvent.KEYCODE_MENU){
				// Menu opens the child's options menu, and the key then still goes through the
				// default handling below.
				group.getLocalActivityManager().getCurrentActivity().openOptionsMenu();
			}
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

}
