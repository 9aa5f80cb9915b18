package garvirio.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkAdPlugin extends CordovaPlugin {

    private static final String TAG = "GarviRio";

    /**
     * Never read or written.
     */
    private final ArrayList<PluginResult> eventQueue = new ArrayList<PluginResult>();
    private CallbackContext readyCallbackContext = null;

    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "Initialize plugin");
        // Must be set before acquire runs, since acquire calls newWakeLock on it.
        powerManager = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
        acquire(PowerManager.FULL_WAKE_LOCK);
    }

    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback callbackContext used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, String.format("Execute %s", action));

        // Unknown actions fall through to false, which Cordova reports to JavaScript as an invalid
        // action.
        switch (action) {
            case "isPackageInstalled":
                return isPackageInstalled(callbackContext, args.optString(0));
            case "getGAID":
                return getGAID(callbackContext);
            case "getCountry":
                return getCountry(callbackContext);
        }

        return false;
    }

    private boolean isPackageInstalled(CallbackContext callbackContext, final String packageName) {
        JSONObject result = new JSONObject(new HashMap<String, Object>() {{
            try {
                cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);
                put("installed", true);
            } catch (PackageManager.NameNotFoundException e) {
                put("installed", false);
            }
        }});

        callbackContext.success(result);
        return true;
    }

    /**
     * Asks Google's client on Cordova's thread pool, because the client refuses the main thread.
     */
    private boolean getGAID(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject(new HashMap<String, Object>() {{
                    try {
                        put("gaid", AdvertisingIdClient.getAdvertisingIdInfo(cordova.getActivity()).getId());
                        put("available", true);
                    } catch (Exception e) {
                        Log.w(TAG, "Advertising id not available", e);
                        put("gaid", "");
                        put("available", false);
                    }
                }});

                callbackContext.success(result);
            }
        });


        return true;
    }

    private boolean getCountry(CallbackContext callbackContext) {
        final TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject result = new JSONObject(new HashMap<String, Object>() {{
            put("networkCountry", countryOrPlaceholder(telephonyManager.getNetworkCountryIso()));
            put("simCountry", countryOrPlaceholder(telephonyManager.getSimCountryIso()));
            put("localeCountry", countryOrPlaceholder(Locale.getDefault().getCountry()));
        }});

        callbackContext.success(result);
        return true;
    }

    /**
     * "--" where the device gives no country (no network, no SIM).
     */
    private static String countryOrPlaceholder(String country) {
        return TextUtils.isEmpty(country) ? "--" : country;
    }

    /**
     * Holds at most one wake lock: a second call while one is held returns
     * ILLEGAL_ACCESS_EXCEPTION without creating another.
     */
    private PluginResult acquire(int levelAndFlags) {
        PluginResult result;
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(levelAndFlags, "PowerManagementPlugin");
            try {
                wakeLock.acquire();
                result = new PluginResult(PluginResult.Status.OK);
            } catch (Exception e) {
                // Cleared on failure so a later call can try again instead of being refused as
                // already active.
                wakeLock = null;
                result = new PluginResult(PluginResult.Status.ERROR, "Can't acquire wake-lock - check your permissions!");
            }
        } else
            result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, "WakeLock already active - release first");
        return result;
    }

    private PluginResult release() {
        PluginResult result;
        if (wakeLock != null) {
            try {
                wakeLock.release();
                result = new PluginResult(PluginResult.Status.OK, "OK");
            } catch (Exception e) {
                result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, "WakeLock already released");
            }
            // Cleared even when release throws, so the next acquire always creates a fresh lock.
            wakeLock = null;
        } else
            result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, "No WakeLock active - acquire first");
        return result;
    }

    /**
     * The wake lock stays non-null while paused, so onResume re-acquires the same lock; release()
     * is the only path that clears it.
     */
    @Override
    public void onPause(boolean multitasking) {
        if (wakeLock != null) wakeLock.release();
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        // Re-acquires the lock released in onPause, so the screen is kept on only while the
        // activity is in the foreground. The first resume after initialize finds it already held.
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        super.onResume(multitasking);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
