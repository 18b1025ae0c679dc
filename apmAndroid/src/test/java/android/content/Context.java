/* Stand-in for the Android SDK class of this name (tests only): just the members the test app classes use. */
package android.content;

public abstract class Context {
}
