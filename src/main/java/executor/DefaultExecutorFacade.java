/*
 * Implements ExecutorFacade with two sides. Main-thread work is posted to a Handler on the main
 * Looper. Background work goes to a SerialExecutor wrapping the executor passed in. That same
 * SerialExecutor is handed to n0_2.b to produce the H_2 dispatcher, so the IO executor and the
 * dispatcher are backed by one object. executeOnMainThread delegates to ExecutorFacadeDefaults.
 */
package executor;

import network.compat.SerialExecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import t8.H_2;
import t8.n0_2;

public class DefaultExecutorFacade implements ExecutorFacade{
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor mainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            // post always queues the runnable, even when the caller is already on the main thread.
            mainHandler.post(runnable);
        }
    };
    private final H_2 dispatcher;
    private final SerialExecutor serialExecutor;

    // 建構子接收外部傳入的執行器
    public DefaultExecutorFacade(Executor executor){
        // Built before the dispatcher, which is created from it on the next line.
        this.serialExecutor = new SerialExecutor(executor);
        this.dispatcher = n0_2.b(serialExecutor);
    }

    @Override
    public Executor getMainExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public void executeOnMainThread(Runnable runnable) {
        ExecutorFacadeDefaults.executeOnMainThread(this, runnable);
    }

    @Override
    public H_2 getCoroutineDispatcher() {
        return dispatcher;
    }
    @Override
    public SerialExecutor getIoExecutor() {
        return serialExecutor;
    }
}
