package com.evdalin.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

@SuppressWarnings({"null", "WeakerAccess"})
public abstract class ActivityUtils {
    public static int mutablePendingIntent = PendingIntent.FLAG_MUTABLE;

    private static final AtomicInteger nextResultCode = new AtomicInteger(0);
    private static final Map<Integer, ActivityResultHandler> activityResultMap = new ConcurrentHashMap<>();
    private static final Map<Integer, PermissionResultHandler> permissionResultMap = new ConcurrentHashMap<>();
    private static List<ApplicationInfo> packageList;

    public interface ActivityResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    public interface PermissionResultHandler {
        void onPermissionResult(boolean result);
    }

    /**
     * Activity extension to await a result
     *
     * @param worker A contract on how to complete
     * @param <T>    The expected return type
     * @param <E>    The expected exception type
     * @return The result of the async call
     * @throws E             Forwards any errors
     * @throws InterruptedIOException If interrupted or timed out
     */
    public static <T, E extends Throwable> T await(BiConsumer<Consumer<T>, Consumer<E>> worker) throws E, InterruptedIOException {
        try {
            // Integer.MAX_VALUE milliseconds is about 24.8 days, so this waits in practice until a
            // callback runs or the thread is interrupted.
            return await(worker, Integer.MAX_VALUE);
        } catch (TimeoutException | InterruptedException t) {
            throw new InterruptedIOException();
        }
    }

    /**
     * Activity extension to await a result or timeout
     *
     * @param worker        A contract on how to complete
     * @param timeoutMillis The timeout to wait for
     * @param <T>           The expected return type
     * @param <E>           The expected exception type
     * @return The result of the async call
     * @throws E              Forwards any errors
     * @throws InterruptedException Forwards any InterruptedException
     * @throws TimeoutException     If the timeout expires
     */
    public static <T, E extends Throwable> T await(BiConsumer<Consumer<T>, Consumer<E>> worker, int timeoutMillis) throws E, InterruptedException, TimeoutException {
        // Only the first callback opens the latch. If the worker calls both callbacks, a stored
        // error takes precedence over a stored result. A callback may run synchronously inside
        // accept(), in which case the wait below returns at once.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<T> ret = new AtomicReference<>();
        AtomicReference<E> err = new AtomicReference<>();
        worker.accept(
                result -> {
                    ret.set(result);
                    latch.countDown();
                },
                error -> {
                    err.set(error);
                    latch.countDown();
                });
        if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS))
            throw new TimeoutException();
        // An error callback given null cannot be told apart from success, and the stored result,
        // possibly null, is returned.
        if (err.get() != null)
            throw err.get();
        return ret.get();
    }

    /**
     * Start an activity and forward the result
     *
     * @param activity      The Activity to start from
     * @param intent        The Intent to start
     * @param resultHandler Consumer for result values
     */
    public static void startActivity(Activity activity, Intent intent, ActivityResultHandler resultHandler) {
        // Codes keep the low 16 bits of a shared counter under a fixed high pattern, e.g. counter
        // 1 gives 0x71110001. After 65536 requests the codes repeat, and put replaces any handler
        // still pending under the same code.
        int requestCode = ((nextResultCode.incrementAndGet() & 0xffff) | 0x71110000);
        // The handler is registered before launching so a fast result already finds it.
        activityResultMap.put(requestCode, resultHandler);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Start an activity using URI build from scheme and request code and forward the result
     *
     * @param activity      The Activity to start from
     * @param scheme        Scheme to use
     * @param intentFactory Factory for new Intent
     * @param resultHandler Consumer for result values
     */
    public static void startActivityForUri(Activity activity, String scheme, Function<Uri, Intent> intentFactory, ActivityResultHandler resultHandler) {
        int requestCode = ((nextResultCode.incrementAndGet() & 0xffff) | 0x71110000);
        // The request code travels as the URI authority, in decimal. onNewIntent reads it back
        // from the host of the returned data.
        Uri intentUri = new Uri.Builder().scheme(scheme).authority(Integer.toString(requestCode)).build();
        Intent intent = intentFactory.apply(intentUri);
        activityResultMap.put(requestCode, resultHandler);
        activity.startActivity(intent);
    }

    /**
     * Request a permission
     *
     * @param activity          The Activity to request from
     * @param permission        Permission to request
     * @param permissionHandler Consumer for request result
     */
    public static void requestPermission(Activity activity, String permission, PermissionResultHandler permissionHandler) {
        // When the permission is already granted, the handler runs synchronously on the caller's
        // thread and nothing is registered.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            permissionHandler.onPermissionResult(true);
        } else {
            int requestCode = ((nextResultCode.incrementAndGet() & 0xffff) | 0x71110000);
            permissionResultMap.put(requestCode, permissionHandler);
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * Forward onActivityResult intents to registered consumers
     */
    public static boolean onActivityResult(ExecutorService executor, int requestCode, int resultCode, final Intent data) {
        // Removal means each handler runs at most once. Results for unknown codes return false so
        // the caller can handle them.
        ActivityResultHandler ao = activityResultMap.remove(requestCode);
        if (ao != null) {
            executor.execute(() -> ao.onActivityResult(resultCode, data));
            return true;
        }
        return false;
    }

    /**
     * Forward onNewIntent intents to registered consumers
     */
    public static boolean onNewIntent(ExecutorService executor, String scheme, Intent data, boolean defaultResult) {
        Uri uri = data.getData();
        if (uri == null || !scheme.equals(uri.getScheme())) {
            return false;
        }
        // A URI with the scheme but no host carries no request code, and the caller decides the
        // outcome.
        if (uri.getHost() == null) {
            return defaultResult;
        }
        // A host that is not a decimal number carries no request code of ours.
        ActivityResultHandler ao;
        try {
            ao = activityResultMap.remove(Integer.parseInt(uri.getHost()));
        } catch (NumberFormatException e) {
            return false;
        }
        if (ao != null) {
            executor.execute(() -> ao.onActivityResult(Activity.RESULT_OK, data));
            return true;
        }
        return false;
    }

    /**
     * Forward requestPermissions result to registered consumers
     */
    public static boolean onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        PermissionResultHandler po = permissionResultMap.remove(requestCode);
        if (po != null) {
            // Only the first permission is considered. An empty result array, as when the request
            // is cancelled, counts as denied. Unlike activity results, this handler runs on the
            // calling thread.
            po.onPermissionResult(grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            return true;
        }
        return false;
    }

    /**
     * Query if an external package exists
     *
     * @param context     The Context to request from
     * @param packageName The package name to lookup
     * @return True only if the package is reachable
     */
    public static synchronized boolean hasPackage(Context context, String packageName) {
        // The list is loaded once per process, so packages installed later are not seen. The
        // synchronized modifier keeps the lazy load single.
        if (packageList == null) {
            packageList = context.getPackageManager().getInstalledApplications(0);
        }
        return packageList.stream().anyMatch(r -> packageName.equals(r.packageName));
    }
}
