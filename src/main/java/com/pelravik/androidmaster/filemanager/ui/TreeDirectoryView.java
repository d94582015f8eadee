/*
 * Builds a tree-shaped navigation list (categories, favorites, the root directory, one or two SD
 * cards, net drives, phone information and user information) inside a FrameLayout, backed by a
 * TreeAdapter. Each constructor posts HANDLER_INIT_DATA, so initSdListView, and through it
 * setPreson, runs later on the handler's thread and builds the ListView, the nodes and the
 * adapter. Clicks are dispatched by the node's mode: folder nodes list their subdirectories on a
 * worker thread and hand the new children back through the handler. Category, favorite and net
 * drive clicks rebuild or toggle children and send an intent extra to TabsEventManager. Favorite
 * changes from DatabaseEventManager rebuild the favorite node's children.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DatabaseEventManager;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.MyFile;
import com.pelravik.androidmaster.filemanager.methods.Node;
import com.pelravik.androidmaster.filemanager.methods.TabsEventManager;
import com.pelravik.androidmaster.filemanager.methods.TreeAdapter;
import com.pelravik.androidmaster.filemanager.netdrive.NetDriveUser;
import com.pelravik.androidmaster.recommend.UserInfoActivity;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 文件管理界面的treeview.
 */
public class TreeDirectoryView extends FrameLayout implements AdapterView.OnItemClickListener,
		DatabaseEventManager.OnFavoriteChangedListener {

	/**
	 * Kept for string lookups, the inflater service, creating the ListView and starting
	 * activities.
	 */
	private Context mContext;
	// 用于初始化根节点使用，得到根目录下的内容
	private static final int HANDLER_INIT_DATA = 0;
	// 用于展开使用，动画效果
	private static final int HANDLER_EXPAND_COLLAPSE_TREE = 1;
	// 更新list
	private static final int HANDLER_REFRESH_LIST = 2;

	/*
	 * 
	 * mode 模式 1 sdcard 2 分类 3 favorite 4 netdrive 5 information 6 userinfo
	 */
	private static final int MODE_SDCARD = 1;
	/**
	 * The six mode values are matched against Node.getMode in onItemClick; a node with any other
	 * mode falls to the default branch, which only expands or collapses it.
	 */
	private static final int MODE_CATEGORY = 2;
	private static final int MODE_FAVORITE = 3;
	private static final int MODE_NETDRIVE = 4;
	private static final int MODE_PHONE_INFORMATION = 5;
	private static final int MODE_USERINFO = 6;

	private LayoutInflater inflater;
	private TreeAdapter adapter;

	/**
	 * Created in initSdListView and used both to list a folder's children and to decide whether a
	 * child folder is a leaf.
	 */
	private DirectoryFilter filter;

	/**
	 * Static, so getListView returns the list from the most recently initialized instance, and
	 * null until an INIT message has been handled.
	 */
	private static ListView sdListView;

	/**
	 * Setup is deferred through the handler, so the list is built after the constructor returns,
	 * on the handler's looper.
	 */
	public TreeDirectoryView(Context context) {
		super(context);
		mContext = context;
		handler.sendEmptyMessage(HANDLER_INIT_DATA);
	}

	public TreeDirectoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		handler.sendEmptyMessage(HANDLER_INIT_DATA);
	}

	public TreeDirectoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		handler.sendEmptyMessage(HANDLER_INIT_DATA);
	}

	/**
	 * Built without an explicit Looper, so it binds to the thread that constructs the view. Tree
	 * changes and adapter refreshes are funneled through here so they run in the order they were
	 * sent.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_INIT_DATA:

				initSdListView();

				break;

			case HANDLER_EXPAND_COLLAPSE_TREE:
				// ExpandOrCollapse decides the direction from the node's own state;
				// notifyDataSetChanged then redraws the list.
				adapter.ExpandOrCollapse((Node) msg.obj);
				adapter.notifyDataSetChanged();
				break;

			case HANDLER_REFRESH_LIST:

				adapter.refreshList();
				break;

			}
		}
	};

	/**
	 * 进入文件管理时的sd卡view,包括分类等
	 * */
	public void initSdListView() {
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		sdListView = new ListView(mContext);
		/** 为listview添加属性 */
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Fills the parent's width and wraps its content vertically.
		sdListView.setLayoutParams(params);
		sdListView.setCacheColorHint(0);// 设置拖动背景色为透明
		sdListView.setScrollbarFadingEnabled(true);
		sdListView.setDividerHeight(2);
		// 设置item点击事件

		sdListView.setOnItemClickListener(this);

		filter = new DirectoryFilter();
		// Creates the adapter; the handler's expand and refresh cases and onFavoriteChanged all
		// dereference it.
		setPreson(sdListView);

		addView(sdListView);

		// Registered after setPreson, because onFavoriteChanged reads adapter.getShowList.
		DatabaseEventManager.getInstance().setFavoriteChangedListener(this);
	}

	public static ListView getListView() {
		return sdListView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// 根据tag把node取出来
		Node n = (Node) view.getTag(R.string.tree_node);
		// The node stored under the tree_node tag decides the action.
		switch (n.getMode()) {
		case MODE_SDCARD: {
			try {
				// Any exception thrown here ends the click with no further effect.
				handlerSDCardNode(view);
			} catch (Exception e) {
			}
		}
			break;

		case MODE_CATEGORY: {
			// The value holds the category number as text, e.g. "2" for the image nodes and "7"
			// for photos; the root category's "-1" parses to -1 and is passed on unchanged.
			int cate = Integer.valueOf(n.getValue());
			// Image and other-image nodes share value "2", so the text decides the mode. Image
			// sets folder mode true; other-image ("2") and photo ("7") set it false.
			if (cate == 2 || cate == 7) {
				// 打开图片文件夹模式
				if (n.getText().equals(mContext.getString(R.string.FileManager_Type_Image))) {
					CategoryImageActivity.s_image_folder_mode = true;
				} else {
					CategoryImageActivity.s_image_folder_mode = false;
				}

			}
			Intent intent = new Intent();
			intent.putExtra("extra.file.manager.open.cate", cate);
			// The tab listener opens the category before the node is toggled.
			TabsEventManager.getInstance().performListener(intent);

			// 调用发送消息，打开列表
			Message msg = new Message();
			msg.what = HANDLER_EXPAND_COLLAPSE_TREE;
			msg.obj = n;
			handler.sendMessage(msg);

		}
			break;

		case MODE_FAVORITE: {
			// true means the favorite content is also opened in the tab.
			handlerFavoriteNode(n, true);
		}
			break;

		case MODE_NETDRIVE: {
			handlerNetDriveNode(n);
		}
			break;

		case MODE_PHONE_INFORMATION: {
			// Opens an activity without changing the tree.
			Intent intent = new Intent(mContext, PhoneInformationActivity.class);
			mContext.startActivity(intent);
		}
			break;

		case MODE_USERINFO: {
			Intent intent = new Intent(mContext, UserInfoActivity.class);
			mContext.startActivity(intent);
		}
			break;

		default: {
			// 调用发送消息，打开列表
			Message msg = new Message();
			msg.what = HANDLER_EXPAND_COLLAPSE_TREE;
			msg.obj = n;
			handler.sendMessage(msg);
		}
			break;
		}

	}

	private void handlerSDCardNode(View view) throws Exception {

		// For these nodes the value is an absolute path.
		final Node currentNode = (Node) view.getTag(R.string.tree_node);
		// The loading indicator is shown only when a listing is about to run, that is, the node is
		// collapsed and not marked as a leaf.
		if (!(currentNode.isEunuch() || currentNode.isExpanded())) {
			// 进度条
			TreeAdapter.ViewHolder vh = (TreeAdapter.ViewHolder) view.getTag();
			adapter.setLoadingAnim(vh.indicator);
		}

		String path = currentNode.getValue();

		Intent intent = new Intent();
		intent.putExtra("extra.file.manager.open.path", path);

		// The tab is told to open the path whether the node is expanding or collapsing.
		TabsEventManager.getInstance().performListener(intent);

		// A collapsed node is listed and then expanded; an expanded node only gets a toggle
		// message in the else branch, which collapses it.
		if (!currentNode.isExpanded()) {// 如果展开了，则不查找，
			// 获取文件列表
			final MyFile file = new MyFile(path);

			// A plain substring test on the whole path: "/mnt/sdcard/DCIM" sets the global flag to
			// true, while "/" sets it to false.
			if (path.contains("sdcard")) {
				Constants.IS_EXIT_ON_SDCARD_DIRECTORY = true;
			} else {
				Constants.IS_EXIT_ON_SDCARD_DIRECTORY = false;
			}

			new Thread() {

				public void run() {

					// Listing runs on a worker thread. The node and the adapter are only touched
					// through the handler, which runs on the thread that created it.
					MyFile[] files = file.listFiles(filter);

					// A null or empty listing leaves the old children in place, but the expand or
					// collapse message below is still sent.
					if (files != null && files.length != 0) {

						sortFile(files);

						// The new children are built here and replace the old ones on the handler's
						// thread, so the tree is only changed where it is read.
						final List<Node> children = new ArrayList<Node>();
						int len = files.length;
						// sortFile orders names descending and this loop walks backwards, so the
						// children come out ascending. For example "a", "B", "c" sort to c, B, a
						// and are added as a, B, c.
						for (int i = len - 1; i >= 0; i--) {
							MyFile f = files[i];
							// The absolute path becomes the value, which handlerSDCardNode reads
							// on the next click.
							Node n = new Node(f.getName(), f.getAbsolutePath());
							n.setParent(currentNode);
							n.setIcon(R.drawable.file_manager_icon_folder);
							try {

								// An empty filtered listing marks the child as a leaf. A null
								// listing throws NullPointerException, which is caught, so that
								// child stays expandable.
								if (f.listFiles(filter).length == 0) {
									n.setEunuch(true);
								}
							} catch (NullPointerException e) {

							}
							n.setExpanded(false);
							// A click on a child folder is handled by handlerSDCardNode again.
							n.setMode(MODE_SDCARD);
							children.add(n);
						}
						// The swap is posted rather than done here, so the tree is only changed on
						// the handler's thread, where the adapter reads it.
						handler.post(new Runnable() {
							public void run() {
								// 调用之前先把所有的清除掉
								currentNode.removeAllChildren();
								currentNode.getChildren().addAll(children);
							}
						});

						// All go to the same handler, so the children are replaced, then refreshList
						// runs before ExpandOrCollapse.
						handler.sendEmptyMessage(HANDLER_REFRESH_LIST);

					}

					// 调用发送消息，打开列表
					Message msg = new Message();
					msg.what = HANDLER_EXPAND_COLLAPSE_TREE;
					msg.obj = currentNode;
					// This is sent after the refresh message, so the toggle sees the new children.
					handler.sendMessage(msg);
				}
			}.start();

		} else {

			// 调用发送消息，打开列表
			Message msg = new Message();
			msg.what = HANDLER_EXPAND_COLLAPSE_TREE;
			msg.obj = currentNode;
			handler.sendMessage(msg);

		}

	}

	private void handlerNetDriveNode(Node currentNode) {
		// 如果是根目录文件夹，则覆盖以前的

		// node的value为position
		if (currentNode.isRoot()) {
			// On every click of the root, its children are rebuilt from the database.
			currentNode.removeAllChildren();

			// The database is reached through NetDriveGroupActivity.group as its context.
			DatabaseAdapter da = DatabaseAdapter.getInstance(NetDriveGroupActivity.group);

			// 从数据获取uerInfo
			List<NetDriveUser> netDriveList = da.getNetDriveUserInformation();

			int len = netDriveList.size();
			if (len > 0) {
				for (int i = 0; i < len; i++) {

					// The value is the user's index as text; it is parsed back into the position
					// sent to the tab below.
					Node n = new Node(netDriveList.get(i).name, i + "");
					// Marked as a leaf, so net drive contents never appear in the tree.
					n.setEunuch(true);
					n.setParent(currentNode);
					n.setMode(MODE_NETDRIVE);

					// Types 0, 1 and 2 each get an icon; any other type leaves the icon unset
					// here.
					switch (netDriveList.get(i).type) {
					case 0:
						n.setIcon(R.drawable.kanbox_icon);
						break;

					case 1:
						n.setIcon(R.drawable.kuaipan_icon);
						break;

					case 2:
						n.setIcon(R.drawable.baidu_icon);
						break;
					}
					currentNode.add(n);
				}

				// A refresh is sent only when at least one user exists.
				handler.sendEmptyMessage(HANDLER_REFRESH_LIST);
			} else {
				// With no users a notice is shown, but the root is still toggled below.
				Toast.makeText(mContext, R.string.FileManager_NetDrive_Notice, Toast.LENGTH_SHORT)
						.show();
			}

			Message msg = new Message();
			msg.what = HANDLER_EXPAND_COLLAPSE_TREE;
			msg.obj = currentNode;
			handler.sendMessage(msg);
		}

		// 打开列表

		int position = Integer.parseInt(currentNode.getValue());
		Intent intent = new Intent();
		intent.putExtra("extra.file.manager.open.netdrive", position);
		TabsEventManager.getInstance().performListener(intent);

	}

	/**
	 * isShowContent is false when called from onFavoriteChanged, so the children are rebuilt
	 * without opening the favorites tab.
	 */
	private void handlerFavoriteNode(Node currentNode, boolean isShowContent) {
		// 如果是根目录文件夹，则复盖以前的

		// node的value为6
		if (currentNode.isRoot()) {
			// Each call on the favorite root replaces its children with the current database rows.
			currentNode.removeAllChildren();

			DatabaseAdapter da = DatabaseAdapter.getInstance(NetDriveGroupActivity.group);

			// 从数据拿出list。
			ArrayList<FileItemMethod> favoriteList = da.fetchFileMangagerFavorite();

			int len = favoriteList.size();
			if (len > 0) {
				for (int i = 0; i < len; i++) {

					File f = new File(favoriteList.get(i).path);

					// Only existing directories become nodes; plain files and missing paths fail
					// isDirectory and are skipped.
					if (f.isDirectory()) {
						Node n = new Node(f.getName(), f.getAbsolutePath());
						n.setParent(currentNode);
						n.setIcon(R.drawable.file_manager_icon_folder);
						try {

							if (f.listFiles(filter).length == 0) {
								n.setEunuch(true);
							}
						} catch (NullPointerException e) {

						}
						n.setExpanded(false);
						// Given the SD card mode, so a click on a favorite folder lists it like
						// any other folder.
						n.setMode(MODE_SDCARD);
						currentNode.add(n);
					}

				}
			}

			// A refresh is sent even when no favorites are left, so removed ones disappear from
			// the list.
			handler.sendEmptyMessage(HANDLER_REFRESH_LIST);
		}

		// 调用发送消息，打开列表
		Message msg = new Message();
		// Every call toggles the node, including the rebuild triggered by onFavoriteChanged.
		msg.what = HANDLER_EXPAND_COLLAPSE_TREE;
		msg.obj = currentNode;
		handler.sendMessage(msg);

		// 打开列表

		if (isShowContent) {
			// The favorite root's value "6" is sent as its category number.
			Intent intent = new Intent();
			intent.putExtra("extra.file.manager.open.cate",
					Integer.valueOf(currentNode.getValue()));
			TabsEventManager.getInstance().performListener(intent);
		}
	}

	private void setPreson(ListView listview) {

		// 分类树节点
		Node rootCatagory = null;
		Node imageIconNode = null;
		Node photoIconNode = null;
		Node imageFolderNode = null;
		Node audioIconNode = null;
		Node videoIconNode = null;
		Node documentIconNode = null;
		Node zipIconNode = null;
		Node apkIconNode = null;
		Node safeBoxIconNode = null;

		// favorite节点
		Node favoriteNode = null;

		// 根目录节点
		Node rootNode = null;

		// sd卡节点,包括sdcard1, sdcard2
		Node sdCardNode = null;
		Node sdCard2Node = null;

		// 网盘节点
		Node rootNetDriveNode = null;

		// phoneinformation节点
		Node phoneInfoNode = null;

		// personnal 节点
		Node information = null;

		// 分类树节点
		rootCatagory = new Node(mContext.getString(R.string.FileManager_TabActivity_Tab1), "-1");
		rootCatagory.setIcon(R.drawable.file_manager_tree_category);
		rootCatagory.setMode(MODE_CATEGORY);
		rootCatagory.setExpanded(false);

		// Not a leaf: it holds the photo ("7") and other-image ("2") children built below.
		imageIconNode = new Node(mContext.getString(R.string.FileManager_Type_Image), "2");
		imageIconNode.setIcon(R.drawable.file_manager_category_image);

		imageIconNode.setParent(rootCatagory);
		imageIconNode.setExpanded(false);
		imageIconNode.setMode(MODE_CATEGORY);

		photoIconNode = new Node(mContext.getString(R.string.FileManager_Type_Photo), "7");
		photoIconNode.setIcon(R.drawable.file_manager_photo_folder);

		photoIconNode.setParent(imageIconNode);

		photoIconNode.setEunuch(true);
		photoIconNode.setMode(MODE_CATEGORY);

		imageIconNode.add(photoIconNode);

		// Shares value "2" with its parent; onItemClick tells them apart by their text.
		imageFolderNode = new Node(mContext.getString(R.string.FileManager_Type_OtherImage), "2");
		imageFolderNode.setIcon(R.drawable.file_manager_image_folder);

		imageFolderNode.setParent(imageIconNode);

		imageFolderNode.setEunuch(true);
		imageFolderNode.setMode(MODE_CATEGORY);
		imageIconNode.add(imageFolderNode);
		rootCatagory.add(imageIconNode);

		audioIconNode = new Node(mContext.getString(R.string.FileManager_Type_Audio), "0");
		audioIconNode.setIcon(R.drawable.file_manager_category_audio);

		audioIconNode.setParent(rootCatagory);
		audioIconNode.setEunuch(true);
		audioIconNode.setMode(MODE_CATEGORY);
		rootCatagory.add(audioIconNode);

		videoIconNode = new Node(mContext.getString(R.string.FileManager_Type_Video), "1");
		videoIconNode.setIcon(R.drawable.file_manager_category_video);

		videoIconNode.setParent(rootCatagory);
		videoIconNode.setEunuch(true);
		videoIconNode.setMode(MODE_CATEGORY);
		rootCatagory.add(videoIconNode);

		documentIconNode = new Node(mContext.getString(R.string.FileManager_Type_Document), "3");
		documentIconNode.setIcon(R.drawable.file_manager_category_document);

		documentIconNode.setParent(rootCatagory);
		documentIconNode.setEunuch(true);
		documentIconNode.setMode(MODE_CATEGORY);
		rootCatagory.add(documentIconNode);

		zipIconNode = new Node(mContext.getString(R.string.FileManager_Type_Zip), "4");
		zipIconNode.setIcon(R.drawable.file_manager_category_zip);

		zipIconNode.setParent(rootCatagory);
		zipIconNode.setEunuch(true);
		zipIconNode.setMode(MODE_CATEGORY);
		rootCatagory.add(zipIconNode);

		apkIconNode = new Node(mContext.getString(R.string.FileManager_Type_Apk), "5");
		apkIconNode.setIcon(R.drawable.file_manager_category_apk);

		apkIconNode.setParent(rootCatagory);
		apkIconNode.setEunuch(true);
		apkIconNode.setMode(MODE_CATEGORY);
		rootCatagory.add(apkIconNode);

		safeBoxIconNode = new Node(mContext.getString(R.string.FileManager_SafeBox_Title), "9");
		safeBoxIconNode.setIcon(R.drawable.file_manager_category_safebox);

		safeBoxIconNode.setParent(rootCatagory);
		safeBoxIconNode.setEunuch(true);
		safeBoxIconNode.setMode(MODE_CATEGORY);
		rootCatagory.add(safeBoxIconNode);

		// 收藏夹节点
		favoriteNode = new Node(mContext.getString(R.string.FileManager_Type_Favorite), "6");
		favoriteNode.setIcon(R.drawable.file_manager_category_favorite);

		favoriteNode.setExpanded(false);
		favoriteNode.setMode(MODE_FAVORITE);

		// sd卡节点
		sdCardNode = new Node(mContext.getString(R.string.FileManager_Type_SDcard), Util.getSDPath());
		sdCardNode.setIcon(R.drawable.file_manager_tree_sdcard);

		sdCardNode.setExpanded(false);
		sdCardNode.setMode(MODE_SDCARD);

		// 根目录节点
		rootNode = new Node(mContext.getString(R.string.FileManager_Type_Root_Directory),
				Util.getRootPath());
		rootNode.setIcon(R.drawable.file_manager_tree_root);

		rootNode.setExpanded(false);
		rootNode.setMode(MODE_SDCARD);

		// 网盘节点
		rootNetDriveNode = new Node(mContext.getString(R.string.FileManager_TabActivity_Tab3), "-1");
		rootNetDriveNode.setIcon(R.drawable.file_manager_tree_net_drive);

		rootNetDriveNode.setExpanded(false);
		rootNetDriveNode.setMode(MODE_NETDRIVE);

		// phone info
		phoneInfoNode = new Node(mContext.getString(R.string.FileManager_Tree_Phone_Information), "-1");
		phoneInfoNode.setIcon(R.drawable.file_manager_tree_phone_information);

		phoneInfoNode.setExpanded(false);
		phoneInfoNode.setMode(MODE_PHONE_INFORMATION);

		information = new Node(mContext.getString(R.string.FileManager_userinfo_title), "-1");
		information.setIcon(R.drawable.file_manager_tree_userinfo);

		information.setExpanded(false);
		information.setMode(MODE_USERINFO);

		// A second card is added only if it exists and lists at least one entry. A null listing
		// throws, the exception is printed, and the node stays null.
		if (Util.isSD2exists()) {// 如果不存在sdcard2, 则不加
			String s = Util.getSD2Path();

			try {
				File f = new File(s);
				if (f != null && f.list().length > 0) {
					// 如果存在文件
					sdCard2Node = new Node(mContext.getString(R.string.FileManager_Type_SDcard2), s);
					sdCard2Node.setIcon(R.drawable.file_manager_tree_sdcard2);
					sdCard2Node.setExpanded(false);
					sdCard2Node.setMode(MODE_SDCARD);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Top-level order: category, favorite, root, SD card, optional second card, net drive,
		// phone information, user information.
		List<Node> listNode = new ArrayList<Node>();
		listNode.add(rootCatagory);
		listNode.add(favoriteNode);
		listNode.add(rootNode);
		listNode.add(sdCardNode);
		if (sdCard2Node != null) {
			listNode.add(sdCard2Node);
		}
		listNode.add(rootNetDriveNode);
		listNode.add(phoneInfoNode);
		listNode.add(information);

		// 初始化adapter
		adapter = new TreeAdapter(mContext, listNode);
		// 设置展开折叠
		adapter.setExpandedCollapsedIcon(R.drawable.tree_dir_indicator_collapse,
				R.drawable.tree_dir_indicator_expand);

		// 计算缩进级别,和展开与折叠node
		adapter.filterNode();

		listview.setAdapter(adapter);
	}

	/**
	 * Sorts in place by name, descending and ignoring case; a null array is left untouched. For
	 * example "apple", "Banana", "cherry" become cherry, Banana, apple.
	 */
	public static void sortFile(File[] fs) {

		if (fs == null)
			return;
		// 按名称倒序排列（忽略大小写）
		Arrays.sort(fs, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				return String.CASE_INSENSITIVE_ORDER.compare(rhs.getName(), lhs.getName());
			}
		});

	}

	/**
	 * Only the visible list is searched, and only the first favorite node found is rebuilt. If no
	 * favorite node is shown, nothing changes.
	 */
	@Override
	public void onFavoriteChanged() {

		// 如果是收藏夹有了变化，则更新列表内容
		List<Node> list = adapter.getShowList();
		for (Node n : list) {
			if (MODE_FAVORITE == n.getMode()) {

				handlerFavoriteNode(n, false);
				break;
			}
		}

	}
}
