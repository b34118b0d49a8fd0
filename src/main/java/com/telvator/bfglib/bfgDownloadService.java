/*
 * Runs file downloads in the background: each start intent carrying url, filename, component and
 * an optional resume flag is queued onto one dedicated handler thread, which downloads the files
 * one after another over HTTP. Progress and outcome go into bfgDownloadDb, keyed by URL, and a
 * NOTIFY broadcast with no extras follows each chunk and the end of each download, so listeners
 * must read the database for details. Other code asks a running download to stop by setting a
 * nonzero stop request for its URL, which the download loop checks after every chunk.
 */
package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class bfgDownloadService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.v("bfgDownloadService", "service created");
		
		// The database is opened once here and shared by every download this service runs.
		m_downloadDb = new bfgDownloadDb(this);
		m_downloadDb.open();
		
		/* spin up the thread and handler */
		HandlerThread thread = new HandlerThread("bfgDownloadService");
		// Set before start so the handler thread runs at top priority from the outset.
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		m_downloadHandler = new DownloadHandler(thread.getLooper());
	}

	@Override
	public void onDestroy()
	{
		// Quitting the looper drops start requests still queued that have not begun.
		m_downloadHandler.getLooper().quit();
		m_downloadDb.close();
		m_downloadDb = null;
		
		Log.v("bfgDownloadService", "service destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Under START_STICKY the system may restart the service with a null intent, which is
		// skipped here.
		if (intent != null)
		{
			Message message = m_downloadHandler.obtainMessage();
			// The start id travels with the message so handleMessage can pass it to stopSelf,
			// which stops the service only once the most recent start has been handled.
			message.arg1 = startId;
			message.obj = intent;
			m_downloadHandler.sendMessage(message);
		}
		
		return Service.START_STICKY;
	}

	private final class DownloadHandler extends Handler
	{
		public DownloadHandler(Looper looper)
		{
			super(looper);
		}

		/**
		 * Runs on the handler thread, so later queued downloads wait until it returns.
		 */
		public void downloadFile(String serverUrl, String filename, boolean resume, String component)
		{
			/* track if the download was successfully completed */
			boolean downloadSuccess = false;
			int stopRequest = 0;
			
			/* update our database */
			m_downloadDb.insertDownload(serverUrl, filename, component);
			// If a row for the URL already exists, the insert above leaves it as it was and this
			// call still marks it in progress.
			m_downloadDb.setDownloadStatus(serverUrl, bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS);

			/* perform download */
			HttpClient httpClient = null;
			BufferedInputStream inputStream = null;
			FileOutputStream outputStream = null;
			try
			{
				File file = new File(filename);

				final int BUFFER_SIZE = 0x20000; // 128 kilobytes
				byte[] buffer = new byte[BUFFER_SIZE];
				
				Log.v("bfgDownloadService", "begin downloading " + serverUrl + " to " + filename + ", " + "resume: " + resume);

				BasicHttpParams httpParameters = new BasicHttpParams();
				// Connecting may take 3 seconds and each read may wait 5 seconds for data before
				// an exception ends the download.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);

				httpClient = new DefaultHttpClient(httpParameters);
				HttpGet getRequest = new HttpGet(new URI(serverUrl));

				if (resume == false)
				{
					/* delete the downloaded file */
					file.delete();
				}
				else if (file.exists())
				{
					/* utilize the Range HTTP request method to resume download */
					long position = file.length();
					// For example a 1,000-byte partial file sends "bytes=1000-", asking the server
					// for everything after the bytes already on disk.
					getRequest.addHeader("Range", "bytes=" + position + "-");
					
					Log.v("bfgDownloadService", "resume downloading " + serverUrl + " at position " + position);
					
					/* update our database */
					m_downloadDb.setDownloadSize(serverUrl, (int) file.length());
				}

				/* perform the download */
				HttpResponse getResponse = httpClient.execute(getRequest);
				int statusCode = getResponse.getStatusLine().getStatusCode();
				// Only 2xx replies have their body read; for any other code the loop below reads
				// nothing.
				boolean received = statusCode >= 200 && statusCode <= 299;

				inputStream = new BufferedInputStream(getResponse.getEntity().getContent());
				/* a 200 reply holds the whole file, so it replaces a partial one; an error reply's body is not written */
				outputStream = new FileOutputStream(file, statusCode != HttpStatus.SC_OK);
						
				/* update stats in our database every 128K */
				int numBytes;
				do
				{
					// With a non-empty buffer read never returns 0, so the loop ends at end of
					// stream (-1) or on a stop request.
					numBytes = received ? inputStream.read(buffer) : -1;
					if (numBytes > 0)
					{
						/* write the file */
						outputStream.write(buffer, 0, numBytes);
						
						/* check and respond to any stop request */
						stopRequest = m_downloadDb.getDownloadStopRequest(serverUrl);
									
						/* update stats */
						m_downloadDb.setDownloadSize(serverUrl, (int) file.length());
						sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
							
						/* log */
						if (stopRequest != 0)
							Log.v("bfgDownloadService", "stop requested for " + serverUrl);
					}
				}
				while (numBytes > 0 && stopRequest == 0);
					
				/* handle download status */
				if (stopRequest != 0 && numBytes != 0)
				{
					// Aborting drops the connection instead of reading the rest of the reply.
					getRequest.abort();
				}
				else
				{
					// A 416 reply means the server has no bytes from the requested position on,
					// which the code takes as the file being complete.
					if (received || statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)
					{
						downloadSuccess = true;
						Log.v("bfgDownloadService", "successfully downloaded " + serverUrl);
					}
					else if (stopRequest == 0)
					{
						Log.v("bfgDownloadService", "error downloading " + serverUrl + ", status code: " + statusCode);
					}
					else
					{
						getRequest.abort();
					}
				}
			}
			catch (Exception e)
			{
				// Malformed URLs, timeouts and I/O errors land here; downloadSuccess stays false,
				// so the final status is the error one unless a stop had been requested.
				if (stopRequest != 0)
				{
					Log.v("bfgDownloadService", "download stopped for " + serverUrl);
				}
				else
				{
					Log.v("bfgDownloadService", "error dowloading " + serverUrl + ": " + e.toString());
				}
			}
			finally
			{
				/* shut the client down first, so that closing its stream reads no more of the reply */
				if (httpClient != null)
					httpClient.getConnectionManager().shutdown();
				IOUtils.closeQuietly(outputStream);
				IOUtils.closeQuietly(inputStream);
			}

			/* handle final database updating and broadcasting  */
			if (stopRequest != 0)
			{
				// Clearing the flag lets a later download of the same URL run without being
				// stopped at once.
				m_downloadDb.setDownloadStopRequest(serverUrl, 0); // RESET REQUEST
				m_downloadDb.setDownloadStatus(serverUrl, bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER);
			}
			else
			{
				m_downloadDb.setDownloadStatus(serverUrl, downloadSuccess == true ? bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS : bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR);
			}
				
			sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
		}

		@Override
		public void handleMessage(Message msg)
		{
			/* determine params */
			Intent intent = (Intent) msg.obj;
			Bundle bundle = intent.getExtras();
			
			if (bundle != null)
			{
				// A missing url, filename or component skips the download, but the start is still
				// acknowledged with stopSelf.
				String serverUrl = bundle.getString("url");
				String filename	= bundle.getString("filename");
				String component = bundle.getString("component");
				String resume = bundle.getString("resume");

				// All extras are read as strings, and resume counts only when it is exactly "yes".
				boolean resumeBool = (resume != null && resume.equals("yes") ? true : false);
					
				/* perform the download */
				if (serverUrl != null && filename != null && component != null)
					downloadFile(serverUrl, filename, resumeBool, component);
			}

			/* stop this service instance */
			stopSelf(msg.arg1);
		}
	}

	/**
	 * Both fields are set in onCreate; m_downloadDb is cleared again in onDestroy.
	 */
	private DownloadHandler m_downloadHandler = null;
	private bfgDownloadDb m_downloadDb = null;
}
