/*
 * Keeps one workspace's records and photos as encrypted files in the app's no-backup storage,
 * under a subfolder named after the workspace. Each file is sealed with AES-GCM under a 256-bit
 * Android Keystore key tied to that workspace. The scope and file name are bound in as associated
 * data. All records live in one JSON object in records.hhv, so every save, link or removal reads
 * the whole object, edits it and rewrites it through AtomicFile. Photos are separate encrypted
 * .photo files. prunePhotos deletes any photo that no saved record or editor draft lists.
 */
package cn.com.miretia.hothair;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most public methods are synchronized on the instance, so each read-modify-write of records.hhv
 * finishes before the next one starts.
 */
final class LocalVault {
    // File header: magic bytes followed by the format version.
    private static final byte[] MAGIC = new byte[]{'H', 'H', 'V', 1};

    /**
     * Path is context.getNoBackupFilesDir()/vaults/<workspaceId>. It is created in the constructor
     * and never recreated later.
     */
    private final File directory;
    /**
     * The key's raw bytes stay inside the Keystore. This object only holds a handle to it.
     */
    private final SecretKey key;
    /**
     * The workspace id is the first half of the associated data. A file only decrypts under the
     * same scope and file name it was written with.
     */
    private final String scope;

    LocalVault(Context context, String workspaceId) throws Exception {
        // Only lowercase letters, digits and underscore are allowed, so the id can't add a path
        // separator to vaults/<id>. The same id also forms the key alias.
        if(!workspaceId.matches("[a-z0-9_]+")) throw new IllegalArgumentException("Invalid workspace");
        scope = workspaceId;
        directory = new File(context.getNoBackupFilesDir(), "vaults/" + workspaceId);
        if(!directory.exists() && !directory.mkdirs()) throw new IOException("Cannot create vault");
        String alias = "hothair.local.v1." + workspaceId;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated once per alias and reused on later runs. GCM with no padding
        // matches the transformation used in write and read.
        if(!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        key = (SecretKey) store.getKey(alias, null);
    }

    File directory() { return directory; }

    private File file(String name) {
        // Names may only use letters, digits, underscore, dot and hyphen. Anything else throws
        // before a File is built.
        if(!name.matches("[a-zA-Z0-9_.-]+")) throw new IllegalArgumentException("Invalid file");
        return new File(directory, name);
    }

    synchronized void write(String logicalKey, byte[] value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore cipher picks a fresh one for each encryption. getIV
        // reads it back after doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD((scope + ":" + logicalKey).getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(value);
        byte[] iv = cipher.getIV();
        AtomicFile atomic = new AtomicFile(file(logicalKey));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            // Layout is 4 magic bytes, 1 IV-length byte, the IV, then the ciphertext with the GCM
            // tag appended. write(int) stores only the low byte of iv.length.
            output.write(MAGIC);
            output.write(iv.length);
            output.write(iv);
            output.write(encrypted);
            atomic.finishWrite(output);
        } catch(Exception e) {
            // failWrite drops the half-written temporary, so the previous contents stay in place
            // when encryption or I/O fails.
            if(output != null) atomic.failWrite(output);
            throw e;
        }
    }

    synchronized byte[] read(String logicalKey) throws Exception {
        byte[] raw = new AtomicFile(file(logicalKey)).readFully();
        // The minimum size is 33 bytes: 4 magic + 1 length + 12 IV + a 16-byte tag for an empty
        // plaintext.
        if(raw.length < 33 || raw[0] != 'H' || raw[1] != 'H' || raw[2] != 'V' || raw[3] != 1)
            throw new IOException("Invalid vault");
        int ivLength = raw[4] & 255;
        // Only a 12-byte IV is accepted. With that, the check repeats the 33-byte floor, 5 + 12 +
        // 16.
        if(ivLength != 12 || raw.length < 5 + ivLength + 16) throw new IOException("Invalid IV");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(raw, 5, 5 + ivLength)));
        cipher.updateAAD((scope + ":" + logicalKey).getBytes(StandardCharsets.UTF_8));
        // doFinal throws AEADBadTagException if the bytes, the key, the scope or the logical key
        // differ from what write used.
        return cipher.doFinal(Arrays.copyOfRange(raw, 5 + ivLength, raw.length));
    }

    private JSONObject database() throws Exception {
        // If the file is absent, a fresh object holding only schema 1 is returned. Nothing is
        // written until the first save.
        if(!stored("records.hhv")) return new JSONObject().put("schema", 1);
        return new JSONObject(new String(read("records.hhv"), StandardCharsets.UTF_8));
    }

    private boolean stored(String logicalKey) {
        // The .bak name is also checked because AtomicFile can leave only that backup after an
        // interrupted write, and readFully restores from it.
        return file(logicalKey).exists() || file(logicalKey + ".bak").exists();
    }

    synchronized JSONArray list(String collection) throws Exception {
        JSONArray value = database().optJSONArray(collection);
        // An unknown collection gives an empty array rather than null.
        return value == null ? new JSONArray() : value;
    }

    synchronized void save(String collection, JSONObject value) throws Exception {
        JSONObject database = database();
        upsert(database, collection, value);
        write("records.hhv", database.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void upsert(JSONObject database, String collection, JSONObject value) throws Exception {
        JSONArray old = database.optJSONArray(collection);
        JSONArray next = new JSONArray();
        boolean replaced = false;
        // The caller's object is modified in place. It gets a random UUID if it has no id, and
        // always gets a new updatedAt.
        if(!value.has("id")) value.put("id", UUID.randomUUID().toString());
        value.put("updatedAt", System.currentTimeMillis());
        if(old != null) for(int item = 0; item < old.length(); item++) {
            JSONObject current = old.getJSONObject(item);
            // Each element whose id matches is replaced by value, so duplicates collapse to copies
            // of the same object. For example, ids [a, b] with value id b become [a, value].
            if(current.optString("id").equals(value.getString("id"))) { next.put(value); replaced = true; }
            else next.put(current);
        }
        if(!replaced) next.put(value);
        database.put(collection, next);
    }

    synchronized void saveLinked(String collection, JSONObject value, String relatedCollection,
                                 String relatedId, JSONObject relatedChanges) throws Exception {
        JSONObject database = database();
        // The main record is upserted first so it has an id, possibly freshly generated, before
        // that id is copied into the linked record.
        upsert(database, collection, value);
        if(relatedId != null && !relatedId.isEmpty()) {
            JSONArray old = database.optJSONArray(relatedCollection);
            JSONObject related = null;
            if(old != null) for(int item = 0; item < old.length(); item++)
                if(old.getJSONObject(item).optString("id").equals(relatedId)) {
                    // The match is deep-copied through a toString round trip, so the changes below
                    // touch only the copy until upsert swaps it in.
                    related = new JSONObject(old.getJSONObject(item).toString()); break;
                }
            // Throwing here happens before write, so neither record is saved when the link target
            // is gone.
            if(related == null) throw new IOException("Linked record no longer exists");
            Iterator<String> keys = relatedChanges.keys();
            while(keys.hasNext()) { String key = keys.next(); related.put(key, relatedChanges.get(key)); }
            // Only the hair and section0 collections write a back-reference. Other collections
            // just merge relatedChanges.
            if(collection.equals("hair")) related.put("hairRecordId", value.getString("id"));
            else if(collection.equals("section0")) related.put("lastServiceId", value.getString("id"));
            upsert(database, relatedCollection, related);
        }
        write("records.hhv", database.toString().getBytes(StandardCharsets.UTF_8));
    }

    synchronized void remove(String collection, String id) throws Exception {
        JSONObject database = database();
        JSONArray old = database.optJSONArray(collection);
        JSONArray next = new JSONArray();
        if(old != null) for(int item = 0; item < old.length(); item++)
            if(!old.getJSONObject(item).optString("id").equals(id)) next.put(old.getJSONObject(item));
        // The collection is rewritten even when no id matched. An absent collection becomes an
        // empty array.
        database.put(collection, next);
        write("records.hhv", database.toString().getBytes(StandardCharsets.UTF_8));
        // Photos that only the removed record listed are deleted here.
        prunePhotos();
    }

    String addPhoto(byte[] data) throws Exception {
        // A new photo is referenced by nothing until a record or the editor draft lists it. Any
        // prunePhotos before then deletes it.
        String name = UUID.randomUUID() + ".photo";
        write(name, data);
        return name;
    }

    byte[] photo(String name) throws Exception { return read(name); }

    void deletePhoto(String name) { new AtomicFile(file(name)).delete(); }

    synchronized void prunePhotos() throws Exception {
        JSONObject database = database();
        Set<String> referenced = new HashSet<>();
        Iterator<String> keys = database.keys();
        while(keys.hasNext()) {
            // Non-array values such as schema are skipped. Only top-level record objects in each
            // array are scanned.
            JSONArray records = database.optJSONArray(keys.next());
            if(records == null) continue;
            for(int index = 0; index < records.length(); index++) collectPhotos(records.optJSONObject(index), referenced);
        }
        if(stored("editor-draft.hhv"))
            collectPhotos(new JSONObject(new String(read("editor-draft.hhv"), StandardCharsets.UTF_8)), referenced);
        File[] files = directory.listFiles();
        // Only .photo files are candidates, so records.hhv, the draft and .bak files are never
        // removed here.
        if(files != null) for(File file : files) if(file.getName().endsWith(".photo") && !referenced.contains(file.getName()))
            new AtomicFile(file).delete();
    }

    private void collectPhotos(JSONObject record, Set<String> referenced) {
        if(record == null) return;
        JSONArray photos = record.optJSONArray("photos");
        if(photos == null) return;
        for(int index = 0; index < photos.length(); index++) {
            String name = photos.optString(index);
            // Entries that don't form a valid .photo file name are ignored, so a malformed entry
            // protects no file.
            if(name.matches("[a-zA-Z0-9_.-]+\\.photo")) referenced.add(name);
        }
    }

    synchronized void clearEditorDraft() { new AtomicFile(file("editor-draft.hhv")).delete(); }

    synchronized int count() throws Exception {
        JSONObject database = database();
        int total = 0;
        Iterator<String> keys = database.keys();
        // Only array-valued keys count, so an empty vault with just schema returns 0.
        while(keys.hasNext()) { JSONArray records = database.optJSONArray(keys.next()); if(records != null) total += records.length(); }
        return total;
    }

    synchronized long size() {
        long total = 0;
        File[] files = directory.listFiles();
        // All files in the folder are summed, including AtomicFile backups. Subfolders are not
        // descended into.
        if(files != null) for(File file : files) total += file.length();
        return total;
    }


    static String classify(String workspace, int service) { return Workspace.byId(workspace).type(service); }
}
