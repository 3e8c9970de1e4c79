package app.useragent;

/**
 * Single-method callback that receives a result of any type.
 */
public interface ResultCallback {
   void onResult(Object result);
}
