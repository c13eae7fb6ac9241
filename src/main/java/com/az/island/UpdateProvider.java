/*
 * Serves one downloaded update package as read-only content so an installer can open it through a
 * content URI. fileIn fixes the file location that the downloader also uses. query, getType and
 * openFile all resolve to that one file whatever URI is passed. insert, delete and update change
 * nothing.
 */
package com.az.island;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateProvider extends ContentProvider {
    public static final String AUTHORITY = "com.az.island.updates";
    public static final String NAME = "azisland.apk";

    public static Uri uriFor() { return Uri.parse("content://" + AUTHORITY + "/" + NAME); }

    /** 更新包文件：getExternalFilesDir("update")/azisland.apk */
    public static File fileIn(Context c) {
        // Falls back to internal storage when the external files directory is unavailable; the
        // mkdirs result is not checked.
        File dir = c.getExternalFilesDir("update");
        if (dir == null) dir = new File(c.getFilesDir(), "update");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, NAME);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f = fileIn(getContext());
        // 未指定列时默认返回 _display_name + _size
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        // Builds one row following the requested projection; unknown columns are null, and the
        // size is 0 while the file does not exist.
        MatrixCursor cur = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = NAME;
            else if (OpenableColumns.SIZE.equals(projection[i]))    row[i] = f.length();
            else row[i] = null;
        }
        cur.addRow(row);
        return cur;
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens read-only; a missing file surfaces as FileNotFoundException to the client.
        return ParcelFileDescriptor.open(fileIn(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
