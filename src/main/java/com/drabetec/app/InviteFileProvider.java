/*
 * Serves two fixed read-only URIs: /app.apk resolves to the installed package's source file, and
 * /invite.png resolves to an image in the referral folder of the cache directory. file() is the
 * one path check shared by openFile and query, so any other path fails there. query reports a
 * display name and size for the receiving app, and insert, delete and update always throw.
 */
package com.drabetec.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Exports only the installed application package and cached invite image. */
public final class InviteFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Paths are compared exactly, so no other name resolves, including subpaths; the invite image
     * must already exist as a regular file or a FileNotFoundException is thrown.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if ("/app.apk".equals(uri.getPath()))
            return new File(getContext().getApplicationInfo().sourceDir);
        if (!"/invite.png".equals(uri.getPath())) throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), "referral/invite.png");
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public String getType(Uri uri) {
        // Every path other than /app.apk reports image/png, including paths that file() would
        // reject.
        return "/app.apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : "image/png";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused before the path is checked, so "w" or "rw"
        // fail even for a valid URI.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String order) {
        // The projection, selection and sort order are ignored; the two columns use the standard
        // openable display name and size column names.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
        try {
            File file = file(uri);
            // The APK's display name includes the build's version name.
            cursor.addRow(new Object[]{"/app.apk".equals(uri.getPath()) ?
                    "憨豆-" + BuildConfig.VERSION_NAME + ".apk" : "憨豆邀请海报.png", file.length()});
        } catch (FileNotFoundException ignored) { }
        // An unknown path or a missing image returns an empty cursor instead of an error.
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
