/* Stand-in for the Android SDK class of this name (tests only): just the members the test app classes use. */
package android.app;

import android.content.Context;

public class Application extends Context {
    public void onCreate() {
    }

    protected void attachBaseContext(Context base) {
    }
}
