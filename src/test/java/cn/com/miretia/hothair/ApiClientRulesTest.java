/*
 * Checks the guards inside ApiClient and the AI screen's answers to error replies. The guards are
 * the path check made before connecting, the size limit in read and the SHA-256 check on a result.
 * For each HTTP refusal, the AI screen must show its own status text and must keep or drop the
 * request_id, as listed per code.
 */
package cn.com.miretia.hothair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The client's guards and the AI screen's answers to the backend's error replies. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientRulesTest {
    @Test public void aPathOutsideTheListIsRefusedBeforeAnyConnection() {
        Screen.stands();
        ApiClient api = new ApiClient();
        assertThrows(IllegalArgumentException.class, () -> api.json("GET", "/commerce/../admin", null, null));
        assertThrows(IllegalArgumentException.class, () -> api.json("GET", "/jobs/a/b/c", null, null));
    }

    @Test public void aBodyOverItsLimitFails() throws Exception {
        // A body of exactly 16 bytes against a limit of 16 is read whole, while 17 bytes fail, so
        // the limit itself is allowed.
        assertEquals(16, ApiClient.read(new ByteArrayInputStream(new byte[16]), 16).length);
        IOException error = assertThrows(IOException.class, () -> ApiClient.read(new ByteArrayInputStream(new byte[17]), 16));
        assertEquals("response_too_large", error.getMessage());
    }

    @Test public void aResultWhoseShaDiffersFails() throws Exception {
        Screen.stands();
        ApiClient api = new ApiClient();
        String token = api.json("POST", "/devices", null, new JSONObject()).getString("token");
        String id = api.json("POST", "/jobs", token, new JSONObject().put("request_id", "sha").put("prompt", "短发")
                .put("imageBase64", Base64.encodeToString(Screen.jpeg(200, 200, 0), Base64.NO_WRAP))
                .put("consentUpload", true).put("consentModelProcessing", true)).getString("id");
        // The first poll is thrown away, and the hash is taken from the second poll, once the job
        // is expected to be done.
        api.json("GET", "/jobs/" + id, token, null);
        String sha = api.json("GET", "/jobs/" + id, token, null).getString("result_sha256");
        assertTrue(api.result(id, token, sha).length > 0);
        // String.replace swaps every occurrence of the first hex digit for a different digit, so
        // the hash keeps its length and form but no longer matches.
        IOException error = assertThrows(IOException.class, () -> api.result(id, token, sha.replace(sha.charAt(0), sha.charAt(0) == '0' ? '1' : '0')));
        assertEquals("result_integrity", error.getMessage());
    }

    @Test public void theAiScreenNamesEachRefusalAndFreesOnlyRequestsThatWereNotTaken() throws Exception {
        Screen.stands();
        AiActivity ai = Robolectric.buildActivity(AiActivity.class).setup().get();
        // Each row gives the status code, the start of the expected status text, and whether
        // request_id survives: 401 and 404 keep it, while 400, 409 and 429 drop it.
        String[][] cases = {{"400", "照片或要求不符合处理条件", "freed"}, {"401", "本机任务授权已过期", "kept"},
                {"404", "该任务已过期或已清理", "kept"}, {"409", "已有任务正在处理", "freed"}, {"429", "今日额度或当前队列已满", "freed"}};
        for (String[] item : cases) {
            // data is rebuilt before every case because a previous case may have removed
            // request_id from it.
            ai.data = new JSONObject().put("request_id", "r").put("prompt", "短发");
            ai.showFailure(new ApiClient.Failure(Integer.parseInt(item[0]), "x"));
            assertTrue(item[0], ai.status.getText().toString().startsWith(item[1]));
            assertEquals(item[0], item[2].equals("kept"), ai.data.has("request_id"));
        }
    }
}
