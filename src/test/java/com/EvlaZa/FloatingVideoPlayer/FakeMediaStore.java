/*
 * Answers MediaStore video queries in tests from a table created in onCreate. install registers
 * the provider under MediaStore.AUTHORITY. addVideo writes an empty file under the app's files and
 * inserts a matching row, returning the path tests then open. query returns a single row for a
 * numeric id URI, and otherwise returns rows only when the caller holds the external storage read
 * permission. insert, delete and update change nothing.
 */
package com.EvlaZa.FloatingVideoPlayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: the "media" provider, holding video rows in an in-memory SQLite table, and the
 * video files those rows point to.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Created in onCreate; null until the provider is set up.
     */
    public SQLiteDatabase db;

    public static FakeMediaStore install() {
        // Robolectric creates the provider, calls onCreate and registers it for the media
        // authority, so install must run before the code under test resolves a media URI.
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lasts as long as this provider instance.
        db = SQLiteDatabase.create(null);
        // Columns use MediaStore's video column names, so the app's projections and sort orders
        // work against this table unchanged.
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " bucket_display_name TEXT, date_added INTEGER, duration INTEGER, _size INTEGER)");
        return true;
    }

    /**
     * Writes an empty file folder/name under the app's files and adds its row; returns the path.
     */
    public String addVideo(String folder, String name, long dateAdded, long durationMs) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), folder);
        // mkdirs returns false when the folder already exists; that result is ignored.
        dir.mkdirs();
        File file = new File(dir, name);
        new FileOutputStream(file).close();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("title", name);
        values.put("bucket_display_name", folder);
        values.put("date_added", dateAdded);
        values.put("duration", durationMs);
        values.put("_size", 0);
        // Rows get _id values counting up from 1, which tests use to build content URIs.
        db.insert("video", null, values);
        return file.getPath();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A numeric last segment marks a single-item URI such as one from
        // ContentUris.withAppendedId. The caller's selection is replaced by an id match, and no
        // permission check applies.
        if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+")) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        } else if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without storage access an app sees none of the other apps' videos.
            selection = "0";
        }
        // After a failed permission check the selection "0" is a WHERE clause that is always
        // false, so the cursor is empty but keeps the requested columns.
        return db.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports video/mp4, the type the open-from-outside test sends.
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
