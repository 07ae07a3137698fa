/*
 * Drives import and export, where cadAction answers null at once and the activity starts a
 * document picker for a result. Tests read the started intent, feed back documents served by
 * Documents, and wait for the toast that reports the copy before checking Projects.
 */
package com.jalnerex.alpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TransferTest extends Host {
    /**
     * Registering before each test creates a new Documents provider, whose onCreate empties the
     * maps left by the previous test.
     */
    @Before public void files() { Robolectric.setupContentProvider(Documents.class, "documents"); }

    private static byte[] read(File file) throws Exception { return Files.readAllBytes(file.toPath()); }

    /** Asks for the picker as the native program does, picks the second file to export, and returns the started intent. */
    private Intent picker(String action) throws Exception {
        assertNull(result(ask(activity, action, "")));
        // Idling runs the work the request posted, so the picker intent or, for export, the file
        // list is ready.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the saved-file list is Wedge.stl, the title that the export test expects on
        // the picker.
        if (action.equals("export")) shadowOf(Host.dialog()).clickOnItem(1);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Hands the picker's answer to the activity and waits until the copy has shown its outcome. */
    private String answer(Intent request, Uri document) {
        // Resetting first keeps a toast from an earlier answer from ending the wait at once.
        ShadowToast.reset();
        // controller.get() rather than activity, so that after recreation the current instance
        // gets the result.
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void importCopiesEveryPickedDocumentUnderAFreeName() throws Exception {
        Intent request = picker("import");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("*/*", request.getType());
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The first name clashes with the installed Wedge.stl, so its copy lands as Wedge (2).stl,
        // while Plate.step keeps its name.
        ClipData picked = ClipData.newRawUri("", Documents.add("Wedge.stl", "copy".getBytes()));
        picked.addItem(new ClipData.Item(Documents.add("Plate.step", "plate".getBytes())));
        Intent data = new Intent(); data.setClipData(picked);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        // Each document shows its own toast, so the wait is for two.
        until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Imported Plate.step. Tap Open to use it.", ShadowToast.getTextOfLatestToast());
        assertEquals("copy", Files.readString(new File(projects, "Wedge (2).stl").toPath()));
        assertEquals("plate", Files.readString(new File(projects, "Plate.step").toPath()));
        String[] names = projects.list(); Arrays.sort(names);
        assertEquals("[Plate.step, Point.step, Wedge (2).stl, Wedge.stl]", Arrays.toString(names));
    }

    @Test public void importTakesASingleDocumentAndRefusesUnsafeNames() throws Exception {
        Intent request = picker("import");
        // A single pick arrives as the intent's data, not as clip data.
        assertEquals("Imported Part.stl. Tap Open to use it.", answer(request, Documents.add("Part.stl", "part".getBytes())));
        assertEquals("part", Files.readString(new File(projects, "Part.stl").toPath()));
        // Names with a slash or a leading dot get the failure toast, and the folder stays at three
        // files: the two examples and Part.stl.
        for (String unsafe : new String[] {"a/b.stl", ".b.stl"}) {
            assertEquals("Copy failed. Check the selected file and available storage.", answer(request, Documents.add(unsafe, "x".getBytes())));
            assertEquals(3, projects.list().length);
        }
    }

    @Test public void cancelledImportChangesNothing() throws Exception {
        shadowOf(activity).receiveResult(picker("import"), Activity.RESULT_CANCELED, new Intent().setData(Documents.add("Part.stl", "part".getBytes())));
        // With no toast to wait for, a short sleep and an idle give any stray copy time to show
        // before nothing is checked as changed.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, projects.list().length);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test public void exportWritesThePickedFileOverTheChosenDocument() throws Exception {
        Intent request = picker("export");
        assertEquals("Export a saved copy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("Wedge.stl", request.getStringExtra(Intent.EXTRA_TITLE));
        // The chosen document starts with 100,000 zero bytes, so the whole-content comparison
        // fails if old bytes remain past the exported ones.
        Uri chosen = Documents.add("Wedge.stl", new byte[100_000]);
        assertEquals("Exported Wedge.stl", answer(request, chosen));
        assertArrayEquals(read(new File(projects, "Wedge.stl")), read(Documents.files.get(chosen)));
    }

    @Test public void exportKeepsThePickedFileAcrossRecreation() throws Exception {
        Intent request = picker("export");
        // Recreating between the pick and the result checks that the chosen file survives in the
        // new instance.
        controller.recreate();
        // The document's own name, out, does not matter; the toast still names the file picked
        // before recreation.
        Uri chosen = Documents.add("out", new byte[0]);
        assertEquals("Exported Wedge.stl", answer(request, chosen));
        assertArrayEquals(read(new File(projects, "Wedge.stl")), read(Documents.files.get(chosen)));
    }

    @Test public void exportWithNoSavedFileShowsAMessageAndNoPicker() throws Exception {
        for (File file : projects.listFiles()) file.delete();
        assertNull(result(ask(activity, "export", "")));
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Save or export a file in Plasma CAD first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
