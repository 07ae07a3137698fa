/*
 * Base for the activity tests. Before each test it launches PlasmaActivity with the package's
 * launch intent and notes its Projects folder. ask runs cadAction on its own thread as a
 * FutureTask. until, dialog and result run the main looper so that work the caller posts there can
 * happen, failing after ten seconds.
 */
package com.jalnerex.alpha;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts PlasmaActivity as the launcher would before each test, and plays the native CAD program's calling thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    ActivityController<PlasmaActivity> controller;
    PlasmaActivity activity;
    File projects;

    @Before public void launch() { controller = start(); activity = controller.get(); projects = new File(activity.getFilesDir(), "Projects"); }

    static ActivityController<PlasmaActivity> start() {
        return Robolectric.buildActivity(PlasmaActivity.class,
            RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalnerex.alpha")).setup();
    }

    static FutureTask<String> ask(PlasmaActivity activity, String action, String payload) {
        // The task keeps cadAction's answer or exception; get in result rethrows an exception
        // wrapped in ExecutionException.
        FutureTask<String> caller = new FutureTask<>(() -> activity.cadAction(action, payload));
        new Thread(caller, "native caller").start();
        return caller;
    }

    /** Runs the main looper until the condition holds, as the UI thread would between frames. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs tasks queued on the main looper, and the 2 ms park gives the caller
            // thread time to queue more before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(2_000_000);
        }
    }

    static AlertDialog dialog() {
        // Requiring isShowing stops an earlier, dismissed dialog from counting as the new one.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String result(FutureTask<String> caller) throws Exception { until(caller::isDone); return caller.get(); }
}
