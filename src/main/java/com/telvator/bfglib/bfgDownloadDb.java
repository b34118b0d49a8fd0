/*
 * Persists one row per download URL in an SQLite table, holding the target file, a component
 * label, a status code, the bytes downloaded so far and a stop-request flag. Callers construct it,
 * call open to get a writable database, read or update rows keyed by URL, and call close when
 * done. Every accessor checks the database handle first, so before open or after a failed open the
 * getters return their defaults and the setters do nothing. Each database call runs inside a block
 * synchronized on the instance, so threads sharing one instance take turns.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class bfgDownloadDb
{
	/**
	 * Only builds the helper; the database file is not opened or created until open is called.
	 */
	protected bfgDownloadDb(Context context)
	{
		m_context = context;
		m_dbHelper = new DatabaseHelper(m_context);
	}

	protected void close()
	{
		m_dbHelper.close();
	}

	/**
	 * Returns the stored component, or an empty string when the database is not open, the query
	 * throws or no row matches; the four getters below follow the same pattern with their own
	 * column and default.
	 */
	protected String getDownloadComponent(String url)
	{
		String component = "";
		if (m_db != null)
		{
			synchronized (this)
			{
				Cursor c = null;
				try { c = m_db.query(true, "downloads", new String[] { "component" }, "url=?", new String[] { url }, null, null, null, null); }
				catch (Exception e) { Log.v("bfgDownloadDb", "exception polling database: " + e.toString()); }

				if (c != null)
				{
					if (c.moveToFirst())
						component = c.getString(0);
					c.close();
				}
			}
		}

		return component;
	}

	protected String getDownloadFilename(String url)
	{
		String filename = "";
		if (m_db != null)
		{
			synchronized (this)
			{
				Cursor c = null;
				try { c = m_db.query(true, "downloads", new String[] { "filename" }, "url=?", new String[] { url }, null, null, null, null); }
				catch (Exception e) { Log.v("bfgDownloadDb", "exception polling database: " + e.toString()); }
			
				if (c != null)
				{
					if (c.moveToFirst())
						filename = c.getString(0);
					c.close();
				}
			}
		}

		return filename;
	}
	
	/**
	 * Returns 0 when no row matches, so a caller cannot tell a missing row from a download that
	 * has written nothing yet.
	 */
	protected int getDownloadSize(String url)
	{
		int downloadedSize = 0;
		if (m_db != null)
		{
			synchronized (this)
			{
				Cursor c = null;
				try { c = m_db.query(true, "downloads", new String[] { "downloaded_size" }, "url=?", new String[] { url }, null, null, null, null); }
				catch (Exception e) { Log.v("bfgDownloadDb", "exception polling database: " + e.toString()); }
				
				if (c != null)
				{
					if (c.moveToFirst())
						downloadedSize = c.getInt(0);
					c.close();
				}
			}
		}

		return downloadedSize;
	}
	
	protected int getDownloadStatus(String url)
	{
		// The default comes from bfgDownload, so an unknown URL reports the unlisted status rather
		// than a stored code.
		int status = bfgDownload.DOWNLOAD_STATUS_UNLISTED;
		if (m_db != null)
		{
			synchronized (this)
			{
				Cursor c = null;
				try { c = m_db.query(true, "downloads", new String[] { "status" }, "url=?", new String[] { url }, null, null, null, null); }
				catch (Exception e) { Log.v("bfgDownloadDb", "exception polling database: " + e.toString()); }
			
				if (c != null)
				{
					if (c.moveToFirst())
						status = c.getInt(0);
					c.close();
				}
			}
		}

		return status;
	}

	/**
	 * Returns -1, not 0, when there is no row or no open database; a caller that treats any
	 * nonzero value as a stop will therefore also stop when the row is gone.
	 */
	protected int getDownloadStopRequest(String url)
	{
		int stopRequest = -1;
		if (m_db != null)
		{
			synchronized (this)
			{
				Cursor c = null;
				try { c = m_db.query(true, "downloads", new String[] { "stop_request" }, "url=?", new String[] { url }, null, null, null, null); }
				catch (Exception e) { Log.v("bfgDownloadDb", "exception polling database: " + e.toString()); }

				if (c != null)
				{
					if (c.moveToFirst())
						stopRequest = c.getInt(0);
					c.close();
				}
			}
		}

		return stopRequest;
	}

	/**
	 * Lists the URL of every row in whatever order SQLite returns them; the list is empty when
	 * nothing is stored or the database is not open.
	 */
	protected ArrayList<String> getDownloads()
	{
		ArrayList<String> downloads = new ArrayList<String>();
		if (m_db != null)
		{
			synchronized (this)
			{
				Cursor c = null;
				try { c = m_db.rawQuery("select url from downloads", null); }
				catch (Exception e) { Log.v("bfgDownloadDb", "exception polling database: " + e.toString()); }
				
				if (c != null)
				{
					for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext()) downloads.add(c.getString(0));
					c.close();
				}
			}
		}
		
		return downloads;
	}

	/**
	 * Starts a row with zero size and no stop request; url is the primary key, so for a URL
	 * already present SQLiteDatabase.insert returns -1 and leaves the existing row untouched.
	 */
	protected void insertDownload(String url, String filename, String component)
	{
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("filename", filename);
		values.put("component", component);
		values.put("status", "0"); // IN PROGRESS
		// The numbers are put as strings, but the columns are declared integer, so SQLite's type
		// affinity stores them as integers.
		values.put("downloaded_size", "0");
		values.put("stop_request", "0");
		
		if (m_db != null)
		{
			synchronized (this)
			{
				m_db.insert("downloads", null, values);
			}
		}
	}

	protected void open()
	{
		// Any failure leaves m_db null, which turns every other method into a no-op returning its
		// default.
		try { m_db = m_dbHelper.getWritableDatabase(); }
		catch (Exception e) { m_db = null; }
	}

	protected void removeDownload(String url)
	{
		if (m_db != null)
		{
			synchronized (this)
			{
				// Once a row is deleted, getDownloadStopRequest returns -1 for that URL.
				m_db.delete("downloads", "url=?", new String[] { String.valueOf(url) });
			}
		}
	}

	/**
	 * Updates touch only the row with a matching URL; when none exists nothing changes and no row
	 * is created.
	 */
	protected void setDownloadSize(String url, int downloadedSize) 
	{
		ContentValues values = new ContentValues();
		values.put("downloaded_size", Integer.valueOf(downloadedSize).toString());
		
		try 
		{ 
			if (m_db != null)
			{
				synchronized (this)
				{
					m_db.update("downloads", values, "url=?", new String[] { url });
				}
			}
		}
		catch (Exception e) { Log.v("bfgDownloadDb", "exception updating database: " + e.toString()); }
	}

	protected void setDownloadStatus(String url, int status)
	{
		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(status).toString());
		
		try 
		{ 
			if (m_db != null)
			{
				synchronized (this)
				{
					m_db.update("downloads", values, "url=?", new String[] { url });
				}
			}
		}
		catch (Exception e) { Log.v("bfgDownloadDb", "exception updating database: " + e.toString()); }
	}

	protected void setDownloadStopRequest(String url, int stopRequest)
	{
		ContentValues values = new ContentValues();
		values.put("stop_request", Integer.valueOf(stopRequest).toString());
		
		try 
		{ 
			if (m_db != null)
			{
				synchronized (this)
				{
					m_db.update("downloads", values, "url=?", new String[] { url });
				}
			}
		}
		catch (Exception e) { Log.v("bfgDownloadDb", "exception updating database: " + e.toString()); }
	}

	/**
	 * Creates the downloads table the first time the database named downloads_db is opened, at
	 * schema version 1.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, "downloads_db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Each URL has at most one row; status, downloaded_size and stop_request allow null,
			// but insertDownload always fills them.
			final String CREATE_DOWNLOADS_TABLE = "create table downloads (url text not null primary key, filename text not null, component text not null, status integer, downloaded_size integer, stop_request integer)";
			
			try	{ db.execSQL(CREATE_DOWNLOADS_TABLE); }
			catch (Exception e) { Log.v("bfgDownloadDb", "exception creating database: " + e.toString()); } 
		}

		/**
		 * Called only when the version given to the constructor rises, and it stays 1 here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// do nothing
		}
	}

	private Context m_context	= null;
	private DatabaseHelper m_dbHelper = null;
	/**
	 * Null until open succeeds; every method tests it before touching the database.
	 */
	private SQLiteDatabase m_db	= null;
}
