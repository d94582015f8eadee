/*
 * Dialog listing known peer users other than this device, each with a check box that sets whether
 * that user receives sends. The constructor takes one snapshot of the list from UserManager, and
 * the adapter reads it by position. Toggles are written straight to UserManager, so the confirm
 * button only closes the dialog.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.send.UDPThreadHelper;
import com.pelravik.androidmaster.filemanager.send.User;
import com.pelravik.androidmaster.filemanager.send.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SendUserListDialog extends Dialog implements View.OnClickListener {
	private List<User> userList = new ArrayList<User>();
	private ListView listView;
	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	public SendUserListDialog(Context context) {
		super(context, R.style.Dialog);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.file_manager_send_userlist_dialog, null);
		this.setContentView(layout);
		listView = (ListView)layout.findViewById(R.id.FileManager_Send_UserList_ListView);
		setUserList();
		Adapter mAdapter = new Adapter();
		listView.setAdapter(mAdapter);
		
		Button confirmBtn = (Button)layout.findViewById(R.id.FileManager_Send_UserList_Confirm);
		confirmBtn.setOnClickListener(this);
	}
	
	/**
	 * Rebuilds userList from UserManager's map, skipping the entry whose key equals this device's
	 * local IP address.
	 */
	private void setUserList() {
		userList.clear();
		Map<String, User> map = UserManager.getUserList(); 
		Iterator<Map.Entry<String, User>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, User> entry = it.next();
			String ip = entry.getKey();
			if (!ip.equals(UDPThreadHelper.getLocalIpAddress()))
			userList.add(entry.getValue());
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.FileManager_Send_UserList_Confirm:
			break;
		}
		// Any click dismisses; selections were already saved when each box was toggled.
		dismiss();
	}
	
	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the User; callers needing the user must index userList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call; convertView is not reused.
			LinearLayout itemLayout = (LinearLayout) inflater.inflate(
					R.layout.file_manager_popup_user_list_item, null);

			TextView name = (TextView) itemLayout
					.findViewById(R.id.name);
			final User user = userList.get(position);
			name.setText(user.name);
			final CheckedTextView checkBox = (CheckedTextView) itemLayout
					.findViewById(R.id.checkBox);
			// Initial state comes from the user's isSend flag in the snapshot.
			checkBox.setChecked(user.isSend);
			checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// CheckedTextView does not toggle itself on click, so the state is flipped
					// here before being stored for that user's IP.
					checkBox.toggle();
					UserManager
							.setUserSendAvailable(user.ip, checkBox.isChecked());
				}
			});
			return itemLayout;
		}
		
	}
}
