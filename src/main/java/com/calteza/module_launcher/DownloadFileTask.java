/*
 * Downloads the whole body of a URL into memory and reports the result to native code through
 * callbacks keyed by an integer handle. Both static start methods take the shared ReentrantLock,
 * hand out the next handle, and register the task in a static map. The async method then runs call
 * on a new thread, while the sync method runs it on the caller's thread and copies the outcome
 * into a SyncDownloadFileResult. When call finishes, it takes the same lock, removes its map entry
 * and sets its handle to -1.
 */
package com.calteza.module_launcher;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadFileTask implements Callable
{
	String mUrl;	
	int downloadTaskHandle;
	/**
	 * Stays null unless the read loop completes.
	 */
	byte[] downloadedBuffer;	
	/**
	 * Set only in the catch block, and can still be null because getMessage may return null.
	 */
	String errorMessage;
	boolean bSucceed = false;
	
	public DownloadFileTask(int downloadTaskHandle, String url)
	{
		this.downloadTaskHandle = downloadTaskHandle;
		this.mUrl = url;		
	}

	@Override
	public Object call()
	{
		InputStream input = null;
		try
        {
            URL url = new URL(mUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();

            input = new BufferedInputStream(url.openStream(), 8192);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte data[] = new byte[1024];
            int count;
            // Copies the stream in chunks of up to 1024 bytes until read returns -1, so the whole
            // body is held in memory before any callback.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            downloadedBuffer = output.toByteArray();
            // A negative handle skips both native callbacks but still fills the buffer and the
            // flags.
            if(downloadTaskHandle >= 0)
			{
				nativeOnDownloadSucceed(downloadTaskHandle, downloadedBuffer);
			}
            bSucceed = true;            
            output.close();
        }
        catch (Exception e)
        {
			// Any exception lands here, including a malformed URL, a connection error, or one
			// thrown by the success callback.
			errorMessage = e.getMessage();
        	if(downloadTaskHandle >= 0)
			{
				nativeOnDownloadFailed(downloadTaskHandle, errorMessage);				
			}
			
			Log.e("Download", "Failed: " + errorMessage);
        }
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException e)
			{
				Log.e("Download", "Close failed: " + e.getMessage());
			}
		}
	
		// The sync caller already holds this ReentrantLock, so this nested lock succeeds on the
		// same thread; an async download's thread waits here while its starter still holds it.
		staticMutex.lock();
		try
		{
			staticDownloadingFileAsyncTaskMap.remove(downloadTaskHandle);
			// Any later run of call on this instance then skips the native callbacks.
			downloadTaskHandle = -1;
		}
		finally
		{
			staticMutex.unlock();
		}
		
		return null;
	}

	/**
	 * Returns false until call has finished a successful download.
	 */
	public boolean  IsSucceed()
	{
		return bSucceed;
	}
	
	public byte[] GetDownloadedBuffer()
	{
		return downloadedBuffer;
	}
	
	public String GetErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * The download runs on its own thread; the handle is returned at once, and the native callback
	 * fires when the download ends.
	 */
	public static int AndroidThunkJava_StartAsyncDownload(String url)
	{
		staticMutex.lock();
		try
		{
			// The counter starts at 0 and is incremented before use, so the first handle is 1.
			// After Integer.MAX_VALUE starts it wraps to a negative value, and negative handles
			// get no callbacks.
			staticTaskHandle++;
			int taskHandle = staticTaskHandle;
			DownloadFileTask downloadTask = new DownloadFileTask(taskHandle, url);
			staticDownloadingFileAsyncTaskMap.put(taskHandle, downloadTask);
			// The new thread's call blocks on staticMutex until this method unlocks in its finally
			// block.
			new Thread(downloadTask::call).start();
			return taskHandle;
		}
		finally
		{
			staticMutex.unlock();
		}
	}

	public static void AndroidThunkJava_CancelAsyncDownload(int taskHandle)
	{
		staticMutex.lock();
		try
		{
		}
		finally
		{
			staticMutex.unlock();
		}
	}

	/**
	 * Runs the whole download while holding staticMutex. Other starts, and async tasks trying to
	 * deregister, wait until it returns.
	 */
	static public SyncDownloadFileResult AndroidThunkJava_StartSyncDownload(String url)
	{
		staticMutex.lock();
		try
		{	
			staticTaskHandle++;
			int taskHandle = staticTaskHandle;
			DownloadFileTask downloadTask = new DownloadFileTask(taskHandle, url);
			staticDownloadingFileAsyncTaskMap.put(taskHandle, downloadTask);
			// When this returns, the task has already removed its own map entry, so the result is
			// built from the task's fields alone.
			downloadTask.call();

			SyncDownloadFileResult result = new SyncDownloadFileResult();
			result.bSucceed = downloadTask.IsSucceed();
			result.downloadedBuffer = downloadTask.GetDownloadedBuffer();				
			result.errorMessage = downloadTask.GetErrorMessage();
			return result;
		}
		finally
		{
			staticMutex.unlock();
		}
	}


	static private final ReentrantLock staticMutex = new ReentrantLock();
	static private int staticTaskHandle = 0;
	/**
	 * Entries live from start until call ends, and are read and changed only under staticMutex.
	 */
	static private final HashMap<Integer, DownloadFileTask> staticDownloadingFileAsyncTaskMap = new HashMap<>();

	//JNI Functions
	native private static void nativeOnDownloadProgressUpdate(int downloadTaskHandle, int percentComplete);
	native private static void nativeOnDownloadSucceed(int downloadTaskHandle, byte[] data);
	native private static void nativeOnDownloadFailed(int downloadTaskHandle, String errorMessage);


};
