/* Stand-in for the library class of this name (tests only): just the members the test app classes use. */
package okhttp3;

public interface Call {
}
