/*
 * Robolectric tests for the install activity: each test opens it with a VIEW intent carrying an
 * app id, then uses shadows to check the DownloadManager request it enqueues and the toast it
 * shows. After a completion broadcast, a test also checks the installer intent it starts and that
 * it finishes.
 */
package jaltadex.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class installTest {
    /**
     * Only create() is run, and that is already enough for a download request to be enqueued.
     */
    private install open() {
        return Robolectric.buildActivity(install.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.apphub.example/mobileAPP/app?id=42"))).create().get();
    }

    private DownloadManager dm(install a) {
        return (DownloadManager) a.getSystemService(install.DOWNLOAD_SERVICE);
    }

    @Test
    public void downloadsTheAppWithTheLogin() {
        // With no stored login, both login parameters default to no.
        assertTrue(shadowOf(shadowOf(dm(open())).getRequest(0)).getUri().toString().endsWith("?id=42&user_name=no&user_password=no"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uname", "a b").putString("upass", "p&q").commit();
        // Index 1 is used because the earlier open() already enqueued request 0. The stored values
        // arrive form-encoded (space as +, & as %26) on an https download path.
        ShadowRequest r = shadowOf(shadowOf(dm(open())).getRequest(1));
        assertEquals("https://www.apphub.example/mobileAPP/download?id=42&user_name=a+b&user_password=p%26q", r.getUri().toString());
        assertTrue(r.getDestination().getPath().matches(".*/AHtemp/\\d+\\.apk"));
        assertEquals("App wird heruntergeladen. Bitte warten...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheInstallerWhenTheDownloadCompletes() {
        install a = open();
        shadowOf(shadowOf(dm(a)).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Idling the main looper delivers the broadcast before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(dm(a).getUriForDownloadedFile(0), i.getData());
        assertTrue(a.isFinishing());
    }
}
