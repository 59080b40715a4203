/*
 * Stand-in for the part of the Android system that Robolectric (the host here) leaves to its caller:
 * it runs the services the app starts and connects the services it binds. Used by the start command
 * and the tests; no class of the app is replaced.
 */
package com.pelladex.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AndroidSystem {

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApplication = shadowOf(mApplication);
    private final Map<String, Service> mServices = new HashMap<>();
    private final Set<String> mBoundServices = new HashSet<>();
    private int mStartId = 0;

    /** Connects the app's bound services: a bindService call then reaches the running service. */
    public AndroidSystem(Class<?>... boundServices) {
        for (Class<?> cls : boundServices) {
            Intent intent = new Intent(mApplication, cls);
            // Each listed service is created and its onBind called once, here, before any client
            // binds. On Android onBind runs when a client first binds, and this stub never calls
            // onUnbind or onDestroy.
            IBinder binder = service(intent).onBind(intent);
            mShadowApplication.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            mBoundServices.add(cls.getName());
        }
    }

    private Service service(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = mServices.get(component.getClassName());
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(component.getClassName(), service);
        }
        return service;
    }

    /** Runs the main looper's due tasks and every service start the app asked for, until none is left. */
    public void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = mShadowApplication.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.getComponent() == null || mApplication.getPackageManager().resolveService(intent, 0) == null) {
                throw new IllegalStateException("Service not in the manifest: " + intent);
            }
            // Robolectric records a bindService call as a start too: a bind is no start command
            if (intent.getAction() == null && mBoundServices.contains(intent.getComponent().getClassName())) {
                continue;
            }
            // The value onStartCommand returns is dropped and flags are always 0. Android uses
            // that value to decide whether a killed service is started again.
            service(intent).onStartCommand(intent, 0, ++mStartId);
        }
    }

    /** Runs the system until the condition holds, while the app's threads work; false on time-out. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the app's background work settle: runs the system for the given time. */
    public void settle(long millis) {
        waitFor(() -> false, millis);
    }

    public <T extends Service> T getService(Class<T> cls) {
        return cls.cast(service(new Intent(mApplication, cls)));
    }
}
