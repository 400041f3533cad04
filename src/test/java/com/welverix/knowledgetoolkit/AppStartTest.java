/*
 * Launches the app from its launcher in Robolectric with native graphics on a fixed 360x640 dp
 * xhdpi screen. It prints the toolbar text and the topic rows, then checks that a fresh start
 * shows an empty Topics list. It also checks that the first start registered the unique daily
 * work. Finally it draws the window's decor view into a PNG under target/screenshots so the screen
 * can be inspected after the run.
 */
package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.welverix.knowledgetoolkit.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The start: the app launched from its launcher, the screen printed and written to target/screenshots/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherStartsTheTopicsScreen() throws Exception {
        MainActivity main = App.launch();

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Title: " + toolbar.getTitle() + " | Subtitle: " + toolbar.getSubtitle());
        ListView list = main.getLvItems();
        System.out.println("Rows: " + list.getAdapter().getCount());
        // Only rows the list has laid out as children are printed; on a fresh start the adapter
        // count asserted below is zero, so the loop prints nothing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.topic_list_name);
            System.out.println("  " + name.getText());
        }
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle().toString());
        assertEquals("Topics", toolbar.getSubtitle().toString());
        assertEquals(0, list.getAdapter().getCount());

        // The first start enqueues the daily work that sets the alarms again (its first run may
        // already have begun).
        List<WorkInfo> daily = WorkManager.getInstance(main).getWorkInfosForUniqueWork("lktk:daily").get();
        // Unique work keeps one entry per name, so exactly one entry is expected.
        assertEquals(1, daily.size());
        assertTrue(daily.get(0).getState() == WorkInfo.State.ENQUEUED || daily.get(0).getState() == WorkInfo.State.RUNNING);

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifiers fix;
        // drawing the root captures the toolbar and the list together.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/start.png");
        // mkdirs creates target/screenshots on the first run, and try-with-resources closes the
        // stream before the file length is read.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        // A non-empty file shows the PNG encoder wrote data.
        assertTrue(out.length() > 0);
    }
}
