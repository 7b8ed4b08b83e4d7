/*
 * Declares a source that hands back a value of type R from get.
 */
package app.provider;

public interface Provider<R> {
    R get();
}
