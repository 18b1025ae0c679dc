/* Stand-in for the Android SDK class of this name (tests only): just the members the test app classes use. */
package android.webkit;

public class WebViewClient {
}
