package com.welverix.knowledgetoolkit;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;

/** What a device does at app start that Robolectric does not. */
final class DeviceStartup {
    private DeviceStartup() {}

    /**
     * Robolectric does not start the manifest's providers, so start androidx.startup's
     * InitializationProvider as a device would (it runs WorkManagerInitializer from its meta-data).
     * WorkManager and AppInitializer are JVM-wide singletons that outlive Robolectric's per-test
     * Application, so clear them first: each test then gets a WorkManager on its own Application.
     */
    static void run() {
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        if (previous != null) {
            previous.getWorkDatabase().close(); // else CloseGuard complains when it is collected
        }
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.welverix.knowledgetoolkit.androidx-startup");
    }

    private static void clearStatic(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
