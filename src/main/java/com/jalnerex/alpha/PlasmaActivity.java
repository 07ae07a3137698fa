/*
 * Runs a native app and lets its native code ask for file dialogs, which are shown on the UI
 * thread. Import and export requests only start the system document picker and return null at
 * once. Open, save and confirm requests create a Request; the native thread waits on its latch
 * until a dialog answer, a dismissal, onPause or an error finishes it. The fields current and
 * paused are shared between threads, and onPause releases any waiting caller with null. Picker
 * results arrive in onActivityResult, and a background thread copies files into or out of the
 * private Projects folder.
 */
package com.jalnerex.alpha;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlasmaActivity extends NativeActivity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int IMPORT = 40, EXPORT = 41;

    // Single-shot answer handed from the UI thread back to the waiting native caller.
    private static final class Request {
        final CountDownLatch latch = new CountDownLatch(1);
        String result;
        /**
         * Synchronized so the count check and the write happen together; the first answer wins and
         * later calls are ignored, so a dismissal after "Replace" cannot overwrite "yes" with
         * null.
         */
        synchronized void finish(String value) {
            if (latch.getCount() == 0) return;
            result = value;
            // The result is stored before the count drops, so the thread returning from await sees
            // it.
            latch.countDown();
        }
    }

    /**
     * The exporting field holds the file picked for export between choose and onActivityResult,
     * and is kept across recreation by name.
     */
    private File projects, exporting;
    /**
     * This is the only request the UI thread may still answer; it is volatile because both the
     * native and UI threads read it.
     */
    private volatile Request current;
    private AlertDialog visible;
    /**
     * Starts true, so requests are refused until onResume runs.
     */
    private volatile boolean paused = true;

    @Override protected void onCreate(Bundle saved) {
        projects = new File(getFilesDir(), "Projects");
        projects.mkdirs();
        try {
            for (String name : getAssets().list("samples")) {
                File out = new File(projects, name);
                // createNewFile returns false for an existing file, so installed samples are never
                // overwritten; a failed copy deletes its partial file so the next launch tries
                // again.
                if (!out.createNewFile()) continue;
                try (InputStream in = getAssets().open("samples/" + name); OutputStream stream = new FileOutputStream(out)) {
                    copy(in, stream);
                } catch (IOException exception) { out.delete(); throw exception; }
            }
        } catch (IOException exception) { message("Some examples could not be installed. Check available storage."); }
        if (saved != null && saved.getString("out") != null) {
            File out = new File(projects, saved.getString("out"));
            // The parent check means a restored name containing separators cannot point outside
            // Projects.
            if (projects.equals(out.getParentFile())) exporting = out;
        }
        // Called last so projects is set before NativeActivity starts native code that may call
        // cadAction.
        super.onCreate(saved);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        if (exporting != null) state.putString("out", exporting.getName());
        super.onSaveInstanceState(state);
    }

    @Override protected void onResume() { super.onResume(); paused = false;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN); }

    @Override protected void onPause() {
        // Finishing with null wakes a native thread blocked in await; dismissing also fires the
        // dialog's dismiss listener.
        paused = true; Request pending = current; if (pending != null) pending.finish(null);
        if (visible != null) visible.dismiss();
        super.onPause();
    }

    // Called from native code off the main thread; blocks until the user answers for picker and confirm actions.
    public String cadAction(String action, String payload) throws InterruptedException {
        // On the main thread, waiting would block the very thread that must show the dialog.
        if (Looper.myLooper() == Looper.getMainLooper()) return null;
        if (action.equals("import") || action.equals("export")) {
            runOnUiThread(() -> {
                if (paused) return;
                if (action.equals("import")) launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), IMPORT);
                else choose(projects, Collections.emptySet(), null);
            });
            return null;
        }
        // Assigned before posting, so the posted code can tell if a newer request has replaced
        // this one.
        Request request = new Request(); current = request;
        try {
            if (paused) return null;
            runOnUiThread(() -> {
                // A request that was replaced or paused is finished here, so its await cannot
                // hang.
                if (paused || current != request) { request.finish(null); return; }
                try {
                    if (action.equals("confirm")) {
                        show(new AlertDialog.Builder(this).setTitle("Replace template?").setMessage(payload)
                            .setPositiveButton("Replace", (dialog, which) -> request.finish("yes")), request); return;
                    }
                    // The payload needs an "extensions" array; if it is missing, JSONException
                    // reaches the catch below and the caller gets null.
                    JSONObject options = new JSONObject(payload); File folder = projects;
                    String requested = options.optString("directory");
                    if (!requested.isEmpty()) {
                        // Only accept existing folders inside the app's private files directory.
                        File candidate = new File(requested).getCanonicalFile(), root = getFilesDir().getCanonicalFile();
                        // The trailing slash stops a sibling such as "files2" from matching and
                        // excludes the root itself; a path with ".." that resolves outside is
                        // ignored and Projects is used.
                        if (candidate.getPath().startsWith(root.getPath() + "/") && candidate.isDirectory()) folder = candidate;
                    }
                    JSONArray accepted = options.getJSONArray("extensions");
                    Set<String> types = new LinkedHashSet<>();
                    // Lowercased to match what extension() returns.
                    for (int i = 0; i < accepted.length(); i++) types.add(accepted.getString(i).toLowerCase(Locale.ROOT));
                    if (action.equals("open")) choose(folder, types, request);
                    else save(folder, options.optString("name"), types, request);
                } catch (Exception ignored) { request.finish(null); message("Could not open the project picker."); }
            });
            request.latch.await(); return request.result;
        } finally { current = null; }
    }

    private AlertDialog show(AlertDialog.Builder builder, Request request) {
        AlertDialog box = builder.setNegativeButton("Cancel", null).create();
        // Visible is cleared only if it still refers to this dialog, so a newer dialog stays
        // tracked.
        box.setOnDismissListener(dismissed -> { if (visible == dismissed) visible = null; if (request != null) request.finish(null); });
        visible = box; box.show(); return box;
    }

    /**
     * Takes the text after the last dot, lowercased: "Part.STEP" gives "step", "a.tar.gz" gives
     * "gz", and "Part" gives "".
     */
    private static String extension(String name) { int dot = name.lastIndexOf('.'); return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT); }

    private void choose(File folder, Set<String> accepted, Request request) {
        // Hidden names, including the ".import-" temporary files, are left out; an empty set
        // accepts every extension.
        String[] names = folder.list((directory, name) -> !name.startsWith(".") && new File(directory, name).isFile()
            && (accepted.isEmpty() || accepted.contains(extension(name))));
        // list returns null when the folder cannot be read.
        if (names == null || names.length == 0) {
            if (request != null) request.finish(null);
            message(request == null ? "Save or export a file in Plasma CAD first." : "No matching files. Use Import copy or open an example in Guide."); return;
        }
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        show(new AlertDialog.Builder(this).setTitle(request == null ? "Export a saved copy" : "Open project")
            .setItems(names, (dialog, which) -> {
                File source = new File(folder, names[which]);
                // Open returns the path to native code; export remembers the file and asks the
                // user where to write it.
                if (request != null) request.finish(source.getPath());
                else { exporting = source; launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
                    .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, source.getName()), EXPORT); }
            }), request);
    }

    /**
     * Rejects empty, hidden, separator-bearing, control-character and over-180-character names, so
     * a name always stays inside its folder.
     */
    private static boolean safe(String name) {
        return !name.isEmpty() && !name.startsWith(".") && !name.contains("/") && !name.contains("\\")
            && !name.matches(".*\\p{Cntrl}.*") && name.length() <= 180;
    }

    private void save(File folder, String suggested, Set<String> accepted, Request request) {
        // LinkedHashSet keeps JSON order, so ["step","stl"] gives ".step".
        String defaultExtension = accepted.isEmpty() ? "" : "." + accepted.iterator().next();
        EditText field = new EditText(this); field.setSingleLine(true);
        field.setText(suggested.isEmpty() ? "Part" + defaultExtension : suggested); field.selectAll();
        AlertDialog box = show(new AlertDialog.Builder(this).setTitle("Save in " + folder.getName()).setView(field).setPositiveButton("Save", null), request);
        // The listener is replaced after show, because getButton only works then and this stops
        // the click from closing the dialog on invalid input.
        box.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            String name = field.getText().toString().trim();
            if (!safe(name)) { field.setError("Enter a file name without a folder."); return; }
            // "Bracket" with {step} becomes "Bracket.step", while "Bracket.txt" becomes
            // "Bracket.txt.step".
            if (!accepted.contains(extension(name))) name += defaultExtension;
            File target = new File(folder, name);
            if (!target.exists()) { request.finish(target.getPath()); box.dismiss(); return; }
            // Cancelling this confirmation leaves the save dialog open for another name.
            new AlertDialog.Builder(this).setTitle("Replace " + name + "?").setNegativeButton("Cancel", null)
                .setPositiveButton("Replace", (dialog, which) -> { request.finish(target.getPath()); box.dismiss(); }).show();
        });
    }

    private void launch(Intent intent, int code) {
        try { startActivityForResult(intent, code); } catch (ActivityNotFoundException unavailable) { message("Android Files is unavailable."); }
    }

    /**
     * Posted to the UI thread so background threads can call it.
     */
    private void message(String text) { runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()); }

    private void copy(InputStream input, OutputStream output) throws IOException {
        // openInputStream and openOutputStream may return null; this turns that into an
        // IOException.
        if (input == null || output == null) throw new IOException("Cannot open stream");
        byte[] buffer = new byte[1 << 16]; int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }

    private void importOne(Uri source) throws IOException {
        String name = null;
        try (Cursor c = getContentResolver().query(source, new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        }
        // The provider's display name must pass safe, so the copy cannot land outside Projects.
        if (name == null || !safe(name)) throw new IOException("Invalid file name");
        // The leading dot hides the partial copy from choose.
        File temporary = File.createTempFile(".import-", ".tmp", projects);
        try {
            try (InputStream input = getContentResolver().openInputStream(source); OutputStream output = new FileOutputStream(temporary)) { copy(input, output); }
            // Pick a free name, appending " (2)", " (3)", ... before the extension.
            int dot = name.lastIndexOf('.'), number = 2; File output = new File(projects, name);
            // createNewFile reserves a free name in one step.
            while (!output.createNewFile()) {
                if (number > 999) throw new IOException("Too many copies");
                output = new File(projects, (dot < 0 ? name : name.substring(0, dot)) + " (" + number++ + ")" + (dot < 0 ? "" : name.substring(dot)));
            }
            // Renames over the empty placeholder; on failure the placeholder is removed, and the
            // finally delete does nothing after a successful rename.
            if (!temporary.renameTo(output)) { output.delete(); throw new IOException("Copy failed"); }
            message("Imported " + output.getName() + ". Tap Open to use it.");
        } finally { temporary.delete(); }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (result != RESULT_OK || data == null || (code != IMPORT && code != EXPORT)) return;
        // Cleared on the UI thread before the worker starts, so a later result cannot reuse this
        // source.
        File source = exporting; exporting = null;
        new Thread(() -> {
            try {
                if (code == IMPORT) {
                    // Multiple selections come as ClipData; the first failing item stops the rest
                    // through the catch below.
                    if (data.getClipData() != null)
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) importOne(data.getClipData().getItemAt(i).getUri());
                    else importOne(data.getData());
                    return;
                }
                if (source == null) return;
                // Mode "wt" truncates the destination so no old bytes remain after a shorter file.
                try (InputStream input = new FileInputStream(source); OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) { copy(input, output); }
                message("Exported " + source.getName());
            } catch (Exception failure) { message("Copy failed. Check the selected file and available storage."); }
        }, "CAD file transfer").start();
    }
}
