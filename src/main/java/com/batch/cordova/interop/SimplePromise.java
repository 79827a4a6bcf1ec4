package com.batch.cordova.interop;

import java.util.ArrayDeque;

/**
 * Simple Java promise with batch wrapper-like interface
 * @param <T> The parameter of the then method
 */
public class SimplePromise<T> {

    /**
     * Called once per queued or late-registered callback with the resolved value.
     */
    public interface ThenRunnable<T> {
        void run(T param);
    }

    public interface DeferredResultExecutorRunnable<T> {
        void run(SimplePromise<T> deferred);
    }

    public interface ExecutorRunnable<T> {
        T run();
    }

    private boolean resolved = false;
    private T resolvedValue = null;

    /**
     * Callbacks are pushed to the front and taken from the back, so they run in registration
     * order.
     */
    private ArrayDeque<ThenRunnable<T>> thenQueue = new ArrayDeque<>(1);

    public SimplePromise() {

    }

    /**
     * Construct a promise using a DeferredResultExecutorRunnable
     * @param runnable
     */
    public SimplePromise(DeferredResultExecutorRunnable<T> runnable) {
        // The executor runs synchronously inside the constructor and may resolve now or keep the
        // promise to resolve later.
        runnable.run(this);
    }

    /**
     * Construct a promise using an ExecutorRunnable
     * @param runnable
     */
    public SimplePromise(ExecutorRunnable<T> runnable) {
        T result = runnable.run();
        this.resolve(result);
    }

    /**
     * Returns an already resolved promise
     * @param param The result of the promise
     */
    public static <T> SimplePromise<T> resolved(T param) {
        SimplePromise<T> promise = new SimplePromise<>();
        promise.resolve(param);
        return promise;
    }

    public void resolve(T param) {
        synchronized (this) {
            // Only the first resolve counts; later values are ignored.
            if (resolved) {
                return;
            }

            resolved = true;
            resolvedValue = param;

            while (!thenQueue.isEmpty()) {
                ThenRunnable<T> runnable = thenQueue.removeLast();
                // Callbacks run while holding the lock, so a concurrent then() waits until the
                // queue is drained.
                runnable.run(param);
            }
        }
    }

    public synchronized SimplePromise<T> then(ThenRunnable<T> action) {
        if (resolved) {
            // Already resolved, so the action runs immediately on the caller's thread.
            action.run(resolvedValue);
        } else {
            thenQueue.push(action);
        }

        return this;
    }
}
