/*
 * Content provider that the tests register under the documents authority to play picked or created
 * documents. add writes each document's bytes to a temporary file and records its display name and
 * file in two static maps under a new uri. query reports that name, and openFile opens that file,
 * so bytes written through the uri can be read back from the file. onCreate empties the maps, so
 * each registration starts fresh.
 */
package com.jalnerex.alpha;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Plays Android's Files app: serves each document's display name and bytes, kept in a file. */
public final class Documents extends ContentProvider {
    static final Map<Uri, String> names = new HashMap<>();
    static final Map<Uri, File> files = new HashMap<>();

    /** Adds a document with the given display name and bytes and returns its uri. */
    static Uri add(String name, byte[] bytes) throws IOException {
        Uri uri = Uri.parse("content://documents/" + names.size());
        File file = File.createTempFile("document", null); file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        names.put(uri, name); files.put(uri, file);
        return uri;
    }

    @Override public boolean onCreate() { names.clear(); files.clear(); return true; }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Document.COLUMN_DISPLAY_NAME});
        // Only the display name column is filled, whatever columns are asked for.
        cursor.addRow(new Object[] {names.get(uri)});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
