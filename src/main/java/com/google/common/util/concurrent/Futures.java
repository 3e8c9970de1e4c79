/*
 * Attaches a callback to a future and reads the value of a finished future. addCallback wraps the
 * callback in CallbackListener and passes it with the executor to the future's l method. When the
 * listener runs, it reads the value through b and routes the outcome to the callback.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import base.Checks;

public abstract class Futures extends c_2 {

    public static void addCallback(d_2 future, com.google.common.util.concurrent.a_2 callback, Executor executor) {
        Checks.checkNotNull(callback);
        future.l(new CallbackListener(future, callback), executor);
    }

    public static Object b(Future future) throws ExecutionException {
        // b must be called only on a completed future; otherwise checkState fails with the future
        // in its message.
        Checks.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return e_2.a(future);
    }

    private static final class CallbackListener implements Runnable {
        final com.google.common.util.concurrent.a_2 callback;
        final Future future;

        CallbackListener(Future future, com.google.common.util.concurrent.a_2 callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override // java.lang.Runnable
        public void run() {
            Future future = this.future;
            Object value;
            try {
                value = Futures.b(future);
            } catch (ExecutionException e) {
                this.callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                this.callback.onFailure(e);
                return;
            }
            // Reached only after a successful read; being outside the try, an exception thrown
            // here is not sent to onFailure.
            this.callback.b(value);
        }

        @Override
        public String toString() {
            return base.ObjectStrings.toStringHelper(this).addValue(this.callback).toString();
        }
    }
}
