/*
 * Both executeHttpRequest overloads pass their call's execute and cancel methods to one helper.
 * The helper submits the request to a shared cached pool, which makes threads as needed and reuses
 * idle ones, and then blocks on the Future. Errors from the call reach the caller as their own
 * type where possible. escapeQueryValue stands apart, a URL encoder that falls back to the raw
 * value.
 */
package com.pelladex.client.util;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs HTTP calls so that interrupting the calling thread cancels them: the call executes on a
 * worker thread while the caller waits; an interrupt cancels the call and throws
 * InterruptedException.
 */
public class HttpUtils {

    private static final String LOG_TAG = HttpUtils.class.getSimpleName();

    // Daemon threads: a waiting call never keeps the process alive
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, LOG_TAG);
        thread.setDaemon(true);
        return thread;
    });

    public static <T> Response<T> executeHttpRequest(String logTag, Call<T> call)
            throws IOException, InterruptedException {
        return execute(logTag, call::execute, call::cancel);
    }

    public static okhttp3.Response executeHttpRequest(String logTag, okhttp3.Call call)
            throws IOException, InterruptedException {
        return execute(logTag, call::execute, call::cancel);
    }

    /**
     * URL-encodes a query value (UTF-8) for a query parameter that is marked as encoded.
     */
    public static String escapeQueryValue(String logTag, String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(logTag, "Escaping of query value failed!", e);
            // Every Java platform must support UTF-8, so this fallback is not expected to run; if
            // it did, the value would go out unencoded.
            return value;
        }
    }

    /* Helpers */

    private static <R> R execute(String logTag, Callable<R> request, Runnable cancel)
            throws IOException, InterruptedException {
        Future<R> future = sExecutor.submit(request);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Log.d(logTag, "HTTP request was interrupted. Canceling it.");
            // The call is cancelled first because a thread blocked in socket I/O does not wake on
            // interrupt alone; future.cancel(true) then interrupts the worker.
            cancel.run();
            future.cancel(true);
            // Rethrowing lets callers tell cancellation apart from communication errors, as
            // CheckAppUpdateTask does.
            throw e;
        } catch (ExecutionException e) {
            // Rethrow what the call threw
            Throwable cause = e.getCause();
            // An IOException is rethrown as itself, so callers see the same type that a direct
            // execute would throw.
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            // A Callable may throw any checked Exception; the ones that are not IOExceptions are
            // wrapped so they fit this method's throws list.
            throw new IOException(cause);
        }
    }
}
