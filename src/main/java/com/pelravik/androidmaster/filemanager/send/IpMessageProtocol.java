/*
 * Builds and parses the JSON messages exchanged between peers, each holding a type code, sender
 * ip, name, version and optional file and user lists. getProtocolString writes these fields by
 * hand into a JSON string, passing names through Base64.toUnicode. setMessageProtocolByJson
 * reverses this with Base64.unicodeToString and overwrites the fields from the parsed object.
 */
package com.pelravik.androidmaster.filemanager.send;

import android.util.Log;

import com.pelravik.androidmaster.utils.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议类
 */
public class IpMessageProtocol implements Serializable {
	/**
	 * Message type codes carried in the "type" key.
	 */
	public final static int IPMSG_UPDATE_USER_LIST = 2; // 消息包发送方主动去获取用户列表
	public final static int IPMSG_CLIENT_CONFIRM_ANSWER = 1; // 回复消息包发送方的请求
	public final static int IPMSG_LEAVE = 4; // 消息包发送方离开局域网
	public final static int IPMSG_SEND_FILE = 3; // 消息包发送方请求连接，发送文件信息
	public final static int IPMSG_SEND_FILE_ANSWER = 5; // 应答发送方的文件信息
	public final static int IPMSG_SERVER_CONFIRM = 6; // 服务端确认
	public int type;
	public String ip;
	public String name;
	public String version = "1.0.0";
	/**
	 * Both lists start empty, and their getters return the live lists, so callers can change them
	 * directly.
	 */
	private List<FileDetail> fileList = new ArrayList<FileDetail>();
	private List<User> userList = new ArrayList<User>();


	public void addFileList(String fileName, long fileSize) {
		FileDetail info = new FileDetail(fileName, fileSize);
		fileList.add(info);
	}
	public void addFileList2(String fileName, long fileSize) {
		FileDetail info = new FileDetail(fileName, fileSize);
		fileList.add(info);
	}
	public void addFileList(List<FileDetail> list) {
		fileList.addAll(list);
	}

	public List<FileDetail> getFileList() {
		return fileList;
	}
	public void addUserList(User user) {
		userList.add(user);
	}

	public List<User> getUserList() {
		return userList;
	}

	/**
	 * Keys are written in a fixed order: ip and name only when non-null, then type and version
	 * always, and fileList and userList only when they are non-empty. For example, type 3 with no
	 * ip, no name and one file of size 10 gives
	 * {"type":3,"version":"1.0.0","fileList":[{"fileName":"…","fileSize":10}]}.
	 */
	public String getProtocolString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		if (ip != null) {
			sb.append("\"ip\":\"").append(ip).append("\",");
		}
		sb.append("\"type\":").append(type).append(",");
		if (name != null) {
			sb.append("\"name\":\"").append(Base64.toUnicode(name)).append("\",");
		}
		sb.append("\"version\":\"").append(version).append("\"");
		int listSize = fileList.size();
		if (listSize > 0) {
			sb.append(",");
			sb.append("\"fileList\":[");
			for (int i = 0; i < listSize; i++) {
				FileDetail info = fileList.get(i);
				sb.append("{\"fileName\":\"").append(Base64.toUnicode(info.fileName)).append("\",");
				sb.append("\"fileSize\":").append(info.fileSize).append("}");
				// Every entry except the last is followed by a comma, so the array stays valid
				// JSON.
				if (i != listSize - 1) {
					sb.append(",");
				}
			}
			sb.append("]");
		}
		int userSize = userList.size();
		if (userSize > 0) {
			sb.append(",");
			sb.append("\"userList\":[");
			for (int i = 0; i < userSize; i ++) {
				User user = userList.get(i);
				sb.append("{\"userIp\":\"").append(user.ip).append("\",");
				sb.append("\"userName\":\"").append(Base64.toUnicode(user.name)).append("\",");
				sb.append("\"userVersion\":\"").append(user.version).append("\",");
				sb.append("\"userPort\":").append(user.port).append("}");
				if (i != (userSize - 1)) {
					sb.append(",");
				}
			}
			sb.append("]");
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * When the string cannot be parsed, obj stays null and no field changes. Otherwise missing
	 * keys take the optX defaults: a missing type becomes 0, and a missing ip or version becomes
	 * an empty string.
	 */
	public void setMessageProtocolByJson(String msgString) {
		JSONArray fileListArray = null;
		JSONArray userListArray = null;
		JSONObject obj = null;
		try {
			obj = new JSONObject(msgString);
			fileListArray = obj.optJSONArray("fileList");
			userListArray = obj.optJSONArray("userList");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 无法解析的消息直接忽略
		if (obj == null) {
			return;
		}
		ip = obj.optString("ip");
		type = obj.optInt("type");
		// Confirmation messages (types 6 and 1) are not logged, and every other type logs its raw
		// string.
		if (type != IPMSG_SERVER_CONFIRM && type != IPMSG_CLIENT_CONFIRM_ANSWER) {
			Log.i("setMessageProtocolByJson", msgString);
		}
		name = Base64.unicodeToString(obj.optString("name"));
		version = obj.optString("version");
		// A fileList key in the message replaces the current list. When the key is absent, the
		// existing entries are kept.
		if (fileListArray != null) {
			fileList.clear();
			int lengh = fileListArray.length();
			for (int i = 0; i < lengh; i++) {
				JSONObject object = fileListArray.optJSONObject(i);
				String fileName = Base64.unicodeToString(object.optString("fileName"));
				long fileSize = object.optLong("fileSize");

				fileList.add(new FileDetail(fileName, fileSize));
			}
		}

		// The user list follows the same rule: it is replaced only when the message has a userList
		// key.
		if (userListArray != null) {
			userList.clear();
			int lengh = userListArray.length();
			for (int i = 0;i < lengh;i ++) {
				JSONObject object = userListArray.optJSONObject(i);
				User user = new User();
				user.ip = object.optString("userIp");
				user.name = Base64.unicodeToString(object.optString("userName"));
				user.version = object.optString("userVersion");
				user.port = object.optInt("userPort");
				userList.add(user);
			}
		}
	}

	/**
	 * Holds the name and size of one offered file. Because it is an inner class, each instance is
	 * bound to an enclosing IpMessageProtocol.
	 */
	public class FileDetail implements Serializable {
		public String fileName;
		public long fileSize;

		public FileDetail(String fileName, long fileSize) {
			this.fileName = fileName;
			this.fileSize = fileSize;
		}
	}
}
