/*
 * Wraps one lazily opened MyDatabaseHelper in a process-wide instance built on the application
 * context. Each key-value and ctrl accessor calls init() first, which opens app.db under the path
 * for Distribute.distribute() when no helper exists. A failed open is therefore retried on every
 * call, and after clear() closes the helper, the next access reopens it. When opening fails, these
 * accessors return "" or -1, or do nothing.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

public class DbUtil
{
	private MyDatabaseHelper db;
	public boolean mInit = false;

	Context _context;

	private static DbUtil instance = null;

	/**
	 * Created on first use with the application instance; later calls share it.
	 */
	public static DbUtil getInstance()
	{
		if (instance == null)
			instance = new DbUtil(MyApplication.getInstance());
		return instance;

	}
	
	public static MyDatabaseHelper getDatabase()
	{
		getInstance().init();
		return getInstance().db;
	}

	public SQLiteDatabase getReadableDatabase()
	{
		getInstance().init();
		return getInstance().db.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDatabase()
	{
		getInstance().init();
		return getInstance().db.getWritableDatabase();
	}

	public boolean init()
	{
		if (db != null)
			return true;
		String dfile;
		try
		{
			dfile = UtilsFile.getPath(Distribute.distribute()) + "/app.db";
			db = new MyDatabaseHelper(_context, dfile, null, 2);
			// Opening at once makes a failure surface here as SQLiteCantOpenDatabaseException,
			// which leaves db null.
			db.getWritableDatabase();
			if (mInit == false)
			{
				mInit = true;
			}
		} catch (SQLiteCantOpenDatabaseException e)
		{
			db = null;
		}

		if (db == null)
			return false;
		return true;
	}

	public void clear()
	{
		if (db != null)
		{
			db.close();
			db = null;
		}
	}

	public DbUtil(Context context)
	{
		_context = context;
		init();
	}

	public String getString(String name)
	{
		if (!init())
			return "";

		return db.getValue(name, "");
	}

	public String getString(String name, String value)
	{
		// On failure the empty string is returned, not the given default.
		if (!init())
			return "";

		return db.getValue(name, value);
	}

	public void setString(String name, String value)
	{
		if (!init())
			return;
		db.setValue(name, value);
	}

	public String getRuntime(String name, String defval)
	{
		if (!init())
			return "";

		// Runtime values share the same key space, kept apart by the "runtime_" prefix.
		return db.getValue("runtime_" + name, defval);
	}

	public void setRuntime(String name, String value)
	{
		if (!init())
			return;
		db.setValue("runtime_" + name, value);
	}

	public String getPattern()
	{
		if (!init())
			return "";

		return db.getValue("sys.app.pattern");
	}

	public void setPattern(String value)
	{
		if (!init())
			return;
		db.setValue("sys.app.pattern", value);
	}
	
	public int addCtrl(String uid, String token)
	{
		if (!init())
			return -1;
		return db.addCtrl(uid, token);
	}
	
	public int delBleCtrl(String uid)
	{
		if (!init())
			return -1;
		return db.delBleCtrl(uid);
	}


	public static final String drawpwd = "drawpwd";
	public static final String touchid = "touchid";

}
