/*
 * Serves JPEG files from a share_out folder in the app cache to other apps for reading only.
 * openFile and query both go through resolve, which accepts a path of exactly one segment that
 * names 32 lowercase hex characters plus ".jpg" and points to a regular file modified within the
 * last hour. Insert, update and delete always throw.
 */
package cn.com.miretia.hothair;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only provider that serves recently cached share images. */
public final class SharePhotoProvider extends ContentProvider {
    /**
     * Because of the regex and the one-segment check, a name can never hold a slash or "..", so
     * the file always sits directly in share_out. The age limit is 60 * 60 * 1000 = 3,600,000 ms:
     * a file last modified 3,600,001 ms ago is rejected like a missing one.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null
                || !name.matches("[a-f0-9]{32}\\.jpg")
                || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException();
        }
        File file = new File(
                getContext().getCacheDir(),
                "share_out/" + name);
        if (!file.isFile()
                || System.currentTimeMillis()
                        - file.lastModified()
                        > 60 * 60 * 1000L) {
            throw new FileNotFoundException();
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(
            Uri uri,
            String mode
    ) throws FileNotFoundException {
        // Only the exact mode "r" is allowed; "rw", "w" or a null mode throw before any file is
        // looked up.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(
                resolve(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The same JPEG type is reported for any URI, even one that resolve would reject.
        return "image/jpeg";
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] args,
            String sortOrder
    ) {
        // Projection, selection and sort order are ignored. Any failure, including a rejection by
        // resolve, returns null instead of throwing.
        try {
            File file = resolve(uri);
            MatrixCursor cursor = new MatrixCursor(
                    new String[]{
                            MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.SIZE
                    });
            // The display name is a fixed string, whatever the hex file name is; only the size
            // comes from the file.
            cursor.addRow(new Object[]{"热发参考.jpg", file.length()});
            return cursor;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] args
    ) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
