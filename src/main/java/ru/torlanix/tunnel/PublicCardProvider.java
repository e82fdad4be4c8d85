/*
 * A read-only content provider that exposes a single PNG file from the app cache directory under
 * the fixed name NAME. Every path other than that one name acts as not found. query() returns the
 * display name and size columns that receivers use to label a shared file. insert, delete and
 * update throw.
 */
package ru.torlanix.tunnel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;

public final class PublicCardProvider extends ContentProvider {
  static final String NAME = "uue-passport.png";

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) { return "image/png"; }

  private File file(Uri uri) throws FileNotFoundException {
    // The path must be exactly one segment equal to NAME, so /x/uue-passport.png or an empty path
    // is refused.
    if (!uri.getPathSegments().equals(Collections.singletonList(NAME))) throw new FileNotFoundException();
    return new File(getContext().getCacheDir(), NAME);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than plain "r", including "rw", is refused.
    if (!"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
                                String[] arguments, String order) {
    if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor result = new MatrixCursor(projection);
    try {
      File file = file(uri);
      Object[] row = new Object[projection.length];
      for (int index = 0; index < projection.length; index++) {
        if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) row[index] = NAME;
        // File.length() gives 0 if the cache file does not exist; columns other than these two
        // stay null.
        if (OpenableColumns.SIZE.equals(projection[index])) row[index] = file.length();
      }
      result.addRow(row);
    } catch (FileNotFoundException ignored) { }
    return result;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
