/*
 * An Executor that can also report whether the current thread is the main thread.
 */
package executor;

import java.util.concurrent.Executor;

public interface SerialTaskExecutor extends Executor {
    boolean isMainThread();
}
