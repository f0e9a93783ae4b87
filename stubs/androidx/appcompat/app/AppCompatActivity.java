// Stand-in for AndroidX AppCompat: the real classes need the resources of a Gradle build, which this
// Maven build has not. Cordova's CordovaInterfaceImpl only needs a plain Activity under this name.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
