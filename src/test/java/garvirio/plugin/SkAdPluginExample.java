package garvirio.plugin;

import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does the host's part: registers the plugin from plugin.xml as a Cordova app does, lets Cordova load it
 * and hands it the action in -Daction with the JSON array in -Dargs. A mock WebView takes the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SkAdPluginExample {

    static PluginManager load(CordovaInterfaceImpl cordova, CordovaWebView webView) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // FileReader resolves plugin.xml against the working directory, so the test must run from
        // the folder holding it.
        parser.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(parser);
        PluginManager pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
        // The wake-lock tests expect the plugin to exist once this returns, before any exec.
        pluginManager.init();
        return pluginManager;
    }

    /** Hands the action to Cordova and waits for the answer, which may come from Cordova's thread pool. */
    static PluginResult exec(PluginManager pluginManager, CordovaWebView webView, String action, String args) {
        // The id ties the answer to this call: getCountry with [] gives getCountry[], which the
        // verify below matches.
        String callbackId = action + args;
        pluginManager.exec("SkAdPlugin", action, callbackId, args);
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // Fails if no answer for this id arrives within 10 s, or if more than one arrives.
        verify(webView, timeout(10000)).sendPluginResult(result.capture(), eq(callbackId));
        return result.getValue();
    }

    @Test
    public void run() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CordovaWebView webView = mock(CordovaWebView.class);
        PluginManager pluginManager = load(new CordovaInterfaceImpl(activity), webView);
        PluginResult result = exec(pluginManager, webView, System.getProperty("action", "getCountry"),
                System.getProperty("args", "[]"));
        // getStatus gives the ordinal, so values() turns it back into the name.
        System.out.println(PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
    }
}
