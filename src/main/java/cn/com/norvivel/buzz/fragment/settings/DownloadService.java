/*
 * Downloads the file named by the intent's updateUrl extra into the app cache directory on the
 * IntentService worker thread. It reports whole-percent progress in a notification. When the
 * download finishes, it turns that notification into one whose tap opens the file as an Android
 * package for installation. onHandleIntent sets the notification manager and builder fields before
 * any call to updateProgress, which relies on them. Errors are only logged, and both streams are
 * closed in finally.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private static final String TAG = "DownloadService";
	/**
	 * Each read takes up to 10,240 bytes.
	 */
	private static final  int BUFFER_SIZE = 10 * 1024;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		InputStream is = null;
		FileOutputStream fos = null;
		
		mNotifyManager =
		        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		
		// The app label becomes the notification title for both progress and completion.
		String appName = this.getString(this.getApplicationInfo().labelRes);
				
		Integer res = this.getApplicationInfo().icon;
		mBuilder.setContentTitle(appName)
		               .setSmallIcon(res);
		
		String updateUrl = intent.getStringExtra("updateUrl"); 
		try {
			// A missing extra makes new URL throw MalformedURLException, which the catch below
			// logs.
			URL url = new URL(updateUrl);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");  
			urlConnection.setDoOutput(false);  
			urlConnection.setConnectTimeout(30 * 1000);//连接超时：30秒  
			urlConnection.setReadTimeout(30 * 1000);//读取超时：30秒  
			urlConnection.setRequestProperty("Connection", "Keep-Alive");  
			urlConnection.setRequestProperty("Charset", "UTF-8");  
			// Identity encoding keeps the body uncompressed, so the bytes read can be compared
			// with Content-Length.
			urlConnection.setRequestProperty("Accept-Encoding", "identity");  
			urlConnection.connect();
			// getContentLength gives -1 when the server sends no length.
			long bytetotal = urlConnection.getContentLength();
			long bytesum = 0;
			int byteread = 0;

			is = urlConnection.getInputStream();
			File path = StorageUtils.getCacheDirectory(this);
			// Keeps the text after the last slash, so a URL ending in /files/app.apk saves as
			// app.apk; an existing file of that name is overwritten.
			String fileName = updateUrl.substring((updateUrl.lastIndexOf("/")+1), updateUrl.length());  
			File file = new File(path, fileName);
			fos = new FileOutputStream(file);	
			byte[] buffer = new byte[BUFFER_SIZE];
			
			int oldProgress = 0;
			
			while ((byteread = is.read(buffer)) != -1) {
				// bytesum is a long and is multiplied by 100 before dividing, so 1,000,000 of
				// 2,000,000 bytes gives 50 and large files do not overflow.
				bytesum += byteread;
				fos.write(buffer, 0, byteread);
					
				// An unknown length (-1, as with a chunked answer) or 0 shows no progress until the end.
				int progress = bytetotal > 0 ? (int)(bytesum * 100L / bytetotal) : 0;

				// 如果进度与之前进度相等，则不更新
				if (progress != oldProgress) {
					// Only whole-percent changes reach the notification; for a 2,000,000-byte file
					// one percent is 20,000 bytes, about every second read.
					updateProgress(progress);	
				}		
				oldProgress = progress;
			}
			// 下载完成
			mBuilder.setContentText(this.getString(R.string.download_success))
			// Removes the progress bar
			        .setProgress(0,0,false);
			
			Intent installAPKIntent = new Intent(Intent.ACTION_VIEW);
			
			// Grants read permission to other users on the cached file; the process is started and
			// not waited on.
			String command[]={"chmod", "644", file.toString()};
		    ProcessBuilder builder = new ProcessBuilder(command);  
		    builder.start(); 
						
			installAPKIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose data points at
			// the newest download.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, installAPKIntent,
				    			PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
							
			Notification notification = mBuilder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Id 0 replaces the progress notification with the finished one.
			mNotifyManager.notify(0, notification);				
			} catch (Exception e) {
				Log.e(TAG, "download apk file error", e);
			} finally {
			  	// Runs on success and on failure; each close failure is logged on its own, so the
			  	// second stream is still closed.
			  	if (fos != null) {
			  		try {
			  			fos.close();
			  		} catch (IOException e) {
			  			Log.e(TAG, "download apk output io close error", e);
			  		}
			  	}
			  	if (is != null) {
			  		try {
			  			is.close();
			  		} catch (IOException e) {
			  			Log.e(TAG, "download apk input io close error", e);
			  		}
			  	}
				}
	}
	
	/**
	 * Reuses mBuilder, so the title and icon set in onHandleIntent carry over, and notify id 0
	 * updates the same notification each time.
	 */
	private void updateProgress(int progress) {

		mBuilder.setContentText(this.getString(R.string.download_progress, progress))
		        .setProgress(100, progress, false);
		
		// Wraps an empty Intent; FLAG_CANCEL_CURRENT cancels the previous PendingIntent and
		// creates a new one on each update.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(),
			    			PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
			
		mNotifyManager.notify(0, mBuilder.build());
	}
}
