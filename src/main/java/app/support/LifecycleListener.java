/*
 * Declares a reset callback and a UI-clearing callback for implementers.
 */
package app.support;

public interface LifecycleListener {
  public void onReset();
  public void clearUi();
}
