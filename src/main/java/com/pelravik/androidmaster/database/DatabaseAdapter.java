/*
 * Stores a file manager's data in one SQLite database: favorite folders, an index of categorized
 * file paths, a six-row count and size summary per category group, net-drive user records, and an
 * app whitelist. getInstance must run first, because every method uses the shared static helper it
 * creates. Writes to each table group are serialized on their own lock object. The summary is
 * rebuilt from the path index by updateFileManagerCategoryInfor() or bumped one row at a time by
 * addFileManagerCategoryInfo. Favorite changes that touch at least one row are announced through
 * DatabaseEventManager.
 */
package com.pelravik.androidmaster.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DatabaseEventManager;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.filemanager.netdrive.NetDriveUser;
import com.pelravik.androidmaster.systemoptimization.model.SoftWareWhiteList;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One instance is created eagerly and handed out by getInstance; all database state lives in
 * static fields, so every caller shares the same helper.
 */
public class DatabaseAdapter {

	/**
	 * Stays null until the first getInstance and is reset to null by close(), so the next
	 * getInstance builds a fresh helper.
	 */
	private static DatabaseHelper mDBHelper = null;
	/**
	 * Only the first context passed to getInstance is kept; contexts from later calls are ignored.
	 */
	private static Context mContext = null;
	private static final String mDBName = "master.db";
	/**
	 * Passed to SQLiteOpenHelper; opening a database stored under a lower number runs onUpgrade
	 * with that old number.
	 */
	private static final int mDBVer = 5;

	/**
	 * Zero-length arrays serve only as monitor objects; each one guards the reads and writes of
	 * one table or table group.
	 */
	private static final byte[] favorite_write_lock = new byte[0];
	private static final byte[] category_write_lock = new byte[0];
	private static final byte[] category_info_write_lock = new byte[0];
	private static final byte[] netdrive_user_write_lock = new byte[0];

	private static DatabaseAdapter databaseAdapter = new DatabaseAdapter();

	/**
	 * The context is stored only when none is held yet, and the helper is created lazily, so
	 * repeated calls cost nothing and return the same object.
	 */
	public static DatabaseAdapter getInstance(Context context) {
		if (mContext == null) {
			mContext = context;
		}

		if (mDBHelper == null) {
			mDBHelper = new DatabaseHelper(mContext);
		}
		return databaseAdapter;
	}

	/**
	 * 关闭数据库
	 */
	public static void close() {
		if (mDBHelper != null) {
			// If close() throws, the exception is swallowed and the helper reference is kept
			// rather than cleared.
			try {
				mDBHelper.close();
				mDBHelper = null;
			} catch (Exception e) {
			}
		}
	}

	private DatabaseAdapter() {
		System.out.println("对象己产生");
	}

	/*-----------------文件管理器-------------------*/

	/**
	 * 收藏表
	 */
	public static final String FILEMANAGER_FAVORITE_NAME = "name";
	public static final String FILEMANAGER_FAVORITE_ROWID = "_id";
	public static final String FILEMANAGER_FAVORITE_PATH = "path";

	private static final String FILEMANAGER_FAVORITE_DATABASE_TABLE = "filemanagerFavorite";
	/**
	 * path is NOT NULL, so inserting a favorite with a null path makes the insert fail; insert
	 * then reports -1.
	 */
	private static final String FILEMANAGER_FAVORITE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ FILEMANAGER_FAVORITE_DATABASE_TABLE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT NOT NULL);";

	/**
	 * 分类表
	 */
	public static final String FILEMANAGER_CATEGORY_ROWID = "_id";
	public static final String FILEMANAGER_CATEGORY_PATH = "path";
	public static final String FILEMANAGER_CATEGORY_CATE = "cate";
	public static final String FILEMANAGER_CATEGORY_SDCARD_TYPE = "sdcard_type";

	private static final String FILEMANAGER_CATEGORY_DATABASE_TABLE = "filemanagerCategory";
	/**
	 * cate holds the code from FileOperator.getFileCate, and sdcard_type holds 1 for the built-in
	 * card or 2 for the second card, as set in addFileManagerCategory(File).
	 */
	private static final String FILEMANAGER_CATEGORY_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ FILEMANAGER_CATEGORY_DATABASE_TABLE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL,"
			+ FILEMANAGER_CATEGORY_CATE
			+ " INTEGER,sdcard_type INTEGER);";

	/**
	 * 文件分类情况表
	 */
	public static final String FILEMANAGER_CATEGORY_INFOR_ROWID = "_id";
	public static final String FILEMANAGER_CATEGORY_INFOR_COUNT = "count";
	public static final String FILEMANAGER_CATEGORY_INFOR_SIZE = "size";

	private static final String FILEMANAGER_CATEGORY_INFOR_DATABASE_TABLE = "filemanagerCategoryInfor";
	/**
	 * Rows carry no category key; their insertion order alone ties each row to a category group,
	 * and readers locate them by cursor position.
	 */
	private static final String FILEMANAGER_CATEGORY_INFOR_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ FILEMANAGER_CATEGORY_INFOR_DATABASE_TABLE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, count LONG,size LONG);";

	/**
	 * 添加文件管理器常用目录配置
	 * 
	 * @param fileItem
	 * @return ID or -1 if failed
	 */
	public long addFileManagerFavorite(FileItemMethod fileItem) {
		synchronized (favorite_write_lock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			ContentValues initialValues = null;
			long re = -1;
			try {
				initialValues = new ContentValues();
				initialValues.put(FILEMANAGER_FAVORITE_NAME, fileItem.name);
				initialValues.put(FILEMANAGER_FAVORITE_PATH, fileItem.path);
				// insert returns the new row id, or -1 on a constraint failure. Any other
				// exception is swallowed, leaving re at -1, so listeners are notified only for a
				// real new row.
				re = db.insert(FILEMANAGER_FAVORITE_DATABASE_TABLE, null, initialValues);
			} catch (Exception e) {
			}
			if (re > 0) {
				// 通知收藏夹发生了变化
				DatabaseEventManager.getInstance().performFavoriteChanged();
			}
			return re;
		}
	}

	/**
	 * 更新收藏夹
	 * @param oldPath
	 * @param newPath
	 * @return
	 */
	public boolean updateFileManagerFavorite(String oldPath,String newPath){
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		long re = -1;
		ContentValues args = new ContentValues();
		// The stored name is the last path segment of newPath, for example "/sdcard/DCIM/Trip"
		// gives name "Trip" and path "/sdcard/DCIM/Trip".
		File f = new File(newPath);
		args.put(FILEMANAGER_FAVORITE_NAME, f.getName());
		args.put(FILEMANAGER_FAVORITE_PATH, f.getPath());
		synchronized (favorite_write_lock) {
			try {
				// oldPath is bound as a LIKE pattern, so % and _ inside it act as wildcards, and
				// SQLite's LIKE ignores ASCII case; several rows can match and all are rewritten.
				re = db.update(FILEMANAGER_FAVORITE_DATABASE_TABLE, args, FILEMANAGER_FAVORITE_PATH + " LIKE ?", new String[]{oldPath});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The change event fires after the lock is released, and only when at least one row
		// changed.
		if(re > 0){
			// 通知收藏夹发生了变化
			DatabaseEventManager.getInstance().performFavoriteChanged();
		}
		return re > 0;
	}
	
	/**
	 * 删除收藏夹中的条目
	 * 
	 * @param path
	 * @return
	 */
	public boolean delectFileManagerFavorite(String path) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		long re;
		synchronized (favorite_write_lock) {
			try {
				// Returns the number of rows deleted; matching uses LIKE just as the update does,
				// and an exception maps to -1 and therefore false.
				re = db.delete(FILEMANAGER_FAVORITE_DATABASE_TABLE,
						FILEMANAGER_FAVORITE_PATH + " LIKE ?",
						new String[] { path });
			} catch (Exception e) {
				e.printStackTrace();
				re = -1;
			}
		}
		if (re > 0) {
			// 通知收藏夹发生了变化
			DatabaseEventManager.getInstance().performFavoriteChanged();
		}
		return re > 0 ? true : false;
	}

	/**
	 * 随便查找文件管理器收藏夹
	 * 
	 * @return FileItemMethod Object List
	 */
	public ArrayList<FileItemMethod> fetchFileMangagerFavorite() {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		synchronized (favorite_write_lock) {
			// Column 0 (_id) is selected but not copied; only name and path reach the items. No
			// rows gives an empty list, not null.
			Cursor cursor = db.query(FILEMANAGER_FAVORITE_DATABASE_TABLE,
					new String[] { FILEMANAGER_FAVORITE_ROWID,
							FILEMANAGER_FAVORITE_NAME, FILEMANAGER_FAVORITE_PATH },
					null, null, null, null, null);
			ArrayList<FileItemMethod> list = new ArrayList<FileItemMethod>();
			FileItemMethod fileItem;
			try {
				while (cursor.moveToNext()) {
					fileItem = new FileItemMethod();
					fileItem.name = cursor.getString(1);
					fileItem.path = cursor.getString(2);
					list.add(fileItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}

			return list;
		}
	}

	/**
	 * 更新数据库中文件分类信息
	 * 
	 * @return
	 */
	public boolean updateFileManagerCategoryInfor(long data[][]) {
		synchronized (category_info_write_lock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			// The old rows are deleted before the transaction starts, so the delete stands even if
			// the inserts that follow fail.
			db.execSQL("DELETE FROM " + FILEMANAGER_CATEGORY_INFOR_DATABASE_TABLE
					+ ";");
			boolean re = true;
			db.beginTransaction();
			try {
				ContentValues initialValues = null;
				// Each pair is [count, size], and row order follows array order;
				// getFileManagerCategoryInfor and addFileManagerCategoryInfo depend on that order.
				for(long[] i : data){
					initialValues = new ContentValues();
					initialValues.put(FILEMANAGER_CATEGORY_INFOR_COUNT, i[0]);
					initialValues.put(FILEMANAGER_CATEGORY_INFOR_SIZE, i[1]);
					db.insert(FILEMANAGER_CATEGORY_INFOR_DATABASE_TABLE, null, initialValues);
				}
			} catch (Exception e) {
				re = false;
			}finally{
				// The transaction is marked successful in finally, so rows inserted before an
				// exception are committed while the method still returns false.
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			return re;
		}
	}

	/**
	 * 查找文件管理器中文件分类信息
	 * 
	 * @return
	 */
	public long[][] getFileManagerCategoryInfor() {
		synchronized (category_info_write_lock) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			Cursor cursor = db.query(FILEMANAGER_CATEGORY_INFOR_DATABASE_TABLE,
					new String[] { FILEMANAGER_CATEGORY_INFOR_ROWID,
							FILEMANAGER_CATEGORY_INFOR_COUNT,
							FILEMANAGER_CATEGORY_INFOR_SIZE }, null,
					null, null, null,null);
			// Fixed at six groups. Missing rows stay zero, so an empty table yields all zeros; a
			// seventh row throws out of bounds, which is caught after the first six have been
			// filled.
			long data[][] = new long[6][2];
			int pos;
			try {
				while (cursor.moveToNext()) {
					pos = cursor.getPosition();
					data[pos][0] = cursor.getLong(1);
					data[pos][1] = cursor.getLong(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}

			return data;
		}
	}

	/**
	 * 添加文件分类信息
	 * 
	 * @return
	 */
	public boolean addFileManagerCategoryInfo(long count, long size,
			int cate) {
		synchronized (category_info_write_lock) {
			boolean re;
			// 分类编号对应统计表中的行
			int pos = -1;
			// Categories 2 and 7 share row 5, and 0, 1, 3, 4 and 5 map to rows 0, 1, 2, 3 and 4, as
			// in the full rebuild. Any other cate leaves pos at -1; the cursor then stays before the
			// first row, reading it throws, and the method returns false without writing.
			switch (cate) {
			case 0:
				pos = 0;
				break;
			case 1:
				pos = 1;
				break;
			case 2:
			case 7:
				pos = 5;
				break;
			case 3:
				pos = 2;
				break;
			case 4:
				pos = 3;
				break;
			case 5:
				pos = 4;
				break;
			}
			int id;
			// This is a read-modify-write under category_info_write_lock. For example, if row 5
			// holds count 10 and size 2048, a call with (1, 512, 7) stores count 11 and size 2560.
			long c = 0;
			long s = 0;
			Cursor cursor = null;
			try {
				SQLiteDatabase db = mDBHelper.getWritableDatabase();
				cursor = db.query(
						FILEMANAGER_CATEGORY_INFOR_DATABASE_TABLE,
						new String[] { FILEMANAGER_CATEGORY_INFOR_ROWID,
								FILEMANAGER_CATEGORY_INFOR_COUNT,
								FILEMANAGER_CATEGORY_INFOR_SIZE }, null, null,
						null, null, null);
				// If the summary table has no row at pos, for example right after an upgrade
				// created it empty, the read throws and the method returns false without writing.
				cursor.moveToPosition(pos);
				id = cursor.getInt(0);
				c = cursor.getLong(1);
				s = cursor.getLong(2);
				ContentValues initialValues = new ContentValues();
				initialValues.put(FILEMANAGER_CATEGORY_INFOR_COUNT, count + c);
				initialValues.put(FILEMANAGER_CATEGORY_INFOR_SIZE, size + s);
				// The update targets the row by its _id, taken from the positioned row, because
				// positions are not stored in the table.
				re = db.update(
						FILEMANAGER_CATEGORY_INFOR_DATABASE_TABLE,
						initialValues,
						FILEMANAGER_CATEGORY_INFOR_ROWID + " = ?",
						new String[] { String.valueOf(id) }) > 0;
			} catch (Exception e) {
				re = false;
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return re;
		}
	}
	
	/**
	 * Rebuilds the summary from the path index. The scan runs without a lock; only the final write
	 * takes category_info_write_lock through the array overload.
	 */
	public void updateFileManagerCategoryInfor(){
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Cursor cursor = db.query(FILEMANAGER_CATEGORY_DATABASE_TABLE, 
				new String[] {FILEMANAGER_CATEGORY_ROWID,FILEMANAGER_CATEGORY_PATH,FILEMANAGER_CATEGORY_CATE}
				, null, null, null, null, null);
		long data[][] = new long[6][2];
		File f;
		try {
			while(cursor.moveToNext()){
				f = new File(cursor.getString(1));
				// File.length() gives 0 for a path that no longer exists, so a stale entry still
				// adds 1 to its group's count but nothing to its size.
				long fileSize = f.length();
				// Group rows match the switch in addFileManagerCategoryInfo. For example, two rows
				// with cate 3 and sizes 100 and 300 give data[2] = {2, 400}. Codes not listed
				// here, such as 6, are not counted.
				switch (cursor.getInt(2)) {
				case 0:
					data[0][0] = data[0][0] + 1;
					data[0][1] = data[0][1] + fileSize;
					break;
				case 1:
					data[1][0] = data[1][0] + 1;
					data[1][1] = data[1][1] + fileSize;
					break;
				case 2:
				case 7:
					data[5][0] = data[5][0] + 1;
					data[5][1] = data[5][1] + fileSize;
					break;
				case 3:
					data[2][0] = data[2][0] + 1;
					data[2][1] = data[2][1] + fileSize;
					break;
				case 4:
					data[3][0] = data[3][0] + 1;
					data[3][1] = data[3][1] + fileSize;
					break;
				case 5:
					data[4][0] = data[4][0] + 1;
					data[4][1] = data[4][1] + fileSize;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cursor.close();
		}
		
		updateFileManagerCategoryInfor(data);
		
	}
	
	/**
	 * 添加文件分类信息
	 * 
	 * @param arrayList FileItemMethod集合 
	 * @param sdcardType 1 内置sd卡   2 外置sd卡
	 * @return 
	 */
	public boolean addFileManagerCategory(FileItemMethod[] arrayList,int sdcardType) {
		synchronized (category_write_lock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			ContentValues initialValues;
			boolean re = true;
			db.beginTransaction();
			try {
				// Every item gets the same sdcardType, and all inserts share one transaction. The
				// summary table is not touched here, so the counts change only when the summary is
				// rebuilt.
				for(FileItemMethod fileItem : arrayList){
					initialValues = new ContentValues();
					initialValues
							.put(FILEMANAGER_CATEGORY_PATH, fileItem.path);
					initialValues.put(FILEMANAGER_CATEGORY_CATE,
							fileItem.cate);
					initialValues.put(FILEMANAGER_CATEGORY_SDCARD_TYPE, sdcardType);
					db.insert(FILEMANAGER_CATEGORY_DATABASE_TABLE, null,
							initialValues);
				}
			} catch (Exception e) {
				// A null array or null item throws inside the try, which yields false; earlier
				// inserts are still committed because finally marks the transaction successful.
				re = false;
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			
			return re;
		}
	}

	/**
	 * 添加文件分类信息
	 * 
	 * @param file
	 * @return
	 */
	public boolean addFileManagerCategory(File file) {
		synchronized (category_write_lock) {
			// A code of -1 means the name fits no category, so nothing is written.
			int cate = FileOperator.getFileCate(file.getName());
			if(cate == -1)return false;
			
			int sdcardType = 1;
			// Util.isSd2File decides whether the path lies on the second card (type 2); all other
			// paths count as the built-in card (type 1).
			if(Util.isSd2File(file.getPath())){
				sdcardType = 2;
			}
			
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			ContentValues initialValues;
			try {
				initialValues = new ContentValues();
				initialValues.put(FILEMANAGER_CATEGORY_PATH, file.getPath());
				initialValues.put(FILEMANAGER_CATEGORY_CATE,cate);
				initialValues.put(FILEMANAGER_CATEGORY_SDCARD_TYPE, sdcardType);
				db.insert(FILEMANAGER_CATEGORY_DATABASE_TABLE, null,
						initialValues);
				// 更新数据库中关于文件分类的统计状况
				addFileManagerCategoryInfo(1, file.length(), cate);
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * 清空文件分类信息
	 * 
	 * @return
	 */
	public boolean clearFileManagerCategory() {
		synchronized (category_write_lock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			try {
				// Only the path index is emptied; the summary table keeps its counts until
				// rebuilt.
				db.execSQL("DELETE FROM " + FILEMANAGER_CATEGORY_DATABASE_TABLE
						+ ";");
			} catch (Exception e) {
				return false;
			}

			return true;
		}
	}

	/**
	 * 删除文件分类信息中的记录
	 * 
	 * @param path
	 * @return
	 */
	public boolean delectFileManagerCategory(String path) {
		synchronized (category_write_lock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();

			SQLiteStatement stmt = null;
			try {
				// 删除路径以 path 结尾的记录
				stmt = db.compileStatement("DELETE FROM "
						+ FILEMANAGER_CATEGORY_DATABASE_TABLE + " WHERE "
						+ FILEMANAGER_CATEGORY_PATH + " LIKE ?;");
				// The leading % makes this a suffix match. For example, path "/a.jpg" removes
				// "/sdcard/x/a.jpg" and any other stored path ending in that text. The method
				// returns true even when nothing matched, and the summary is not adjusted.
				stmt.bindString(1, '%' + path);
				stmt.execute();

			} catch (Exception e) {
				return false;
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
			return true;
		}
	}

	public boolean delectFileManagerCategory(List<String> paths) {
		synchronized (category_write_lock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			boolean re = true;
			db.beginTransaction();
			try {
				for(String s : paths){
					SQLiteStatement stmt = db.compileStatement("DELETE FROM "
							+ FILEMANAGER_CATEGORY_DATABASE_TABLE + " WHERE "
							+ FILEMANAGER_CATEGORY_PATH + " LIKE ?;");
					// Unlike the single-path overload, each path is bound without a wildcard, so
					// only paths LIKE-equal to it are removed. A statement is compiled for each
					// path inside one shared transaction.
					stmt.bindString(1, s);
					stmt.execute();
					stmt.close();
				}
			} catch (Exception e) {
				re = false;
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			return re;
		}
	}

	/**
	 * 删除某类存储卡上的分类信息
	 * 
	 * @param cardType
	 * @return
	 */
	public boolean deleteFileManagerCategory(int cardType) {
		synchronized (category_write_lock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			long re;
			try {
				// The card type is written straight into the WHERE clause. The result is true only
				// if at least one row was deleted, so a card with no indexed files gives false.
				re = db.delete(FILEMANAGER_CATEGORY_DATABASE_TABLE, FILEMANAGER_CATEGORY_SDCARD_TYPE + " = " + cardType, null);
			} catch (Exception e) {
				return false;
			}
			
			 return re > 0 ? true : false;
		}
	}
	
	/**
	 * 查找文件分类信息
	 * 
	 * @return
	 */
	public HashSet<String> fetchFileMangagerCategory(int cate) {
		synchronized (category_write_lock) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			Cursor cursor = db.query(FILEMANAGER_CATEGORY_DATABASE_TABLE,
					new String[] { FILEMANAGER_CATEGORY_ROWID,
							FILEMANAGER_CATEGORY_PATH }, FILEMANAGER_CATEGORY_CATE + "=" + cate, null,
					null, null, null);
			// The HashSet drops duplicate paths and does not keep row order.
			HashSet<String> list = new HashSet<String>();
			try {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}

			return list;
		}
	}
	
	/**
	 * 通过关键字查找分类后的文件
	 * 
	 * @return
	 */
	public HashSet<String> filterFileMangagerCategoryByKeyword(String keyword) {
		synchronized (category_write_lock) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			Cursor cursor = db.query(FILEMANAGER_CATEGORY_DATABASE_TABLE,
					new String[] { FILEMANAGER_CATEGORY_ROWID,
							FILEMANAGER_CATEGORY_PATH }, FILEMANAGER_CATEGORY_PATH + " LIKE ?", new String[]{"%"+keyword+"%"},
					null, null, null);
			HashSet<String> list = new HashSet<String>();
			try {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}

			return list;
		}
	}
	
	/**
	 * 查找某分类中最多4个文件的路径
	 * 
	 * @return 文件路径列表
	 */
	public List<String> getFileMangagerCategoryImage(int cate) {
		synchronized (category_write_lock) {
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			Cursor cursor = db.query(FILEMANAGER_CATEGORY_DATABASE_TABLE,
					new String[] { FILEMANAGER_CATEGORY_ROWID,
							FILEMANAGER_CATEGORY_PATH }, FILEMANAGER_CATEGORY_CATE + "=" + cate, null,
					null, null, null,"4");
			List<String> list = new ArrayList<String>();
			try {
				while (cursor.moveToNext()) {
					list.add(cursor.getString(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}

			return list;
		}
	}
	
	/**
	 * 更新分类表中文件分类信息的路径
	 * 
	 * @param oldPath
	 * @param newPath
	 * @return
	 */
	public boolean updateFileMangagerCategory(String oldPath, String newPath) {
		synchronized (category_write_lock) {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			ContentValues args = new ContentValues();
			// Only the path changes; cate and sdcard_type keep their old values. oldPath is
			// matched as a LIKE pattern.
			args.put(FILEMANAGER_CATEGORY_PATH, newPath);
			int count;
			try {
				count = db.update(FILEMANAGER_CATEGORY_DATABASE_TABLE, args,
						FILEMANAGER_CATEGORY_PATH + " LIKE ?",
						new String[] { oldPath });
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return count > 0 ? true : false;
		}
	}

	/**
	 * 网盘用户信息表
	 */
	public static final String NET_DRIVE_USER_INFORMATION_ROWID = "_id";
	public static final String NET_DRIVE_USER_INFORMATION_NAME = "name";
	public static final String NET_DRIVE_USER_INFORMAITON_ALIAS = "alias";
	public static final String NET_DRIVE_USER_INFORMATION_TYPE = "type";

	private static final String NET_DRIVE_USER_INFORMATION_DATABASE_TABLE = "netDriveUserInformation";
	private static final String NET_DRIVE_USER_INFORMATION_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ NET_DRIVE_USER_INFORMATION_DATABASE_TABLE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
			+ NET_DRIVE_USER_INFORMAITON_ALIAS + " TEXT," + NET_DRIVE_USER_INFORMATION_TYPE + " INTEGER);";

	/**
	 * 添加网盘用户配置
	 * 
	 * @param user
	 * @return ID or -1 if failed
	 */
	public long addNetDriveUserInformation(NetDriveUser user) {
		// Unlike the file-manager writers, this takes no lock. It returns the new row id, or -1
		// when the insert fails or throws.
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		ContentValues initialValues = null;
		long re = -1;
		try {
			initialValues = new ContentValues();
			initialValues.put(NET_DRIVE_USER_INFORMATION_NAME, user.name);
			initialValues.put(NET_DRIVE_USER_INFORMAITON_ALIAS, user.alias);
			initialValues.put(NET_DRIVE_USER_INFORMATION_TYPE, user.type);
			re = db.insert(NET_DRIVE_USER_INFORMATION_DATABASE_TABLE, null, initialValues);
		} catch (Exception e) {
		}
		return re;
	}

	/**
	 * 查找所有网盘用户信息
	 * 
	 * @return NetDriveUser Object List
	 */
	public List<NetDriveUser> getNetDriveUserInformation() {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cursor = db.query(NET_DRIVE_USER_INFORMATION_DATABASE_TABLE,
				new String[] { NET_DRIVE_USER_INFORMATION_ROWID, NET_DRIVE_USER_INFORMATION_NAME,
						NET_DRIVE_USER_INFORMAITON_ALIAS, NET_DRIVE_USER_INFORMATION_TYPE }, null, null, null, null, null);
		List<NetDriveUser> list = new ArrayList<NetDriveUser>();
		NetDriveUser user;
		try {
			while (cursor.moveToNext()) {
				user = new NetDriveUser();
				// The _id column is read into the cursor but not copied to the user object.
				user.name = cursor.getString(1);
				user.alias = cursor.getString(2);
				user.type = cursor.getInt(3);
				list.add(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return list;
	}

	/**
	 * 通过用户名称查找用户信息
	 * 
	 * @param uName
	 * @return
	 */
	public boolean isSaveNetDriveUserInformation(String uName) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cursor = db.query(NET_DRIVE_USER_INFORMATION_DATABASE_TABLE,
				new String[] { NET_DRIVE_USER_INFORMATION_ROWID, NET_DRIVE_USER_INFORMATION_NAME,
						NET_DRIVE_USER_INFORMAITON_ALIAS, NET_DRIVE_USER_INFORMATION_TYPE }, 
						NET_DRIVE_USER_INFORMATION_NAME + "=?", new String[] { uName }, null, null, null);
		try {
			if (cursor.moveToNext()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return false;
	}
	
	/**
	 * 删除网盘用户账号
	 * @param name
	 * @param type
	 * @return
	 */
	public boolean delectNetDriveUserInformation(String name,int type) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		try {
			SQLiteStatement stmt = db.compileStatement("DELETE FROM "
					+ NET_DRIVE_USER_INFORMATION_DATABASE_TABLE + " WHERE "
					+ NET_DRIVE_USER_INFORMATION_NAME + " LIKE ? AND " + NET_DRIVE_USER_INFORMATION_TYPE + "=?;");
			stmt.bindString(1, name);
			stmt.bindLong(2, type);
			stmt.execute();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/*-----------------系统优化-------------------*/

	// 添加加速软件白名单数据
	public synchronized boolean addSoftWareWhileLists(SoftWareWhiteList softinfo) {
		// The method is synchronized on the adapter instance, not on one of the table locks.
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		String sql = "insert into software_whitelist(id,appName,appIcon,appPackage) values(?,?,?,?)";
		try {
			db.execSQL(
					sql,
					new Object[] { null, softinfo.getAppName(),
							softinfo.getAppIcon(), softinfo.getAppPackage() });
		} catch (Exception e) {
			Log.e("error", e.toString());
			return false;
		}
		return true;
	}

	// 判断是否添加加速软件至白名单
	public boolean quryIsAddWhitelist(String packName) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		String sql = "select id from software_whitelist where  appPackage=?";
		boolean flag = false;
		try {
			// True as soon as one row with the package exists. Any exception leaves the flag
			// false.
			Cursor cursor = db.rawQuery(sql, new String[] { packName });
			if (cursor.moveToNext()) {
				flag = true;
			}
			cursor.close();
		} catch (Exception e) {
			db.close();
		}
		return flag;
	}

	// 查询白名单列表
	public List<SoftWareWhiteList> qurySoftWareWhileLists() {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		List<SoftWareWhiteList> softList = new ArrayList<SoftWareWhiteList>();
		// select * depends on the column order in the whitelist CREATE statement (id, appName,
		// appIcon, appPackage), which indexes 0 to 3 below assume. Sorting by id returns rows in
		// insertion order.
		String sql = "select * from software_whitelist order by id ";
		try {
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				SoftWareWhiteList whilelist = new SoftWareWhiteList();
				whilelist.setId(cursor.getInt(0));
				whilelist.setAppName(cursor.getString(1));
				whilelist.setAppIcon(cursor.getBlob(2));
				whilelist.setAppPackage(cursor.getString(3));
				softList.add(whilelist);
			}
			cursor.close();
		} catch (Exception e) {
		}
		return softList;
	}

	// 删除软件白名单列表
	public boolean deleteSoftWareWhileList(int id) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		String sql = "delete from software_whitelist where id=?";
		try {
			// The id is bound as text. The method returns true whenever the statement runs,
			// whether or not a row existed; the same holds for the package-name overload below.
			db.execSQL(sql, new String[] { id + "" });
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	// 按包名删除白名单条目
	public boolean deleteSoftWareWhileList(String packageName) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		String sql = "delete from software_whitelist where appPackage=?";
		try {
			db.execSQL(sql, new String[] { packageName });
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * 初始化数据库类,可创建数据库,但只可由这里的对象管理数据库
	 * 
	 * @param context
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Kept only to resolve the seed favorite's name string in onCreate.
		 */
		Context context;

		public DatabaseHelper(Context context) {
			super(context, mDBName, null, mDBVer);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when no database file exists yet. Exceptions are swallowed, so a failure
			// here leaves some tables missing with no error raised.
			try {
				createFileManagerTable(db);
				// 创建系统优化表
				create_systemOptimization_software_whitelist(db);
			} catch (Exception e) {
			}
		}

		/*
		 * 创建文件管理器的数据库表
		 */
		private void createFileManagerTable(SQLiteDatabase db) {
			db.execSQL(FILEMANAGER_FAVORITE_CREATE);
			db.execSQL(FILEMANAGER_CATEGORY_CREATE);
			db.execSQL(FILEMANAGER_CATEGORY_INFOR_CREATE);
			// 创建网盘用户表
			db.execSQL(NET_DRIVE_USER_INFORMATION_CREATE);

			// Seeds one favorite pointing at the first card's DCIM folder.
			ContentValues initialValues = new ContentValues();
			initialValues.put(FILEMANAGER_FAVORITE_NAME,
					context.getString(R.string.FileManager_Type_Photo));
			initialValues.put(FILEMANAGER_FAVORITE_PATH,
					Util.getSdcard1DCIMPath());
			db.insert(FILEMANAGER_FAVORITE_DATABASE_TABLE, null, initialValues);

			// A second favorite is added only if the second card is mounted; its name is the same
			// resource text with "2" appended.
			if (Util.isSD2Mount()) {
				initialValues = new ContentValues();
				initialValues.put(FILEMANAGER_FAVORITE_NAME,
						context.getString(R.string.FileManager_Type_Photo) + 2);
				initialValues.put(FILEMANAGER_FAVORITE_PATH,
						Util.getSdcard2DCIMPath());
				db.insert(FILEMANAGER_FAVORITE_DATABASE_TABLE, null,
						initialValues);
			}
		}
		
		// 创建系统优化白名单表
		private void create_systemOptimization_software_whitelist(
				SQLiteDatabase db) {
			// The column order here fixes the cursor indexes used by qurySoftWareWhileLists.
			String newTableSQL = "create table if not exists software_whitelist(id integer primary key autoincrement,appName text,appIcon BLOB,appPackage text)";
			db.execSQL(newTableSQL);
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Branches on the stored version; newVersion is not read. Every branch drops and
			// recreates the category table, so indexed paths are lost while the summary rows
			// remain. Favorites are never touched.
			switch (oldVersion) {
			case 1:
				try {
					db.execSQL(FILEMANAGER_CATEGORY_INFOR_CREATE);
					// 创建网盘用户表
					db.execSQL(NET_DRIVE_USER_INFORMATION_CREATE);
					db.execSQL("DROP TABLE IF EXISTS "
							+ FILEMANAGER_CATEGORY_DATABASE_TABLE);
					db.execSQL(FILEMANAGER_CATEGORY_CREATE);
					// 创建系统优化白名单表
					create_systemOptimization_software_whitelist(db);
				} catch (Exception e) {
				}
				break;
			// Case 2 has no break and falls into case 3, so the category table is dropped and
			// rebuilt twice. The whitelist create is repeated too, which IF NOT EXISTS makes
			// harmless.
			case 2:
				try {
					// 创建网盘用户表
					db.execSQL(NET_DRIVE_USER_INFORMATION_CREATE);
					db.execSQL("DROP TABLE IF EXISTS "
							+ FILEMANAGER_CATEGORY_DATABASE_TABLE);
					db.execSQL(FILEMANAGER_CATEGORY_CREATE);
					// 创建系统优化白名单表
					create_systemOptimization_software_whitelist(db);
				} catch (Exception e) {
				}
			case 3:
				try {
					db.execSQL("DROP TABLE IF EXISTS "
							+ FILEMANAGER_CATEGORY_DATABASE_TABLE);
					db.execSQL(FILEMANAGER_CATEGORY_CREATE);
					// 创建系统优化白名单表
					create_systemOptimization_software_whitelist(db);
				} catch (Exception e) {
				}
				break;
			// Upgrading from version 4 only rebuilds the category table, because every other table
			// already exists at that version.
			case 4:
				try {
					db.execSQL("DROP TABLE IF EXISTS "
							+ FILEMANAGER_CATEGORY_DATABASE_TABLE);
					db.execSQL(FILEMANAGER_CATEGORY_CREATE);
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	}
}
