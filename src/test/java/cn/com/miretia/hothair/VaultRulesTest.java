/*
 * Checks the encrypted vault's guarantees. A file reads back only under the scope and name it was
 * written with, and only while its bytes are unchanged. Photo pruning keeps what a saved record or
 * the editor draft references. A linked save that fails writes nothing.
 */
package cn.com.miretia.hothair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The encrypted vault's rules that every saved record rests on. */
@RunWith(RobolectricTestRunner.class)
public class VaultRulesTest {
    Context context;
    LocalVault vault;

    @Before public void open() throws Exception {
        // Screen.stands() prepares the key store and starts the backend before any vault is built.
        Screen.stands();
        context = RuntimeEnvironment.getApplication();
        vault = new LocalVault(context, "personal");
    }

    @Test public void aFileReadsBackOnlyUnderItsOwnScopeAndNameAndUnchanged() throws Exception {
        byte[] secret = "保留刘海".getBytes(StandardCharsets.UTF_8);
        vault.write("note.hhv", secret);
        assertArrayEquals(secret, vault.read("note.hhv"));
        File file = new File(vault.directory(), "note.hhv");
        Files.copy(file.toPath(), new File(vault.directory(), "other.hhv").toPath());
        // The same bytes copied under another name fail to read, so the file name is bound into
        // what is checked.
        assertThrows(Exception.class, () -> vault.read("other.hhv"));
        LocalVault stylist = new LocalVault(context, "stylist");
        Files.copy(file.toPath(), new File(stylist.directory(), "note.hhv").toPath());
        // The identical file placed in the stylist scope also fails, so the scope is bound in as
        // well.
        assertThrows(Exception.class, () -> stylist.read("note.hhv"));
        byte[] raw = Files.readAllBytes(file.toPath());
        // Flipping one bit of the last byte makes the read throw instead of returning altered
        // data.
        raw[raw.length - 1] ^= 1;
        Files.write(file.toPath(), raw);
        assertThrows(Exception.class, () -> vault.read("note.hhv"));
    }

    @Test public void prunePhotosKeepsWhatARecordOrTheEditorDraftListsAndDropsTheRest() throws Exception {
        String kept = vault.addPhoto(new byte[]{1}), drafted = vault.addPhoto(new byte[]{2}), orphan = vault.addPhoto(new byte[]{3});
        vault.save("hair", new JSONObject().put("title", "短发").put("photos", new JSONArray().put(kept)));
        // The draft is written raw under the fixed name editor-draft.hhv, and its photos list
        // alone keeps the drafted photo alive.
        vault.write("editor-draft.hhv", new JSONObject().put("photos", new JSONArray().put(drafted)).toString().getBytes(StandardCharsets.UTF_8));
        vault.prunePhotos();
        assertTrue(new File(vault.directory(), kept).exists());
        assertTrue(new File(vault.directory(), drafted).exists());
        assertFalse(new File(vault.directory(), orphan).exists());
    }

    @Test public void saveLinkedWritesNothingWhenTheLinkedRecordIsGone() throws Exception {
        JSONObject cut = new JSONObject().put("title", "剪完了");
        // The linked id "gone" does not exist, so the call throws, and the next line shows the
        // main record was not saved either.
        assertThrows(Exception.class, () -> vault.saveLinked("hair", cut, "section2", "gone", new JSONObject().put("status", "已完成")));
        assertEquals(0, vault.list("hair").length());
    }
}
