/*
 * Drives the app's start through Robolectric. launch resolves the launcher activity from the
 * package manager, builds it and settles the main looper; screenshot renders the decor view to a
 * PNG. The three tests check which fragment the "content" tag holds for the phone and tablet
 * qualifiers, and that an announced update shows a prompt whose button opens the store. The other
 * test classes reuse launch, settle and screenshot.
 */
package com.jaltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, as Android does it: the Application from the manifest, then the MAIN /
 * LAUNCHER activity, against the publisher stand-in; a picture of the first screen goes to
 * target/screens. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends PublisherTestBase {

    /** Starts the launcher activity that the manifest names, and lets the first screen load. */
    public static FragmentActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fails early if Robolectric did not create the manifest's Application class.
        assertTrue(context instanceof JaltetixApplication);
        // Limiting the query to the app's own package keeps launcher activities of other packages
        // out of the resolution.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // resolveActivity returns null when the manifest declares no MAIN/LAUNCHER activity, and
        // the next assertion reports that.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity", launcher);
        // Making the intent explicit gives the activity an intent naming its own component, as a
        // launch by Android would.
        intent.setClassName(context, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() drives create, start, resume and visible. The cast assumes the launcher is a
        // FragmentActivity and throws ClassCastException otherwise.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Idles the main looper until background work (network, images) has had time to land. */
    public static void settle() throws InterruptedException {
        // Forty rounds of idle plus a 50 ms sleep give background threads at least two seconds to
        // post their results to the main looper, where idle runs them.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays the decor out at the display size explicitly, so drawing does not
        // depend on an earlier layout pass.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screens.dir system property overrides the output directory, which defaults to
        // target/screens.
        File out = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        // Creates the directory on first use; FileOutputStream fails if the directory is missing.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Printing the absolute path lets the run's log point to each picture.
        System.out.println("screen: " + out.getAbsolutePath());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void startShowsFeaturedCoversOnPhone() throws Exception {
        FragmentActivity activity = launch();
        // The main screen sits in the fragment tagged "content"; the phone configuration is
        // expected to put FeaturedCoverFragment there.
        Fragment content = activity.getSupportFragmentManager().findFragmentByTag("content");
        assertNotNull(content);
        // Compares simple names and passes the found name as the message, so a failure shows which
        // fragment was there instead.
        assertTrue(content.getClass().getSimpleName(), content.getClass().getSimpleName().equals("FeaturedCoverFragment"));
        screenshot(activity, "start-phone");
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void startShowsFeaturedCoversOnTablet() throws Exception {
        FragmentActivity activity = launch();
        Fragment content = activity.getSupportFragmentManager().findFragmentByTag("content");
        assertNotNull(content);
        // The large landscape qualifier is expected to select the tablet variant,
        // FeaturedCoverTabFragment.
        assertTrue(content.getClass().getSimpleName(), content.getClass().getSimpleName().equals("FeaturedCoverTabFragment"));
        screenshot(activity, "start-tablet");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void startShowsTheUpdatePromptWhenThePublisherAnnouncesOne() throws Exception {
        // sServer is shared by every test in the class, so finally resets the announced update to
        // keep it out of the other tests.
        sServer.setUpdateState("available");
        try {
            FragmentActivity activity = launch();
            Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("settings");
            assertNotNull("no update prompt", settings);
            // The prompt's page is a child fragment of the settings fragment, under the tag
            // dialog_content.
            Fragment page = settings.getChildFragmentManager().findFragmentByTag("dialog_content");
            assertTrue(page.getClass().getSimpleName(), page instanceof com.jaltetix.fragment.UpdateFragment);
            page.getView().findViewById(R.id.btn_update).performClick();
            // getNextStartedActivity returns the intent that the button started, without running
            // it.
            Intent store = shadowOf(activity).getNextStartedActivity();
            // The store link carries the app's package id.
            assertEquals("market://details?id=com.jaltetix.coloursmagazine", store.getDataString());
        } finally {
            sServer.setUpdateState(null);
        }
    }
}
