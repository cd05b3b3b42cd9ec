/*
 * Downloads an APK named by an incoming link and then opens it for installation. onCreate reads
 * the link's id query parameter, adds the user name and password saved in the default preferences,
 * and queues the download with DownloadManager into the app's external files directory. It then
 * registers a receiver for download-complete broadcasts, which opens the downloaded file through
 * an ACTION_VIEW intent with the package-archive type and finishes the activity. The enqueue field
 * joins the two steps by holding the download id the receiver looks up, and onDestroy unregisters
 * the receiver.
 */
package jaltadex.apps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.net.URLEncoder;

public class install extends Activity {
    private long enqueue;
    private DownloadManager dm;
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
        .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Intent intent = getIntent();
		Uri data = intent.getData();
		String ID = data.getQueryParameter("id");
		// Both stored credentials go through URLEncoder, so a space becomes + and & becomes %26;
		// the id is appended exactly as it was received.
		String URL="https://www.apphub.example/mobileAPP/download?id="+ID+"&user_name="+URLEncoder.encode(getPref("uname",getApplicationContext()))+"&user_password="+URLEncoder.encode(getPref("upass",getApplicationContext()));
		Toast.makeText(getApplicationContext(), "App wird heruntergeladen. Bitte warten...", Toast.LENGTH_SHORT).show();
		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(URL));
        // Seconds since the epoch, so a value of 1700000000 gives the file name 1700000000.apk in
        // the AHtemp folder.
        long timestamp = System.currentTimeMillis() / 1000L;
		String timestamp_str = timestamp + "";
        request.setTitle("AppHub Store")
                .setDescription("App wird heruntergeladen...")
                .setVisibleInDownloadsUi(false)
                .setDestinationInExternalFilesDir(this, "AHtemp", timestamp_str + ".apk");

        enqueue = dm.enqueue(request);
        
        // The filter matches every completed download, and the receiver opens the file for the
        // stored enqueue id whichever download triggered the broadcast.
        registerReceiver(onComplete, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    BroadcastReceiver onComplete = new BroadcastReceiver() {
    	@SuppressLint("NewApi")
        @Override
        public void onReceive(Context ctxt, Intent intent) {
			Intent i2 = new Intent(Intent.ACTION_VIEW);
			i2.setDataAndType(dm.getUriForDownloadedFile(enqueue), "application/vnd.android.package-archive");
			startActivity(i2);
			finish();
        }
      };

    @Override
    protected void onDestroy() {
        unregisterReceiver(onComplete);
        super.onDestroy();
    }

      /**
       * Returns the string stored under the key, or "no" when the key is absent; onCreate reads
       * uname and upass through this method.
       */
      public static String getPref(String key, Context c) {
  		SharedPreferences settings = PreferenceManager
  				.getDefaultSharedPreferences(c);
  		return settings.getString(key, "no");
  	}
}
