// Stand-in for AndroidX AppCompat's AppCompatActivity, which Cordova 14 hands to plugins: the appcompat
// AAR cannot be resolved by Maven, and the plugin only calls android.app.Activity's own methods on it.
package androidx.appcompat.app;

/**
 * Unlike AndroidX's, which extends FragmentActivity, this adds nothing.
 */
public class AppCompatActivity extends android.app.Activity {
}
