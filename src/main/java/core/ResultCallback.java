/*
 * One-value callback; ImeiProvider hands its IMEI, or null, through it.
 */
package core;

public interface ResultCallback<T> {
    void onResult(T result);
}
