/*
 * A callback that receives one result of type T.
 */
package app.useragent;

public interface ResultCallback<T> {
   void onResult(T result);
}
