/* Stand-in for the Android SDK class of this name (tests only): just the members the test app classes use. */
package android.app;

public class Activity extends android.content.Context {
    public android.view.View findViewById(int id) {
        return null;
    }
}
