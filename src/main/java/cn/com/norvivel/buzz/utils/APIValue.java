package cn.com.norvivel.buzz.utils;

/**
 * Marker of the classes that talk to the app's server; the URLs are written at each call.
 */
public interface APIValue {
}
