/*
 * Downloads one URL to a local file with an HTTP GET on a background thread, hashing the bytes
 * with MD5 as they are written. The URL, destination and JSON headers come from the constructor or
 * setters, not from the execute parameters. doInBackground calls doTheDownload, which returns an
 * HttpDownloadResult holding the status code, byte count, checksum and headers, or an error
 * string. Progress goes through publishProgress to onProgressUpdate, and the final result goes to
 * onPostExecute; each passes it on only if a callback was set.
 */
package com.weldero.mobile.android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadTask extends
		AsyncTask<String, Integer, HttpDownloadTask.HttpDownloadResult>
{
	private static final String TAG = "HttpDownloadTask";
	/**
	 * Values are in milliseconds, as setReadTimeout and setConnectTimeout expect: 10 s for a
	 * stalled read and 15 s to connect.
	 */
	private static final int READ_TIMEOUT = 10000;
	private static final int CONNECT_TIMEOUT = 15000;
	private static final String ACCEPT_LANGUAGE = "Accept-Language";
	/**
	 * Size of the buffer used to copy the downloaded stream into the
	 * FileOutputStream.
	 */
	private static final int READ_BUF_SIZE = 16384;

	/**
	 * The defaults false, -1 and null mean a field was never reached. bytesDownloaded, checksum
	 * and responseHeaders are set only after a complete 200 download.
	 */
	public static class HttpDownloadResult
	{
		public boolean success = false;
		public int bytesDownloaded = -1;
		public String checksum = null;
		public String errorString = null;
		public int responseCode = -1;
		public Map<String, List<String>> responseHeaders = null;
	}

	public interface HttpDownloadProgressCallback
	{
		void onProgressUpdate(int progress, int contentLength);
	}

	public interface HttpDownloadCompleteCallback
	{
		void onComplete(HttpDownloadResult result);
	}

	private JSONObject mHeaders;
	private String mUrl;
	private File mDestination;
	private HttpDownloadProgressCallback mProgressCallback;
	private HttpDownloadCompleteCallback mCompleteCallback;

	public HttpDownloadTask(String url, File destination, JSONObject headers)
	{
		setURL(url);
		setDestination(destination);
		setHeaders(headers);
	}

	public void setHeaders(JSONObject headers)
	{
		mHeaders = headers;
	}

	public void setURL(String url)
	{
		mUrl = url;
	}

	public void setDestination(File destination)
	{
		mDestination = destination;
	}

	public JSONObject getHeaders()
	{
		return mHeaders;
	}

	public String getURL()
	{
		return mUrl;
	}

	public File getDestination()
	{
		return mDestination;
	}

	/**
	 * Using the thread pool lets several downloads run at once instead of queueing on AsyncTask's
	 * serial default executor. doInBackground ignores params.
	 */
	public void executeTask(String... params)
	{
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	protected HttpDownloadTask.HttpDownloadResult doInBackground(String... params)
	{
		// This result is returned only when an IOException aborts the download, with the exception
		// message as errorString.
		HttpDownloadResult result = new HttpDownloadResult();

		try
		{
			return doTheDownload(getURL(), getDestination(), getHeaders());
		}
		catch (IOException e)
		{
			DebugLog.d(TAG, "File download error:" + e.getMessage());
			result.errorString = e.getMessage();
		}
		return result;
	}

	public HttpDownloadTask.HttpDownloadResult doTheDownload(final String urlString, final File destination, final JSONObject headers) throws IOException
	{
		HttpDownloadResult result = new HttpDownloadResult();

		HttpURLConnection urlConnection = null;
		try
		{
			URL url = new URL(urlString);
			if (url.getProtocol().equals("https"))
			{
				HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
				httpsUrlConnection.setSSLSocketFactory(new TLSSocketFactory());
				urlConnection = httpsUrlConnection;
			}
			else
			{
				urlConnection = (HttpURLConnection) url.openConnection();
			}

			urlConnection.setReadTimeout(READ_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);
			// setRequestProperty overwrites, so a JSON header with the same key replaces this
			// locale language.
			urlConnection.setRequestProperty(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());
			try
			{
				// A JSONException ends the loop and skips any remaining headers, but the request
				// is still sent.
				for (Iterator<String> iterator = headers.keys(); iterator.hasNext(); )
				{
					String key = iterator.next();
					urlConnection.setRequestProperty(key, headers.getString(key));
				}
			}
			catch (JSONException e)
			{
				Log.d(TAG, e.getLocalizedMessage());
			}
			urlConnection.setDoInput(true);

			urlConnection.connect();

			result.responseCode = urlConnection.getResponseCode();

			if (result.responseCode == HttpURLConnection.HTTP_OK)
			{
				// getContentLength gives -1 when the length is unknown, so progress is published
				// only for a positive length.
				int contentLength = urlConnection.getContentLength();
				MessageDigest md = MessageDigest.getInstance("MD5");

				try (InputStream is = urlConnection.getInputStream();
					 DigestInputStream dis = new DigestInputStream(is, md);
					 OutputStream os = new FileOutputStream(destination))
				{
					int totalBytesRead = 0;
					int bytesRead = 0;
					byte[] buffer = new byte[READ_BUF_SIZE];
					// read returns -1 at end of stream. Every byte read through dis updates md, so
					// the digest covers exactly the bytes written to the file.
					while ((bytesRead = dis.read(buffer)) >= 0)
					{
						totalBytesRead += bytesRead;
						if (contentLength > 0)
						{
							publishProgress(totalBytesRead, contentLength);
						}

						os.write(buffer, 0, bytesRead);
					}
					byte[] checksumBytes = md.digest();
					result.success = true;
					result.bytesDownloaded = totalBytesRead;
					// BigInteger(1, …) reads the 16 digest bytes as a positive number. %032X pads
					// it with zeros, so a digest starting with byte 0x0A still yields 32 hex
					// digits instead of 31.
					result.checksum = String.format("%032X", new BigInteger(1, checksumBytes));
					result.responseHeaders = urlConnection.getHeaderFields();
				}
			}
			else
			{
				// success stays false and the destination file is never opened.
				result.errorString = "Http download request failed with response code: " + result.responseCode;
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			// In these catches success stays false and errorString stays null, so the caller sees
			// only responseCode, which is -1 if the failure came before the response.
			DebugLog.d(TAG, "Failed to close download", e);
		}
		catch (KeyManagementException e)
		{
			DebugLog.d(TAG, e.getLocalizedMessage());
		}
		finally
		{
			// This runs on every path, including an IOException that goes on up to doInBackground.
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		return result;
	}


	@Override
	protected void onPostExecute(HttpDownloadTask.HttpDownloadResult result)
	{
		// Runs on the UI thread after doInBackground, so the callback must be set before the
		// download finishes.
		if (mCompleteCallback != null)
		{
			mCompleteCallback.onComplete(result);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (mProgressCallback != null)
		{
			// values[0] is the running byte total and values[1] is the content length, in the
			// order passed to publishProgress.
			mProgressCallback.onProgressUpdate(values[0], values[1]);
		}
	}

	public void setProgressCallback(HttpDownloadProgressCallback callback)
	{
		mProgressCallback = callback;
	}

	public void setCompleteCallback(HttpDownloadCompleteCallback callback)
	{
		mCompleteCallback = callback;
	}
}
