package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Runs the app as a device does: from its launcher, with the main looper and background work driven. */
final class App {
    private App() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launcher → SplashActivity → MainActivity, with the device's start-up providers. */
    static MainActivity launch() {
        DeviceStartup.run();
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        Activity splash = start(launcher);
        MainActivity main = start(shadowOf(splash).getNextStartedActivity());
        waitFor(() -> main.getLvItems().getAdapter() != null);
        idle();
        return main;
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        assertNotNull("no activity was started", intent);
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(c, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that `from` asked for with startActivityForResult; returns it. */
    static <T extends Activity> T startForResult(Activity from, int requestCode) {
        ShadowActivity.IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no activity was started for a result", i);
        if (i.requestCode != requestCode) {
            fail("request code " + i.requestCode + ", expected " + requestCode);
        }
        return start(i.intent);
    }

    /** Hands the result that `child` finished with back to `parent`. */
    static void returnResult(Activity child, Activity parent, int requestCode) {
        ShadowActivity s = shadowOf(child);
        shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), s.getResultCode(), s.getResultIntent());
        idle();
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    /** Drives the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    /** Put in place of a list adapter's own list: notes each thread that adds to it or replaces in it. */
    static final class Watched<T> extends ArrayList<T> {
        private final Set<Thread> writers = ConcurrentHashMap.newKeySet();

        Watched(Collection<T> items) {
            super(items);
        }

        @Override
        public boolean add(T item) {
            writers.add(Thread.currentThread());
            return super.add(item);
        }

        @Override
        public boolean addAll(Collection<? extends T> items) {
            writers.add(Thread.currentThread());
            return super.addAll(items);
        }

        @Override
        public T set(int i, T item) {
            writers.add(Thread.currentThread());
            return super.set(i, item);
        }

        /** Changed, and on the main (UI) thread alone. */
        boolean changedOnUiThreadOnly() {
            return writers.equals(Collections.singleton(Looper.getMainLooper().getThread()));
        }
    }

    /** What a list adapter announces: "+inserted -removed" rows. */
    static final class Announced extends RecyclerView.AdapterDataObserver {
        private int inserted;
        private int removed;

        @Override
        public void onItemRangeInserted(int start, int count) {
            inserted += count;
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            removed += count;
        }

        @Override
        public String toString() {
            return "+" + inserted + " -" + removed;
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
