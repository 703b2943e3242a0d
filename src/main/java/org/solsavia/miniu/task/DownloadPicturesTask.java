/*
 * Fetches images from a list of URLs on a background thread and stores each one as a JPEG in a
 * folder on external storage. Each saved file's path is handed to DldqUtils.scanFileAsync.
 * Afterward a toast on the UI thread reports the outcome. The failed field is the only state
 * shared between the two phases: doInBackground sets it and onPostExecute reads it, which
 * AsyncTask runs in that order.
 */
package org.solsavia.miniu.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.solsavia.miniu.util.DldqUtils;

public class DownloadPicturesTask extends AsyncTask<Void, Void, Bitmap> 
{
	private Context mContext;
	private String[] urls;
	private boolean failed;
	/**
	 * Resolved once when the class loads, so it reflects the external storage directory at that
	 * moment.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/dldq_download/";
	
	public DownloadPicturesTask(Context context, String[] ulrs)
	{
		mContext = context;
		urls = ulrs;
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) 
	{
		downloadPictures();
		// The Bitmap result type is unused; the outcome travels through the failed field instead.
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) 
	{
		// A single failed URL makes the toast report failure, even if every other image was saved.
		DldqUtils.makeToastMsg(mContext, failed ? "下载失败..." : "下载完成...").show();
	}
	 
	private void downloadPictures()
	{
		// A null or empty array downloads nothing, and the toast still reports completion.
		if(urls!=null && urls.length!=0)
		{
			for(String url : urls)
			{
				HttpURLConnection urlConn = null;
				try
				{
					URL imageUrl = new URL(url);  
		            urlConn = (HttpURLConnection) imageUrl.openConnection();  
		            urlConn.setDoInput(true);  
		            urlConn.connect();  
		            InputStream is = urlConn.getInputStream();
		            // decodeStream returns null for data it cannot decode. savePicture then writes
		            // nothing, and failed stays unchanged.
		            Bitmap bitmap = BitmapFactory.decodeStream(is);
		            savePicture(bitmap);
		            is.close();
				}
				catch (Exception e)
				{ 
					e.printStackTrace();
					failed = true;
				}
				finally
				{
					// also closes the stream when decoding or saving failed
					if (urlConn != null) urlConn.disconnect();
				}
			}
		}
	}
	
	private void savePicture(Bitmap bitmap) throws IOException
	{
		if(bitmap != null)
		{
			//如果不存在,则创建目录
			File dirFile = new File(ALBUM_PATH);
			if(!dirFile.exists())
			{
				dirFile.mkdir();
			}
	    	String storePath = ALBUM_PATH; //设置文件存放路径       
	        // The name comes from the current time in milliseconds, e.g. 1700000000000.jpg, so
	        // each save gets a new file.
	        File myCaptureFile = new File(storePath + System.currentTimeMillis() + ".jpg"); //文件名,图片格式       
	        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));  
	        try
	        {
	        	// Every image is re-encoded as JPEG at quality 80 on the 0–100 scale, whatever its
	        	// source format.
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
	        	bos.flush();
	        }
	        finally
	        {
	        	bos.close();
	        }
	        // The scan request follows close, so the file is complete when its path is handed
	        // over.
	        DldqUtils.scanFileAsync(mContext, myCaptureFile.getAbsolutePath());
		}
	}
}
