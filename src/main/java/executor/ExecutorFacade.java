/*
 * Declares the executors a component can use: main-thread execution, an H_2 coroutine dispatcher
 * and a serial IO executor.
 */
package executor;

import java.util.concurrent.Executor;

import t8.H_2;

public interface ExecutorFacade {

    //主執行緒
    Executor getMainExecutor();
    void executeOnMainThread(Runnable runnable);

    H_2 getCoroutineDispatcher();

    SerialTaskExecutor getIoExecutor();
}
