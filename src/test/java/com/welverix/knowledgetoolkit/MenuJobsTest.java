/*
 * Launches the main activity fresh for each test and drives its toolbar menu: help, about, rate
 * this app, and upgrade to premium. Before each launch, setUp clears the static topic lists and
 * the premium purchase flag; these are statics, so they would otherwise carry over between tests.
 * Started activities are checked through Robolectric's recorded intents, and toasts through
 * ShadowToast.
 */
package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welverix.knowledgetoolkit.ui.activity.AboutActivity;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.HelpActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Main-menu jobs of the topics screen (issue 6, jobs 10-12; the billing stand-in of issue 5). */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private MainActivity main;

    /**
     * Clearing happens before launch, so the menu is built with nothing purchased.
     */
    @Before
    public void setUp() {
        MainActivity.getTopics().clear();
        MainActivity.getTopicList().clear();
        BaseActivity.getPremiumSku().setPurchased(false);
        main = App.launch();
    }

    @Test
    public void helpAndAbout() {
        shadowOf(main).clickMenuItem(R.id.action_help);
        HelpActivity help = App.start(shadowOf(main).getNextStartedActivity());
        CharSequence text = ((TextView) help.findViewById(R.id.help)).getText();
        assertTrue(text.toString().startsWith("Getting started"));
        // The help text must show no markup, and its nine items must each carry a BulletSpan.
        assertFalse(text.toString().contains("<"));
        assertEquals(9, ((Spanned) text).getSpans(0, text.length(), BulletSpan.class).length);

        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = App.start(shadowOf(main).getNextStartedActivity());
        assertEquals("About", about.getSupportActionBar().getSubtitle().toString());
        assertEquals(main.getString(R.string.about_text), ((TextView) about.findViewById(R.id.about)).getText().toString());
    }

    @Test
    public void rateThisAppOpensTheMarket() {
        shadowOf(main).clickMenuItem(R.id.action_rate_this_app);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link names the app's own package.
        assertEquals("market://details?id=com.welverix.knowledgetoolkit", market.getDataString());

        // No market app on the device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_rate_this_app);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Unable to reach market app", ShadowToast.getTextOfLatestToast());
    }

    /** Issue 5: from the launcher the app connects to the billing stand-in; its flow ends unpaid. */
    @Test
    public void upgradeToPremiumEndsUnpaidAndTheItemStays() {
        // The splash screen re-installed the launcher shortcut to itself on the way.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The broadcasts come in order: uninstall the old shortcut first, then install the new
        // one.
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(0).getAction());
        Intent install = sent.get(1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals(main.getString(R.string.app_name), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the splash screen by class name.
        assertEquals(SplashActivity.class.getName(), shortcut.getComponent().getClassName());

        // Had the connection, the sku query or the purchase query failed, the item would be hidden.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_upgrade_to_premium).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_upgrade_to_premium);
        App.idle();
        // The purchase flow ends without payment, so the premium flag stays false and the item
        // stays in the menu.
        assertFalse(BaseActivity.getPremiumSku().isPurchased());
        assertTrue(toolbar.getMenu().findItem(R.id.action_upgrade_to_premium).isVisible());
    }
}
