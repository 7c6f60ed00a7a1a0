/*
 * Uploads crash data to a remote endpoint from background AsyncTasks. sendLogAndCash starts one
 * foreground task that shows a progress dialog and kills the process when it finishes. autoSendLog
 * scans a directory for .dmp files and starts one silent task per file, using the context stored
 * by setContext. Each task picks a route from its isSucc value: 1 zips a dump path and posts it
 * Base64-encoded, and any other value writes a text report, gzips it and posts that. Both upload
 * routines need a non-null context and mounted external storage before they do any work.
 */
package org.cocos2dx.cpp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UncaughtExceptionHandler{

	/**
	 * Read only by autoSendLog, so setContext must run first; otherwise tasks carry a null context
	 * and sendCash kills the process instead of uploading.
	 */
	private Context mContext;

	public UncaughtExceptionHandler() {
		
	}

	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * An isSucc of 1 sends the dump at path through sendCash; any other value sends path as error
	 * text through sendErroreLog. The task shows a dialog and ends the process afterwards.
	 */
	public void sendLogAndCash(String path,int isSucc,Context context){
		ProgressSendLogTask sendLogTask = new ProgressSendLogTask();
		sendLogTask.setmStrInPath(path, isSucc, false,context);
		sendLogTask.execute();		
	}
	
	/**
	 * A missing directory is only created, and nothing is sent in that call. Every .dmp file found
	 * gets its own dump-upload task with no dialog. Exceptions are swallowed.
	 */
	public void autoSendLog(String path){		
		try{		
			File docPath = new File(path);
			if (!docPath.exists()) {
				docPath.mkdirs();
			} else {
				File[] files = docPath.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".dmp");
					}
				});
				for (File file : files) {
					ProgressSendLogTask sendLogTask = new ProgressSendLogTask();
					sendLogTask.setmStrInPath(file.getPath(), 1, true,mContext);
					sendLogTask.execute();				
				}
			}
		} catch (Exception e) {

		}
		
	}
	
	
	
	/**
	 * setmStrInPath must be called before execute, because onPreExecute and doInBackground read
	 * the fields it sets.
	 */
	public class ProgressSendLogTask extends AsyncTask<Void, Integer, Integer> {
		private Context mcontext = null;
		private ProgressDialog mDialog = null;
        private int mIsSucc = 0;
        private String mStrInPath;
		/**
		 * True for autoSendLog tasks, which skip both the dialog and the process kill.
		 */
		private boolean m_bIsBackFlag = false;

		public void setmStrInPath(String mStrInPath,int isSucc,boolean bFlag,Context context) {
			this.mStrInPath = mStrInPath;
			this.mcontext = context;
			this.mIsSucc = isSucc;
			this.m_bIsBackFlag = bFlag;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the UI thread, so mcontext must be able to host a dialog when
			// this flag is false.
			if (m_bIsBackFlag==false) {
				mDialog = ProgressDialog.show(mcontext, "dump",
						"upload");
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
             if (mIsSucc==1) {
            	 sendCash(mStrInPath,mcontext);
			} else {
				sendErroreLog(mStrInPath,mcontext);
			}
			// The result is always 1, and onPostExecute does not look at it.
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only a foreground task that showed its dialog ends the process, and only after the
			// upload attempt has returned.
			if (null != mDialog && m_bIsBackFlag==false) {
				mDialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());				
			}
		}
	}
	public static void sendLog(String error,Context context) {
	}
	
	/**
	 * Builds a device and package report that is only logged. It zips dumpPath into live_crash.zip
	 * under AppHelp.getDumpPath() and posts it as the b_title, b_note and b_info form fields.
	 */
	private static void sendCash(String dumpPath,Context context) {
		try {
			StringBuilder reportText = new StringBuilder();
			if (dumpPath == null) {
				// A null path becomes a fixed text, which is then passed on as the folder to zip.
				dumpPath = "ndk crash";
			}
			if (context == null) {
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
			
			// When external storage is not mounted, nothing is built or sent and the method
			// returns silently.
			boolean isSDCardExist = Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED);
			if (isSDCardExist) {
				PackageManager pm = context.getPackageManager();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = formatter.format(new Date());
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				String version = pi.versionName + " (" + pi.versionCode + ")";

				reportText.append(date).append("----------\n");
				reportText.append(String.format("Package:%s  Version:%s\n",
						context.getPackageName(), version));
				reportText.append("Model:").append(Build.MODEL).append("\n");
				reportText.append("Device:").append(Build.DEVICE).append("\n");
				reportText.append("Product:").append(Build.PRODUCT)
						.append("\n");
				reportText.append("Manufacturer:")
						.append(Build.MANUFACTURER).append("\n");
				reportText.append("Version:")
						.append(Build.VERSION.RELEASE).append("\n");
				reportText.append(dumpPath).append("\n");

				try {
					String fileName = "live_crash.zip";
					String pathTemp = AppHelp.getDumpPath();
					
					Log.e("wing crash", reportText.toString());
					File dir = new File(pathTemp);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					FileHelp.ZipFolder(dumpPath, pathTemp + fileName);
					FileInputStream reader = new FileInputStream(pathTemp+fileName);
					// available() is taken as the whole length of the local archive. For example,
					// 9000 bytes is under 10240, so the dump is deleted and nothing is sent; 20000
					// bytes is read into a 20000-byte array.
					int len = reader.available();
					// archives under 10 KB are discarded instead of uploaded
					if (len < 10240) {
						reader.close();
						// The dump is removed even though it was not uploaded, so later
						// autoSendLog passes will not find it again.
						FileHelp.DeleteFile(dumpPath);
						return;
					}
					byte[] zipFileData = new byte[len];
					new DataInputStream(reader).readFully(zipFileData);
					reader.close();
					
					Log.d("dump push begin ---------", "http://www.game-vendor.example/upload_crash/upload_crash.aspx");
					HttpClient client = new DefaultHttpClient();
			        HttpPost post = new HttpPost("http://www.game-vendor.example/upload_crash/upload_crash.aspx");
			        List<NameValuePair> params = new ArrayList<NameValuePair>();

			        params.add(new BasicNameValuePair("b_title", pi.versionName +"12_19_A"));
			        Log.d("info.versionName is ---------", pi.versionName);
			        params.add(new BasicNameValuePair("b_note", DeviceUuidFactory.getDeviceID(context)));
			        // DEFAULT flags wrap the Base64 output into lines, and UrlEncodedFormEntity
			        // then percent-encodes it as a form field.
			        String encode_str = Base64.encodeToString(zipFileData, Base64.DEFAULT);
			        params.add(new BasicNameValuePair("b_info", encode_str));

			        HttpEntity entity = new UrlEncodedFormEntity(params);
			        post.setEntity(entity);
			        HttpResponse res = client.execute(post);
			        // The dump is deleted only on HTTP 200; any other status leaves it in place
			        // for a later autoSendLog pass.
			        if(res.getStatusLine().getStatusCode() == 200){
						Log.d("dump push seccess ---------", "http://www.game-vendor.example/upload_crash/upload_crash.aspx");
						FileHelp.DeleteFile(dumpPath);
			        }
			        Log.d("dump push end ---------", "http://www.game-vendor.example/upload_crash/upload_crash.aspx");
					return;
				} catch (Exception e) {
					Log.e("CrashHandler",
							"an error occured while writing file...", e);
				}
			}

		} catch (Exception ex) {
		}
	}
	
	/**
	 * Writes the report to live_crash.log in a debug folder under external storage, gzips it to
	 * live_crash.gz and posts it with version, name, memo, date and data fields. The response
	 * status is never checked.
	 */
	public static void sendErroreLog(String error,Context context) {
		try {
			StringBuilder reportText = new StringBuilder();
			if (error == null) {
				error = "ndk crash";
			}
			if (context == null) {
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
			
			boolean isSDCardExist = Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED);
			if (isSDCardExist) {
				PackageManager pm = context.getPackageManager();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = formatter.format(new Date());
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				String version = pi.versionName + " (" + pi.versionCode + ")";

				reportText.append(date).append("----------\n");
				reportText.append(String.format("Package:%s  Version:%s\n",
						context.getPackageName(), version));
				reportText.append("Model:").append(Build.MODEL).append("\n");
				reportText.append("Device:").append(Build.DEVICE).append("\n");
				reportText.append("Product:").append(Build.PRODUCT)
						.append("\n");
				reportText.append("Manufacturer:")
						.append(Build.MANUFACTURER).append("\n");
				reportText.append("Version:")
						.append(Build.VERSION.RELEASE).append("\n");
				reportText.append(error).append("\n");

				try {
					String fileName = "live_crash.log";
					String fileNameZip = "live_crash.gz";
					String path = Environment.getExternalStorageDirectory()
							.getPath() + "/data/" + context.getPackageName() + "/debug/";
					
					Log.e("wing crash", reportText.toString());
					File dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					File file = new File(path + fileName);
					if (!file.exists()) {
						file.createNewFile();
					}

					// Passing append=false overwrites the previous report, so only the latest
					// error is kept.
					FileOutputStream fos = new FileOutputStream(file, false);
					// getBytes uses the platform default charset, while the read below decodes the
					// file as UTF8.
					fos.write(reportText.toString().getBytes());
					fos.close();

					// gzip the written log file
					String logPath = path + fileName;
					String gzipPath = path + fileNameZip;

					BufferedReader in = new BufferedReader(
							new InputStreamReader(
									new FileInputStream(logPath), "UTF8"));
					BufferedOutputStream out = new BufferedOutputStream(
							new GZIPOutputStream(new FileOutputStream(
									gzipPath)));

					int c;

					// Copies one char at a time, writing its UTF-8 bytes through the gzip stream.
					while ((c = in.read()) != -1)
						out.write(String.valueOf((char) c).getBytes("UTF8"));

					in.close();
					// Closing finishes the gzip trailer, so it must happen before gzipPath is read
					// back below.
					out.close();

					FileInputStream reader = new FileInputStream(gzipPath);
					byte[] buffer = new byte[reader.available()];
					new DataInputStream(reader).readFully(buffer);
					reader.close();

					HttpClient client = new DefaultHttpClient();
			        HttpPost post = new HttpPost("http://www.game-vendor.example/upload_crash/upload_crash.aspx");
			        List<NameValuePair> params = new ArrayList<NameValuePair>();

			        params.add(new BasicNameValuePair("version", "" + pi.versionCode));
			        params.add(new BasicNameValuePair("name", DeviceUuidFactory.getDeviceID(context)));
			        params.add(new BasicNameValuePair("memo", "java"));
			        params.add(new BasicNameValuePair("date", date));
			        String encode_str = Base64.encodeToString(buffer, Base64.DEFAULT);
			        params.add(new BasicNameValuePair("data", encode_str));

			        HttpEntity entity = new UrlEncodedFormEntity(params);
			        post.setEntity(entity);
			        client.execute(post);
					return;
				} catch (Exception e) {
					Log.e("CrashHandler",
							"an error occured while writing file...", e);
				}
			} else {
				// Unlike sendCash, this path kills the process when external storage is not
				// mounted.
				android.os.Process.killProcess(android.os.Process.myPid());
			}

		} catch (Exception ex) {
		}
	}
}
