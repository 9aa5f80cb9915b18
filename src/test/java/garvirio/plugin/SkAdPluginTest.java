/*
 * Checks the plugin end to end through Cordova's PluginManager, using the load and exec helpers
 * from SkAdPluginExample with a Robolectric activity and a mock WebView. setUp builds a fresh
 * activity, mock and manager before each test, so loading the plugin has already happened when a
 * test starts. The wake-lock tests inspect the lock Robolectric recorded and drive the lifecycle
 * through the manager. The action tests decode the JSON message that exec captured from the
 * WebView.
 */
package garvirio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Locale;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SkAdPluginTest {

    /**
     * Rebuilt by setUp before every test; the mock WebView is where exec waits for each answer.
     */
    private AppCompatActivity activity;
    private CordovaWebView webView;
    private PluginManager pluginManager;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        webView = mock(CordovaWebView.class);
        pluginManager = SkAdPluginExample.load(new CordovaInterfaceImpl(activity), webView);
    }

    /**
     * The callback id is action plus args, so each answer is matched on the WebView by that id,
     * with a ten-second wait.
     */
    private PluginResult exec(String action, String args) {
        return SkAdPluginExample.exec(pluginManager, webView, action, args);
    }

    @Test
    public void loadAcquiresFullWakeLock() {
        // No action runs here: loading the plugin in setUp is enough for the lock to be recorded
        // and held.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The flags are read from the lock's private field by reflection, and the test checks the
        // plugin's exact value.
        assertEquals(26, (int) ReflectionHelpers.getField(lock, "mFlags"));
    }

    @Test
    public void pauseReleasesAndResumeReacquiresSameLock() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The host resumes the activity after it has loaded the plugin.
        pluginManager.onResume(false);
        // Pausing must release the lock, and resuming must take it again.
        pluginManager.onPause(false);
        assertFalse(lock.isHeld());
        pluginManager.onResume(false);
        assertTrue(lock.isHeld());
        // assertSame shows that resume reuses the same lock object and does not create a new one.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void destroyReleasesLock() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        pluginManager.onDestroy();
        assertFalse(lock.isHeld());
        // The plugin also drops its own reference to the lock. getPlugin returns the instance
        // loaded in setUp.
        assertNull(ReflectionHelpers.getField(pluginManager.getPlugin("SkAdPlugin"), "wakeLock"));
    }

    @Test
    public void unknownActionIsInvalid() {
        PluginResult result = exec("noSuchAction", "[]");
        // getStatus returns an int, so the enum is compared by ordinal. The message is
        // JSON-encoded, which is why the expected text carries quotes.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
        assertEquals("\"Invalid action\"", result.getMessage());
    }

    @Test
    public void getCountryAnswersDeviceValuesAndPlaceholderForEmpty() throws Exception {
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        telephony.setNetworkCountryIso("de");
        // An empty SIM value comes back as "--", while the locale country follows the default set
        // on the next line.
        telephony.setSimCountryIso("");
        Locale.setDefault(Locale.JAPAN);
        JSONObject answer = new JSONObject(exec("getCountry", "[]").getMessage());
        assertEquals("de", answer.getString("networkCountry"));
        assertEquals("--", answer.getString("simCountry"));
        assertEquals("JP", answer.getString("localeCountry"));
    }

    @Test
    public void isPackageInstalledLooksThePackageUp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "some.package";
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(new JSONObject(exec("isPackageInstalled", "[\"some.package\"]").getMessage()).getBoolean("installed"));
    }

    @Test
    public void isPackageInstalledAnswersFalseForUnknownAndEmptyNames() throws Exception {
        assertFalse(new JSONObject(exec("isPackageInstalled", "[\"no.such.package\"]").getMessage()).getBoolean("installed"));
        // An empty package name answers false, the same as an unknown one.
        assertFalse(new JSONObject(exec("isPackageInstalled", "[\"\"]").getMessage()).getBoolean("installed"));
    }

    @Test
    public void getGAIDAnswersUnavailableWithoutPlayServices() throws Exception {
        // Without the static mock used below, the answer carries an empty gaid and available
        // false.
        JSONObject answer = new JSONObject(exec("getGAID", "[]").getMessage());
        assertEquals("", answer.getString("gaid"));
        assertFalse(answer.getBoolean("available"));
    }

    @Test
    public void getGAIDAnswersTheClientsId() throws Exception {
        // A static mock holds on its own thread only: Cordova's pool runs the task on this one.
        pluginManager = SkAdPluginExample.load(
                new CordovaInterfaceImpl(activity, MoreExecutors.newDirectExecutorService()), webView);
        // Closing the static mock at the end of the try block keeps it from affecting other tests.
        try (MockedStatic<AdvertisingIdClient> client = mockStatic(AdvertisingIdClient.class)) {
            // The stub answers only when the call is made with this activity as its argument.
            client.when(() -> AdvertisingIdClient.getAdvertisingIdInfo(activity))
                    .thenReturn(new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false));
            JSONObject answer = new JSONObject(exec("getGAID", "[]").getMessage());
            assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", answer.getString("gaid"));
            assertTrue(answer.getBoolean("available"));
        }
    }
}
