/*
 * Stores and reads app-recommendation data in one SQLite database through a process-wide
 * singleton. The tables are a server app list (software_01), a ranking table with click counts and
 * priorities (software_02), a boutique catalogue and two download logs. getInstance must be called
 * first, since it builds the static SQLiteOpenHelper that every other method asks for a database
 * handle. Each table method runs its statements inside the static _writeLock, and the synchronized
 * ones also lock the instance; nested calls re-enter the same locks on the same thread. Most
 * methods close their handle in a finally block and catch failures, so callers see defaults such
 * as null, false, -1, 0, an empty list or an empty map rather than exceptions.
 */
package com.pelravik.androidmaster.recommend;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseAdapter {

	/**
	 * Name of the single database file the helper opens; every table below lives in it.
	 */
	private static final String mDBName = "rfsoft_software.db";
	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes the helper run onUpgrade on an
	 * existing file, which rebuilds the boutique and both download tables and keeps the two
	 * software tables.
	 */
	private static final int mDBVer = 11;
	/**
	 * Created once by getInstance and shared by every method; the helper, not the adapter, owns
	 * the open database connection.
	 */
	private static DatabaseHelper mDBHelper = null;
	/**
	 * Only the first non-null context passed to getInstance is stored, so whatever context arrives
	 * first stays referenced for the life of the process.
	 */
	private static Context mContext = null;
	/**
	 * Created eagerly when the class loads, so getInstance never constructs and always returns
	 * this one object.
	 */
	private static DatabaseAdapter databaseAdapter = new DatabaseAdapter();
	/**
	 * Zero-length array used only as a monitor; because it is static, work on the tables is
	 * serialized across all callers of the singleton.
	 */
	private static final byte[] _writeLock = new byte[0];

	private DatabaseAdapter() {
	}

	/**
	 * Later calls ignore their argument once a context is stored, and the helper is built from
	 * that stored context only the first time.
	 */
	public static DatabaseAdapter getInstance(Context context) {
		if (null == mContext) {
			mContext = context;
		}
		if (null == mDBHelper) {
			mDBHelper = new DatabaseHelper(mContext);
		}
		return databaseAdapter;
	}

	/**
	 * Column order in the create statements matters because the readers below fetch columns by
	 * index, not by name.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, mDBName, null, mDBVer);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All five tables use if not exists, so running this on a database that already has
			// some of them only adds the missing ones.
			create_soft(db);
			create_sortSoftWare(db);
			create_boutiqueSoft(db);
			create_downlog(db);
			create_downlog2(db);
		}

		/**
		 * Column order fixes the indexes selectSoft reads: appName 1, appIcon 2, appPackage 3, url
		 * 4, ver 5, apkPath 6, isNew 7.
		 */
		private void create_soft(SQLiteDatabase db) {
			// name:应用名,icon:图标,pkgName:包名,url:下载地址,ver:版本号
			String newTableSQL = "create table if not exists software_01("
					+ "id integer primary key autoincrement,"
					+ "appName text," + "appIcon BLOB," + "appPackage text,"
					+ "url text," + "ver text," + "apkPath text,"
					+ "isNew integer)";
			db.execSQL(newTableSQL);
		}

		/**
		 * pkgName, click, pri, appName and appIcon are read back in that order by
		 * excuteQueryLocal; click starts at 0 on insert and grows only through
		 * addClickedLocalSortSoftWare.
		 */
		private void create_sortSoftWare(SQLiteDatabase db) {// 用作第三方数据存储
			String newTableSQL = "create table if not exists software_02("
					+ "id integer primary key autoincrement," + "pkgName text,"
					+ "click integer," + "pri integer," + "appName text,"
					+ "appIcon BLOB)";
			db.execSQL(newTableSQL);
		}

		/**
		 * The seventeen columns map to indexes 0 to 16 read by queryBoutiqueList; downed and
		 * savepath are written only by saveAPKtoButique, never by addBoutique.
		 */
		private void create_boutiqueSoft(SQLiteDatabase db) {
			String newTableSQL = "create table if not exists software_boutique("
					+ "id integer primary key autoincrement,"
					+ "appName text,"
					+ "appIcon BLOB,"
					+ "appPackage text,"
					+ "url text,"
					+ "ver text,"
					+ "appinfo text,"
					+ "author text,"
					+ "size text,"
					+ "b_seq integer,"
					+ "star text,"
					+ "type text,"
					+ "downed integer,"
					+ "savepath text,"
					+ "remark text,"
					+ "point text," + "times integer)";
			db.execSQL(newTableSQL);
		}

		/**
		 * One row per started download: downlength and val are rewritten by updateDownLog,
		 * filesize by updateDownLogFileSize, and queryAllDownLog keeps only rows whose val is
		 * below 100.
		 */
		private void create_downlog(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS software_filedownlog ("
					+ "id integer primary key autoincrement, "
					+ "downpath text, " + "package text, "
					+ "downlength INTEGER," + "downurl text,"
					+ "val integer,filesize integer)");
		}

		/**
		 * Same layout as the first download log, but addDownLog2 stores at most one row per
		 * package and queryAllDownLog2 reads back only the package.
		 */
		private void create_downlog2(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS software_filedownlog_02 ("
					+ "id integer primary key autoincrement, "
					+ "downpath text, " + "package text, "
					+ "downlength INTEGER," + "downurl text,"
					+ "val integer,filesize integer)");
		}

		/**
		 * Drops only the three tables that onUpgrade rebuilds; software_01 and software_02 are not
		 * touched, so their rows survive a version change.
		 */
		private void dropTable(SQLiteDatabase db) {
			db.execSQL("drop table " + "software_boutique");
			db.execSQL("drop table " + "software_filedownlog");
		     db.execSQL("drop table " + "software_filedownlog_02");
		}

		/**
		 * Runs for any upgrade whatever oldVersion was, so boutique entries and download progress
		 * are discarded each time the version is raised.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 更新精品应用，文件下载表
			dropTable(db);
			// The recreate calls must follow dropTable, because the helper does not run onCreate
			// again for an existing file and the boutique and download methods would otherwise hit
			// missing tables.
			create_boutiqueSoft(db);
			create_downlog(db);
			create_downlog2(db);
		}
	}

	/**
	 * 添加一条完整软件信息
	 * 
	 * @param soft
	 */
	public synchronized void addSoft(SoftInfo soft) {
		// The lookup by appPackage decides between insert and update, so rows added through this
		// method stay one per package.
		String sql = "insert into software_01(appName,appIcon,appPackage,url,ver,isNew) values(?,?,?,?,?,?) ";
		SQLiteDatabase db = null;
		SQLiteDatabase db2 = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				// The existence check runs through a second handle from the same helper; both
				// handles are closed in the finally block.
				db2 = mDBHelper.getReadableDatabase();
				String sql2 = "select * from software_01 where appPackage=? ";
				cursor = db2.rawQuery(sql2,
						new String[] { soft.getPackageName() });
				// An existing row is never duplicated. Instead, the icon is filled only while it
				// is still null, and ver, url, appName and appIcon are overwritten only when the
				// server version parses as higher. The calls below take _writeLock again, which
				// Java allows on the same thread, and close the shared database, so db is fetched
				// again after each of them.
				if (cursor.moveToNext()) {
					// 存在制定数据，不保存
					if (isLodingImage(soft.getPackageName())) {// 更新图标
						db = mDBHelper.getWritableDatabase();
						String sql3 = "update software_01 set appIcon=? where appPackage=? ";
						db.execSQL(sql3, new Object[] { soft.getIcon(),
								soft.getPackageName() });
					}
					if (isNewSoft(soft.getPackageName(), soft.getVer()) == 1) {
						db = mDBHelper.getWritableDatabase();
						// 更新新版本
						String sql3 = ("update software_01 set ver=?,url=?,appName=?,appIcon=?  where appPackage=? ");
						db.execSQL(sql3, new Object[] { soft.getVer(),
								soft.getUrl(), soft.getTitle(), soft.getIcon(), soft.getPackageName() });
					}
				} else {
					// New rows get no apkPath, which saveDownAPKPath fills later; isNew comes
					// straight from the caller.
					db.execSQL(sql, new Object[] { soft.getTitle(),
							soft.getIcon(), soft.getPackageName(),
							soft.getUrl(), soft.getVer(), soft.getNewApp() });
				}
			} catch (Exception e) {
				// Any failure, including a null helper when getInstance was never called, is
				// printed and the method returns without writing.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				if (db2 != null) {
					db2.close();
				}
			}
		}
	}

	/**
	 * 查询所有软件
	 * 
	 * @return
	 */
	public synchronized List<SoftInfo> selectSoft() {
		// Stays null only if an exception occurs before the list is created; otherwise the caller
		// gets a list, empty when software_01 has no rows.
		List<SoftInfo> list = null;
		String sql = "select * from software_01";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getReadableDatabase();
				cursor = db.rawQuery(sql, null);
				list = new ArrayList<SoftInfo>();
				while (cursor.moveToNext()) {
					SoftInfo s = new SoftInfo();
					// Indexes follow the create_soft column order; index 0, the id, is skipped.
					s.setTitle(cursor.getString(1));
					s.setIcon(cursor.getBlob(2));
					s.setPackageName(cursor.getString(3));
					s.setUrl(cursor.getString(4));
					s.setVer(cursor.getString(5));
					s.setApkSavePath(cursor.getString(6));
					s.setNewApp(cursor.getInt(7));
					list.add(s);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return list;
	}

	/**
	 * 根据包名删除
	 * 
	 * @param pkgname
	 * @return
	 */
	public boolean delSoft(String pkgname) {
		String sql = "delete from software_01 where appPackage=?";
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				// Falls back to opening the file by name when the helper hands back no open
				// handle.
				if (null == db || (!db.isOpen())) {
					db = SQLiteDatabase.openDatabase(mDBName, null,
							SQLiteDatabase.OPEN_READWRITE);
				}
				db.execSQL(sql, new Object[] { pkgname });
				// 将其在排序列表中状态恢复正常
				SoftInfo info = new SoftInfo();
				info.setPackageName(pkgname);
				info.setPri(1);// 正常
				// addSortSoftWare inserts only when software_02 has no row for the package, so a
				// package already ranked keeps its current pri; the call re-enters _writeLock on
				// this thread.
				addSortSoftWare(info);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return false;
	}

	public void clearSoftinfo() {
		// Removes every server entry; with autoincrement ids, new rows continue from the previous
		// highest id instead of restarting.
		String sql = "delete from software_01 ";
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] {});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * 下载软件包存储到数据库
	 * 
	 * @param path
	 * @param pkgname
	 */
	public void saveDownAPKPath(String path, String pkgname) {
		// Affects every row with this package and does nothing if there is none; selectSoft
		// returns the stored path as apkSavePath.
		String sql = "update software_01 set apkPath=? where appPackage=?";
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] { path, pkgname });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * 检查是否在软件库里，并检查是否更新
	 * 
	 * @param pkgname
	 * @return -1:不存在 1：新版本 2:版本号低 0：版本号相等
	 */
	public synchronized int isNewSoft(String pkgname, String serverVer) {
		int temp = -1;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				String sql = "select ver from software_01 where appPackage=? ";
				db = mDBHelper.getReadableDatabase();
				cursor = db.rawQuery(sql, new String[] { pkgname });
				if (cursor.moveToNext()) {
					// Version strings are compared number by number from the left, a missing part
					// counting as 0: 2.0 is newer than 1.9.9 and 1.10 newer than 1.2.3. A null or
					// non-numeric version throws, the exception is swallowed, and the result stays
					// -1, the same as when the package is absent.
					String[] localParts = cursor.getString(0).trim().split("\\.");
					String[] serverParts = serverVer.trim().split("\\.");
					int local = 0;
					int serverTemp = 0;
					// For local 1.2 and server 1.2.1, parts 1 and 2 match, then the third compares
					// a filled-in 0 with 1; the loop stops with serverTemp 1 above local 0, giving
					// 1.
					for (int i = 0; local == serverTemp
							&& i < Math.max(localParts.length, serverParts.length); i++) {
						local = i < localParts.length ? Integer.parseInt(localParts[i].trim()) : 0;
						serverTemp = i < serverParts.length ? Integer.parseInt(serverParts[i].trim()) : 0;
					}
					if (serverTemp > local) {
						temp = 1;
					} else if (serverTemp == local) {
						temp = 0;
					} else if (serverTemp < local) {
						temp = 2;
					}
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return temp;
	}

	/**
	 * 更新新版本状态
	 * 
	 * @param pkgname
	 * @param state
	 *            1：新版本
	 */
	public void updateNewVer(String pkgname, int state) {
		// The stored isNew is read back by selectSoft at index 7 and passed to setNewApp; a
		// package with no row is left unchanged.
		String sql = "update software_01 set isNew=? where appPackage=?";
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] { state, pkgname });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	public boolean isLodingImage(String pkgname) {
		// The is null condition matches only a stored row without an icon, so the result is false
		// for a missing package, a row that has an icon, or any error.
		String sql = "select appIcon from software_01 where appPackage=? and appIcon is null ";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getReadableDatabase();
				cursor = db.rawQuery(sql, new String[] { pkgname });
				if (cursor.moveToNext()) {
					// The finally block still closes the cursor and database after this return.
					return true;// 图标需要存储或更新
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return false;
	}

	/**
	 * 排序表 根据点击次数排序/单独处理 1：主推 2：屏蔽 3：其他應用 4:服務器應用
	 * 
	 * @param info
	 */
	public void addSortSoftWare(SoftInfo info) {
		// click is always inserted as 0, and an existing row for the package is left as it is: no
		// priority, title or icon update happens here.
		String sql = "insert into software_02(pkgName,click,pri,appName,appIcon) values(?,?,?,?,?)";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		SQLiteDatabase db2 = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				db2 = mDBHelper.getReadableDatabase();
				String sql3 = "select * from software_02  where pkgName=?";
				cursor = db2.rawQuery(sql3,
						new String[] { info.getPackageName() });
				if (!cursor.moveToNext()) {
					db.execSQL(sql, new Object[] { info.getPackageName(), 0,
							info.getPri(), info.getTitle(), info.getIcon() });
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				if (db2 != null) {
					db2.close();
				}
			}
		}
	}

	public void delSortSoftWare(String pkgName) {
		// Errors are swallowed without printing, so a failed delete leaves the ranking row and
		// gives the caller no signal.
		String sql = "delete from software_02 where pkgName=?";
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] { pkgName });
			} catch (Exception e) {
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	public List<String> getSortSoftWareList(int PRI) {
		List<String> nameList = new ArrayList<String>();
		// Returns package names for one priority, most-clicked first; rows with equal click counts
		// come back in no guaranteed order.
		String sql = "select pkgName from software_02  where pri=? order by click desc ";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getReadableDatabase();
				// The priority is bound as text; SQLite applies numeric affinity when comparing it
				// with the integer pri column, so the text 1 matches the stored 1.
				cursor = db.rawQuery(sql, new String[] { PRI + "" });
				while (cursor.moveToNext()) {
					nameList.add(cursor.getString(0));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return nameList;
	}

	/**
	 * 跟新本地软件
	 * 
	 * @param pkgName
	 * @param pri
	 */
	public synchronized void updteLocalSortSoftWare(String pkgName, int pri) {
		String sql = "update software_02 set pri=?  where pkgName=?";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			String sql2 = "select * from software_01 where  appPackage=? ";
			try {
				db = mDBHelper.getWritableDatabase();
				if (null == db || (!db.isOpen())) {
					db = SQLiteDatabase.openDatabase(mDBName, null,
							SQLiteDatabase.OPEN_READWRITE);
				}
				// The check reads software_01, the server list, while the update targets
				// software_02; a package missing from either table changes nothing.
				cursor = db.rawQuery(sql2, new String[] { pkgName });
				if (cursor.moveToNext()) {
					// 服务器数据里存在此条数据--本地无效
					db.execSQL(sql, new Object[] { pri, pkgName });
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}
	
	/**
	 * 服务器数据库是否有指定包数据
	 * @param pkgName
	 * @return
	 */
	public boolean queryNetDB(String pkgName){
		// Plain existence test on software_01 through the writable handle; false also covers query
		// errors.
		String sql2 = "select * from software_01 where  appPackage=? ";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				cursor = db.rawQuery(sql2, new String[] { pkgName });
				if (cursor.moveToNext()) {
					return true;// 服务器数据里存在此条数据
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return false;
	}

	/**
	 * 点击次数
	 * 
	 * @param pkgName
	 */
	public void addClickedLocalSortSoftWare(String pkgName) {
		// The subquery reads the row's current count and the outer update stores it plus one in a
		// single statement; with no row nothing changes, and a NULL click stays NULL because NULL
		// plus one is NULL in SQL.
		String sql = "update software_02 set click=((select click from software_02 where pkgName=?)+1) where pkgName=?";
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] { pkgName, pkgName });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * 优先从本地第三方软件库里查找软件信息
	 * 
	 * @param par
	 *            0：本地第三方软件 1：正常 2：主推软件
	 * @return
	 */
	public List<SoftInfo> getLocalSortSoftWareList(int par) {
		List<SoftInfo> resultList = new ArrayList<SoftInfo>();
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getReadableDatabase();
				// par 0 returns priority 1 rows followed by priority 2 rows, each group sorted by
				// clicks; par 1 returns only priority 1 rows; any other value yields an empty
				// list.
				switch (par) {
				case 0:
					// Both queries share this one handle, which is closed only after both have
					// run.
					resultList.addAll(excuteQueryLocal(db, 1));
					resultList.addAll(excuteQueryLocal(db, 2));
					break;
				case 1:
					resultList.addAll(excuteQueryLocal(db, 1));
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return resultList;
	}

	/**
	 * Uses the caller's database and leaves it open; only its own cursor is closed here, and every
	 * entry gets the same fixed stype and newApp values whatever the stored row holds.
	 */
	List<SoftInfo> excuteQueryLocal(SQLiteDatabase db, int pri) {
		String sql = "select pkgName,click,pri,appName,appIcon from software_02  where pri=? order by click desc ";
		List<SoftInfo> listl = new ArrayList<SoftInfo>();
		Cursor cursor = null;
		// Re-entering _writeLock is allowed because getLocalSortSoftWareList already holds it on
		// the same thread.
		synchronized (_writeLock) {
			try {
				cursor = db.rawQuery(sql, new String[] { pri + "" });
				while (cursor.moveToNext()) {
					SoftInfo soft = new SoftInfo();
					soft.setPackageName(cursor.getString(0));
					soft.setClick(cursor.getInt(1));
					soft.setPri(cursor.getInt(2));
					soft.setTitle(cursor.getString(3));
					soft.setIcon(cursor.getBlob(4));
					// 第三方应用状态
					soft.setStype(1);// 0.精品 1：第三方 2：第一用户
					soft.setNewApp(0);
					listl.add(soft);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return listl;
	}

	/**
	 * 保存下载状态和地址
	 * 
	 * @param pkgName
	 */
	public synchronized void saveAPKtoButique(int down, String savePath,
			String pkgName) {
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				// Fills the two boutique columns addBoutique leaves empty; queryBoutiqueList reads
				// them back at indexes 12 and 13.
				String sql = "update software_boutique set downed=?,savepath=? where appPackage=? ";
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] { down, savePath, pkgName });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * 精品应用--字段顺序不能改变
	 * 
	 * @param list
	 */
	public void addBoutique(List<SoftInfo> list) {
		SQLiteDatabase w_db = null;
		synchronized (_writeLock) {
			try {
				w_db = mDBHelper.getWritableDatabase();
				// All inserts share one transaction, committed together by endTransaction after
				// setTransactionSuccessful rather than one commit per row.
				w_db.beginTransaction();
				// Placeholders map one-to-one onto the column list. getSize goes into the
				// size column, and the readers load it back with setSize from index 8.
				String sql = "insert into software_boutique(appName,appIcon,appPackage,url,ver,appinfo,author,size,b_seq,star,type,remark,point,times) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// Rows are appended without any duplicate check, so calling this twice with the
				// same list doubles the catalogue unless clearBoutiqueList runs in between.
				for (SoftInfo soft : list) {
					w_db.execSQL(sql, new Object[] { soft.getTitle(),
							soft.getIcon(), soft.getPackageName(),
							soft.getUrl(), soft.getVer(), soft.getAppInfo(),
							soft.getAuthor(), soft.getSize(),
							soft.getSeq(), soft.getStar(), soft.getMsgType(),
							soft.getRemark(), soft.getPoint(), soft.getTimes() });
				}
				w_db.setTransactionSuccessful();
				w_db.endTransaction();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (w_db != null) {
					w_db.close();
				}
			}
		}
	}

	/**
	 * (3D)查询数据库所有精品应用
	 */
	public synchronized List<SoftInfo> queryBoutiqueList() {
		List<SoftInfo> softList = new ArrayList<SoftInfo>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean bol = false;
		synchronized (_writeLock) {
			// Ordered by b_seq, the seq value stored by addBoutique; rows sharing a seq come back
			// in no guaranteed order.
			String sql = "select * from  software_boutique   order  by b_seq ";
			try {
				try {
					db = mDBHelper.getReadableDatabase();
					cursor = db.rawQuery(sql, null);
				} catch (IllegalStateException e) {
					// 数据库无法打开时返回 null
					e.printStackTrace();
					// Callers therefore have to handle null as well as an empty list; the finally
					// block still runs on this return.
					return null;
				}
				while (cursor.moveToNext()) {
					SoftInfo s = new SoftInfo();
					// Indexes follow create_boutiqueSoft; the icon goes to setAppShowIcon, not
					// setIcon as in selectSoft.
					s.setTitle(cursor.getString(1));
					s.setAppShowIcon(cursor.getBlob(2)); // 获取icon 软件图标
					s.setPackageName(cursor.getString(3));
					s.setUrl(cursor.getString(4)); // 下载地址 URL
					s.setVer(cursor.getString(5));
					s.setAppInfo(cursor.getString(6));
					s.setAuthor(cursor.getString(7)); // flag 作者
					s.setSize(cursor.getString(8));
					s.setSeq(cursor.getInt(9)); // seq 推荐顺序
					s.setStar(cursor.getString(10)); // shouping 星级
					s.setMsgType(cursor.getString(11)); // 软件类型
					s.setDowned(cursor.getInt(12)); // 自定义字段
					s.setApkSavePath(cursor.getString(13)); // 自定义字段
					s.setRemark(cursor.getString(14));
					s.setPoint(cursor.getString(15));
					s.setTimes(cursor.getInt(16));
					softList.add(s);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (bol) {
					cursor.close();
				}
				if (null != cursor) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return softList;

	}

	/**
	 * (查看)查询数据库指定精品应用
	 */
	public synchronized SoftInfo queryBoutiqueOneSoftWare(String pkgName) {
		// Never returns null: when the package is absent or the query fails, the caller gets a
		// SoftInfo with nothing set.
		SoftInfo s = new SoftInfo();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String sql = "select * from  software_boutique  where appPackage=? ";
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getReadableDatabase();
				if (null == db || (!db.isOpen())) {
					db = SQLiteDatabase.openDatabase(mDBName, null,
							SQLiteDatabase.OPEN_READWRITE);
				}
				cursor = db.rawQuery(sql, new String[] { pkgName });
				// Only the first matching row is read, and point and times (indexes 15 and 16) are
				// not copied, unlike queryBoutiqueList.
				if (cursor.moveToNext()) {
					s.setTitle(cursor.getString(1));
					s.setAppShowIcon(cursor.getBlob(2)); // 获取icon 软件图标
					s.setPackageName(cursor.getString(3));
					s.setUrl(cursor.getString(4)); // 下载地址 URL
					s.setVer(cursor.getString(5));
					s.setAppInfo(cursor.getString(6));
					s.setAuthor(cursor.getString(7)); // flag 作者
					s.setSize(cursor.getString(8));
					s.setSeq(cursor.getInt(9)); // seq 推荐顺序
					s.setStar(cursor.getString(10)); // shouping 星级
					s.setMsgType(cursor.getString(11)); // 软件类型
					s.setDowned(cursor.getInt(12)); // 自定义字段
					s.setApkSavePath(cursor.getString(13)); // 自定义字段
					s.setRemark(cursor.getString(14));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (null != db) {
					db.close();
				}
			}
		}
		return s;
	}

	/**
	 * 精品应用数量
	 * 
	 * @return
	 */
	public int getBoutiqueSize() {
		// Stays 0 when the table is empty or any error occurs, since the catch block is empty.
		int size = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				String sql = "select count(id) from  software_boutique  ";
				db = mDBHelper.getReadableDatabase();
				if (null == db || (!db.isOpen())) {
					db = SQLiteDatabase.openDatabase(mDBName, null,
							SQLiteDatabase.OPEN_READWRITE);
				}
				cursor = db.rawQuery(sql, new String[] {});
				if (cursor.moveToNext()) {
					size = cursor.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return size;
	}

	public boolean clearBoutiqueList() {
		// True means the delete ran without an exception, not that rows were removed; an empty
		// table also gives true.
		String sql = "delete from software_boutique ";
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return true;
	}

	public boolean isAdding = false;

	/**
	 * 查询数据库软件下载日志
	 * 
	 * @param pkgname
	 * @return
	 */
	public synchronized Map<String, Object> queryDownLog(String pkgname) {
		// Left empty when the package has no log row or the query fails; otherwise it holds path,
		// length and filesize, the two numbers as Integer values.
		Map<String, Object> map = new HashMap<String, Object>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getReadableDatabase();
				cursor = db
						.rawQuery(
								"select  downpath,downlength,filesize from software_filedownlog where package=?",
								new String[] { pkgname });
				// Only the first matching row is used, though addDownLog can store several rows
				// for one package.
				if (cursor.moveToNext()) {
					map.put("path", cursor.getString(0));
					map.put("length", cursor.getInt(1));
					map.put("filesize", cursor.getInt(2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return map;
	}

	/**
	 * 所有任务数据
	 * 
	 * @return
	 */
	public synchronized List<Map<String, Object>> queryAllDownLog() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getReadableDatabase();
				// val is set to 0 by addDownLog and rewritten by updateDownLog, so only logs whose
				// val is still below 100 are listed.
				cursor = db
						.rawQuery(
								"select  downpath,package,downurl,downlength,filesize from software_filedownlog where val<100 ",
								new String[] {});
				while (cursor.moveToNext()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("path", cursor.getString(0));
					map.put("package", cursor.getString(1));
					map.put("downurl", cursor.getString(2));
					map.put("length", cursor.getInt(3));
					map.put("filesize", cursor.getInt(4));
					list.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return list;
	}

	/**
	 * 所有任务数据（2）
	 * 
	 * @return
	 */
	public synchronized List<SoftInfo> queryAllDownLog2() {
		List<SoftInfo> list = new ArrayList<SoftInfo>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		synchronized (_writeLock) {
			try {
				db = mDBHelper.getReadableDatabase();
				cursor = db
						.rawQuery(
								"select  downpath,package,downurl from software_filedownlog_02",
								new String[] {});
				// Only the package column, index 1, is copied into each SoftInfo.
				while (cursor.moveToNext()) {
					SoftInfo info = new SoftInfo();
					info.setPackageName(cursor.getString(1));
					list.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return list;
	}

	/**
	 * 存储下载日志
	 * 
	 * @param downPath
	 */
	public synchronized void addDownLog(String downPath, String pkgname,
			int length, String downUrl) {
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				// val starts at 0 and filesize stays empty until updateDownLogFileSize; with no
				// duplicate check, a second call for the same package adds another row.
				String sql = "insert into software_filedownlog(downpath,package,downlength,downurl,val) values(?,?,?,?,?)";
				db = mDBHelper.getWritableDatabase();
				db.execSQL(
						sql,
						new Object[] { downPath, pkgname, length, downUrl, 0 });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * 存储后台任务信息
	 * 
	 * @param downPath
	 */
	public synchronized void addDownLog2(String downPath, String pkgname,
			int length, String downUrl) {
		// Both handles come from the shared helper before _writeLock is taken; the statements
		// themselves run under it.
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		SQLiteDatabase db2 = mDBHelper.getReadableDatabase();
		synchronized (_writeLock) {
			try {
				String sql = "insert into software_filedownlog_02(downpath,package,downlength,downurl,val) values(?,?,?,?,?)";
				String sql3 = "select * from software_filedownlog_02  where package=?";
				Cursor cursor = db2.rawQuery(sql3, new String[] { pkgname });
				// Inserts only when the package has no row yet, keeping software_filedownlog_02 at
				// one row per package when written through here.
				if (!cursor.moveToNext()) {
					db.execSQL(
							sql,
							new Object[] { downPath, pkgname, length, downUrl,
									0 });
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
				if (db2 != null) {
					db2.close();
				}
			}
		}
	}

	/**
	 * 删除下载信息
	 * 
	 * @param pkgname
	 */
	public synchronized void delDownLog2(String pkgname) {
		Log.e("删除某条记录", pkgname);
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				// Removes every row for the package from the second log; only SQLException is
				// caught.
				String sql = "delete from   software_filedownlog_02   where package=? ";
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] { pkgname });
			} catch (SQLException e) {
				Log.e("删除某条记录失败", pkgname, e);
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
					Log.e("删除某条记录成功", pkgname);
				}
			}
		}
	}

	/**
	 * 更新文件下载长度。
	 * 
	 * @param curSize
	 * @param val
	 * @param pkgname
	 */
	public synchronized void updateDownLog(long curSize, long val,
			String pkgname) {
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				// Every row with this package gets the new downlength and val, so repeated rows
				// from addDownLog move together; a package with no row is ignored.
				String sql = "update   software_filedownlog set downlength=?,val=?  where package=? ";
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] { curSize, val, pkgname });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * 更新下载文件总长度
	 * 
	 * @param size
	 * @param pkgname
	 */
	public synchronized void updateDownLogFileSize(int size, String pkgname) {
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				// Fills the filesize that addDownLog leaves empty; queryDownLog and
				// queryAllDownLog read it back.
				String sql = "update   software_filedownlog set filesize=?  where package=? ";
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] { size, pkgname });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * 删除下载信息
	 * 
	 * @param pkgname
	 */
	public synchronized void delDownLog(String pkgname) {
		SQLiteDatabase db = null;
		synchronized (_writeLock) {
			try {
				// Clears all progress rows for the package in the first log, after which
				// queryDownLog returns an empty map for it.
				String sql = "delete from   software_filedownlog   where package=? ";
				db = mDBHelper.getWritableDatabase();
				db.execSQL(sql, new Object[] { pkgname });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

}
