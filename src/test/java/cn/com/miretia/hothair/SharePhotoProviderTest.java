/*
 * Checks which files the photo content provider hands out from cache/share_out. A file with a
 * fresh 32-hex lowercase .jpg name is served read-only, and a query reports its size. The provider
 * refuses write mode, an upper-case name, a name with a folder in it, and the same file once its
 * modification time is two hours old.
 */
package cn.com.miretia.hothair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What another app can read through the photo share provider. */
@RunWith(RobolectricTestRunner.class)
public class SharePhotoProviderTest {
    /**
     * 32 lowercase hex characters plus .jpg, which is the name shape the test expects to be
     * served.
     */
    static final String NAME = "0123456789abcdef0123456789abcdef.jpg";

    @Test public void servesOnlyFreshHexJpegsDirectlyInShareOutForReading() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share_out");
        folder.mkdirs();
        File photo = new File(folder, NAME);
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The upper-cased name is written as a real file, so its refusal below comes from the name
        // rule and not from a missing file.
        Files.write(new File(folder, NAME.toUpperCase()).toPath(), new byte[]{1});
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri base = Uri.parse("content://cn.com.miretia.hothair.photos/");
        assertNotNull(resolver.openFileDescriptor(Uri.withAppendedPath(base, NAME), "r"));
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(base, NAME), null, null, null, null)) {
            cursor.moveToFirst();
            // Column 1 holds the size, which is the 3 bytes written above.
            assertEquals(3, cursor.getLong(1));
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.withAppendedPath(base, NAME), "rw"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.withAppendedPath(base, NAME.toUpperCase()), "r"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.withAppendedPath(base, "share_out/" + NAME), "r"));
        // Backdates the file by 2 × 3,600,000 ms so it counts as stale, after which both open and
        // query refuse it.
        photo.setLastModified(System.currentTimeMillis() - 2 * 3_600_000L);
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.withAppendedPath(base, NAME), "r"));
        assertNull(resolver.query(Uri.withAppendedPath(base, NAME), null, null, null, null));
    }
}
