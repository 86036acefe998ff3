/*
 * Opens one shared xUtils DbUtils over a database file named temp in the app's files directory,
 * seeding that file from the asset of the same name when it is absent. getDbUtils is synchronized
 * and keeps the instance, so the copy and open happen once per process. The database version is 1,
 * with an empty upgrade listener.
 */
package com.mo8.autoboot.utils;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DbHelper
{
	private static final String db_name = "temp";
	private static File db_path;
	private static DbUtils instance;
	/**
	 * Set once the copy step has run, even if the copy failed.
	 */
	private static boolean inited = false;

	public synchronized static DbUtils getDbUtils(Context context)
	{
		if (instance != null)
		{
			return instance;
		}

		if (!inited)
		{
			db_path = context.getFilesDir();
			File dbFile = new File(db_path + "/" + db_name);
			if (!dbFile.exists())
			{
				// copy the bundled database from assets on first use
				BufferedInputStream in = null;
				BufferedOutputStream out = null;
				try
				{
					if (!db_path.exists())
					{
						db_path.mkdirs();
					}
					in = new BufferedInputStream(context.getAssets().open(db_name));
					out = new BufferedOutputStream(new FileOutputStream(dbFile, false));
					byte[] buffer = new byte[4096];
					int len = 0;
					while ((len = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, len);
					}
					out.flush();
				}
				catch (Throwable e)
				{
					// A copy error drops the partial file, and the database is still opened below.
					LogUtils.e(e.getMessage(), e);
					dbFile.delete();
				}
				finally
				{
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}
			inited = true;
		}
		// Reached only while no instance exists; after a failed copy, the path opened here lacks
		// the asset's data.
		instance = DbUtils.create(context, db_path.getPath(), db_name, 1, new DbUtils.DbUpgradeListener()
		{
			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion)
			{
			}
		});
		// Lets DbUtils wrap its writes in transactions.
		instance.configAllowTransaction(true);
		return instance;
	}
}
