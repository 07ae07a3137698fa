/*
 * Tests the open, save and confirm requests that cadAction answers to a caller thread. Each test
 * starts a request with ask, waits in Host.dialog for the resulting AlertDialog, acts on it
 * through Robolectric shadows, and reads the answer with result.
 */
package com.jalnerex.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DialogTest extends Host {
    /**
     * Binds Host.ask to the activity launched for the current test.
     */
    private FutureTask<String> ask(String action, String payload) { return ask(activity, action, payload); }

    /** Types a name into the save dialog and presses Save. */
    private static EditText enter(AlertDialog dialog, String name) {
        // The save dialog's custom view is its name field; it is returned so callers can read the
        // error it gets.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(name); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return field;
    }

    @Test public void openListsAcceptedProjectsAndReturnsThePickedPath() throws Exception {
        // The expected list drops .hidden.stl and c.txt, keeps b.STL despite its upper-case
        // extension, and sorts A.stl, b.STL and the installed Wedge.stl without regard to case.
        for (String name : new String[] {"b.STL", "A.stl", ".hidden.stl", "c.txt"}) new File(projects, name).createNewFile();
        FutureTask<String> caller = ask("open", "{\"extensions\":[\"stl\"]}");
        AlertDialog dialog = Host.dialog();
        assertEquals("Open project", shadowOf(dialog).getTitle().toString());
        assertEquals("[A.stl, b.STL, Wedge.stl]", Arrays.toString(shadowOf(dialog).getItems()));
        // Index 1 is b.STL, and the returned path keeps the file's own case.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(new File(projects, "b.STL").getPath(), result(caller));
    }

    @Test public void openWithoutAMatchOrWithoutExtensionsReturnsNullWithAMessage() throws Exception {
        // A list that matches nothing and a payload with no extensions both answer null, each with
        // its own toast.
        assertNull(result(ask("open", "{\"extensions\":[\"obj\"]}")));
        assertEquals("No matching files. Use Import copy or open an example in Guide.", ShadowToast.getTextOfLatestToast());
        assertNull(result(ask("open", "{}")));
        assertEquals("Could not open the project picker.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void openListsAFolderInsideFilesButNotOneOutside() throws Exception {
        // The parent of the files folder lies outside it, so only the Projects listing is shown.
        FutureTask<String> caller = ask("open", "{\"directory\":\"" + activity.getFilesDir().getParent() + "\",\"extensions\":[\"stl\"]}");
        AlertDialog dialog = Host.dialog();
        assertEquals("[Wedge.stl]", Arrays.toString(shadowOf(dialog).getItems()));
        dialog.dismiss();
        assertNull(result(caller));
        // A folder created under the files folder is listed as asked.
        File other = new File(activity.getFilesDir(), "Other"); other.mkdir(); new File(other, "x.stl").createNewFile();
        caller = ask("open", "{\"directory\":\"" + other + "\",\"extensions\":[\"stl\"]}");
        shadowOf(Host.dialog()).clickOnItem(0);
        assertEquals(new File(other, "x.stl").getPath(), result(caller));
    }

    @Test public void saveAppendsTheFirstExtensionAndReturnsAFreePath() throws Exception {
        FutureTask<String> caller = ask("save", "{\"extensions\":[\"step\",\"stl\"],\"name\":\"Bracket\"}");
        AlertDialog dialog = Host.dialog();
        assertEquals("Save in Projects", shadowOf(dialog).getTitle().toString());
        // Submitting the prefilled text unchanged shows that the first extension, step, is
        // appended to Bracket.
        enter(dialog, ((EditText) shadowOf(dialog).getView()).getText().toString());
        assertEquals(new File(projects, "Bracket.step").getPath(), result(caller));
        assertFalse(dialog.isShowing());
    }

    @Test public void saveSuggestsPartKeepsTheDialogOpenForAnUnsafeNameAndCancelsToNull() throws Exception {
        FutureTask<String> caller = ask("save", "{\"extensions\":[\"step\",\"stl\"]}");
        AlertDialog dialog = Host.dialog();
        // With no name given, the suggestion is Part plus the first extension.
        assertEquals("Part.step", ((EditText) shadowOf(dialog).getView()).getText().toString());
        // Each unsafe name (empty, with a slash, or with a leading dot) sets an error and keeps
        // the dialog open; clearing the error between tries stops one pass from hiding a failure
        // in the next.
        for (String unsafe : new String[] {"", "a/b", ".x"}) {
            EditText field = enter(dialog, unsafe);
            assertNotNull(unsafe, field.getError()); assertTrue(dialog.isShowing()); field.setError(null);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(result(caller));
    }

    @Test public void saveOverAnExistingFileAsksBeforeReplacing() throws Exception {
        FutureTask<String> caller = ask("save", "{\"extensions\":[\"step\",\"stl\"]}");
        AlertDialog dialog = Host.dialog();
        // Wedge.stl already exists, so submitting it opens a replace dialog that becomes the
        // latest one.
        enter(dialog, "Wedge.stl");
        assertEquals("Replace Wedge.stl?", shadowOf(Host.dialog()).getTitle().toString());
        // Declining keeps the save dialog showing and the caller waiting, so the name can be
        // submitted again.
        Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(dialog.isShowing()); assertFalse(caller.isDone());
        enter(dialog, "Wedge.stl");
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(new File(projects, "Wedge.stl").getPath(), result(caller));
        assertFalse(dialog.isShowing());
    }

    @Test public void confirmShowsTheMessageAndReplaceAnswersYes() throws Exception {
        // For confirm the payload is plain text shown as the message, not JSON, and the positive
        // button answers yes.
        FutureTask<String> caller = ask("confirm", "Use the new template?");
        AlertDialog dialog = Host.dialog();
        assertEquals("Replace template?", shadowOf(dialog).getTitle().toString());
        assertEquals("Use the new template?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("yes", result(caller));
    }

    @Test public void pauseReleasesTheCallerAndRequestsOutsideResumeOrOnTheMainThreadGetNullAtOnce() throws Exception {
        FutureTask<String> caller = ask("confirm", "Replace?");
        AlertDialog dialog = Host.dialog();
        // Pausing while a request waits answers it with null and closes its dialog.
        controller.pause();
        assertNull(result(caller));
        assertFalse(dialog.isShowing());
        // get with a timeout pumps no looper, so null arriving in time shows a paused activity
        // answers without main-thread work.
        assertNull(ask("confirm", "Replace?").get(5, TimeUnit.SECONDS));
        // An activity created and started but never resumed answers the same way.
        assertNull(ask(Robolectric.buildActivity(PlasmaActivity.class).create().start().get(), "confirm", "Replace?").get(5, TimeUnit.SECONDS));
        // Called on the test's main thread, cadAction returns null instead of blocking.
        assertNull(Robolectric.buildActivity(PlasmaActivity.class).setup().get().cadAction("confirm", "Replace?"));
    }
}
