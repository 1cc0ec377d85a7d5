/*
 * Lets the user pick a photo, describe a hairstyle, give two consents and submit a generation job
 * to a remote service. It then polls the job, downloads the result, stores it in the local hair
 * library and deletes the remote job. The whole task lives in one JSONObject, `data`, which is
 * written through LocalVault after every meaningful change. Its keys "input", "request_id", "id",
 * "state", "token", "result" and "saved" decide which screen a reopened activity shows. All
 * network and image work goes through run(), a single-thread executor guarded by the instance flag
 * busy and the static flag activeWork, so only one job runs at a time and results are posted back
 * to the main thread. While the job is queued or running and the screen is resumed, schedule() and
 * poll() re-check it every 8 seconds.
 */
package cn.com.miretia.hothair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiActivity extends Activity {
    /**
     * Consent text kept hidden under the details link in render() until the user toggles it.
     */
    static final String CONSENT = "只有本次选定照片与发型要求会上传到国内临时任务服务，再由本机 Luna Max 桥接调用云端图像模型；这不是离线生图。发型库不会整体上传。生成结束、失败或取消后服务删除原图与要求，结果最多保留 24 小时，保存到本机后立即请求删除。模型供应商的处理与保留规则适用其政策，本应用不承诺供应商绝不保留。AI 图仅供沟通，剪发仍需现场判断。";
    /**
     * Request code for the document picker; onActivityResult ignores any other code.
     */
    static final int PICK = 505;
    /**
     * Static, so it is shared by every instance of this activity: a new instance opened while an
     * earlier instance's background task is still running waits in restoreSession. It is volatile
     * because the executor thread clears it while the main thread reads it.
     */
    static volatile boolean activeWork;

    Ui u;
    LocalVault session;
    /**
     * The persisted task state; reset(), the clear dialogs and the restart path replace it with a
     * new object rather than editing it.
     */
    JSONObject data = new JSONObject();
    final ApiClient api = new ApiClient();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so background tasks can never overlap even if the busy guard were bypassed.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    LinearLayout body, footer;
    TextView status;
    EditText prompt;
    CheckBox upload, model;
    byte[] resultBytes;
    /**
     * resumed gates polling, busy blocks a second run(), destroyed stops posted callbacks from
     * touching a dead UI, and demoMode picks separate vault names.
     */
    boolean resumed, busy, destroyed, demoMode;
    String member = "本人";
    /**
     * A single Runnable instance, so removeCallbacks(poller) can cancel the pending poll.
     */
    final Runnable poller = this::poll;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        u = new Ui(this);
        demoMode = getIntent().getBooleanExtra("demoMode", false);
        // A missing "member" extra yields null, which the next line replaces with the default.
        member = getIntent().getStringExtra("member");
        if (member == null) member = "本人";
        applyPrivacy();
        getWindow().setStatusBarColor(Ui.BASE);
        getWindow().setNavigationBarColor(Ui.BASE);
        // Clears any system UI visibility flags set earlier on the decor view.
        getWindow().getDecorView().setSystemUiVisibility(0);
        try {
            // Opening the vault or restoring from it may throw; either failure lands on the
            // sessionError screen instead of crashing.
            session = new LocalVault(this, demoMode ? "demo_ai_session" : "ai_session");
            restoreSession();
        } catch (Exception error) {
            sessionError();
        }
    }

    /**
     * Attaches a root layout to the window and keeps its content out of autofill and, on API 30
     * and later, out of content capture.
     */
    void mount(LinearLayout layout) {
        layout.setBackgroundColor(Ui.BASE);
        layout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= 30) {
            layout.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
        }
        // Pads the root by the system window insets so content stays clear of the status and
        // navigation bars.
        layout.setOnApplyWindowInsetsListener((view, inserted) -> {
            view.setPadding(inserted.getSystemWindowInsetLeft(), inserted.getSystemWindowInsetTop(),
                    inserted.getSystemWindowInsetRight(), inserted.getSystemWindowInsetBottom());
            return inserted;
        });
        setContentView(layout);
        layout.requestApplyInsets();
    }

    /**
     * Waits for any background work still running, then loads the saved task and draws the
     * matching screen.
     */
    void restoreSession() {
        if (activeWork) {
            LinearLayout loading = u.column();
            loading.addView(u.pageHeader("试发型", this::finish));
            LinearLayout row = u.row();
            row.setPadding(u.dpToPx(16), u.dpToPx(20), u.dpToPx(16), u.dpToPx(20));
            row.addView(new ProgressBar(this), new LinearLayout.LayoutParams(u.dpToPx(24), u.dpToPx(24)));
            row.addView(u.text("正在恢复任务…", 15, Ui.MUTED, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){{leftMargin=u.dpToPx(12);}});
            loading.addView(row);
            mount(loading);
            // Another screen's job is still running; check again shortly.
            handler.postDelayed(() -> { if (!destroyed) restoreSession(); }, 300);
            return;
        }
        try {
            File current = new File(session.directory(), "task.hhv"), backup = new File(session.directory(), "task.hhv.bak");
            // Reads only when the main file or its backup exists; both cases read by the main name
            // through the vault, so a fresh session keeps the empty object.
            if (current.exists() || backup.exists()) data = new JSONObject(new String(session.read("task.hhv"), StandardCharsets.UTF_8));
            // The saved member only overrides the intent's member when the draft holds a photo, a
            // request id or a job id.
            if (data.has("input") || data.has("request_id") || !data.optString("id").isEmpty()) member = data.optString("member", member);
            render(); schedule();
        } catch (Exception error) { sessionError(); }
    }

    /**
     * Recovery screen shown when the draft cannot be read; the hair library is not touched here.
     */
    void sessionError() {
        LinearLayout layout = u.column();
        layout.addView(u.pageHeader("试发型", this::finish));
        LinearLayout panel = u.column();
        panel.setPadding(u.dpToPx(16), u.dpToPx(16), u.dpToPx(16), u.dpToPx(20));
        panel.addView(u.heading("无法读取本机AI草稿", 19));
        u.add(panel, u.text("已保存的发型档案不受影响。可以重试读取，或保留旧草稿副本后重新开始。", 14, Ui.MUTED, false), 10);
        u.add(panel, u.button("重试读取", true, () -> {
            try {
                // Retries opening the vault when it failed in onCreate; a failure in
                // restoreSession is caught there and brings this screen back.
                if (session == null) session = new LocalVault(this, demoMode ? "demo_ai_session" : "ai_session");
                restoreSession();
            } catch (Exception ignored) { toast("仍无法读取，原资料已保留"); }
        }), 20);
        if (session != null) {
            u.add(panel, u.link("保留旧草稿并重新开始", () -> new AlertDialog.Builder(this)
                    .setTitle("重新开始这次设计？")
                    .setMessage("旧草稿会保留为本机加密恢复副本。已发出的服务任务仍按保留期限清理，不影响发型库。")
                    .setPositiveButton("保留副本并开始", (dialog, which) -> {
                        // Both files are copied under a timestamp suffix before `data` is cleared.
                        // If a copy throws, the catch runs before persist(), so the old draft
                        // stays untouched.
                        try {
                            String suffix = Long.toString(System.currentTimeMillis());
                            for (String name : new String[]{"task.hhv", "task.hhv.bak"}) {
                                File old = new File(session.directory(), name);
                                if (old.isFile()) Files.copy(old.toPath(), new File(session.directory(), "recovery-" + suffix + "-" + name).toPath());
                            }
                            data = new JSONObject(); persist(); render();
                        } catch (Exception ignored) { toast("未能建立恢复副本，原草稿未更改"); }
                    }).setNegativeButton("取消", null).show()), 12);
        }
        u.add(panel, u.link("返回发型库", this::finish), 8);
        layout.addView(panel);
        mount(layout);
    }

    /**
     * Stamps the current member into every write, which lets restoreSession recover it.
     */
    void persist() throws Exception {
        data.put("member", member);
        session.write("task.hhv", data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Rebuilds the whole screen from `data` each time. A job id switches to the task view;
     * otherwise the draft form is shown.
     */
    void render() {
        LinearLayout layout = u.column();
        layout.addView(u.pageHeader("试发型", this::finish));
        ScrollView scroll = new ScrollView(this);
        body = u.column(); body.setPadding(u.dpToPx(16), u.dpToPx(8), u.dpToPx(16), u.dpToPx(20));
        scroll.addView(body); layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        footer = u.column(); footer.setPadding(u.dpToPx(20), u.dpToPx(10), u.dpToPx(20), u.dpToPx(10));
        layout.addView(footer); mount(layout);
        if (demoMode) u.add(body, u.text("演示照片 · 本次会真实生成图片", 12, Ui.MUTED, false), 0);
        u.add(body, u.text("选择照片，描述想尝试的发型。", 13, Ui.MUTED, false), 4);
        String id = data.optString("id"), state = data.optString("state");
        if (!id.isEmpty()) { showTask(state); return; }
        if (data.has("input")) showImage(Base64.decode(data.optString("input"), Base64.NO_WRAP), 210);
        u.add(body, u.button(data.has("input") ? "重新选择照片" : "选择一张自己的照片", false, () -> {
            // Once a request id exists the submission may already have reached the server, so the
            // photo cannot be swapped until that request is resolved.
            if (busy || data.has("request_id")) { toast("请先重试找回已提交任务，再取消或更换照片"); return; }
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PICK);
        }), 18);
        if (demoMode && !busy && !data.has("request_id")) u.add(body, u.button("使用演示照片", false, () -> {
            try { data.put("input", Base64.encodeToString(DemoData.image(this), Base64.NO_WRAP)); persist(); render(); } catch (Exception ignored) { toast("演示照片暂时无法读取"); }
        }), 12);
        u.add(body, u.label("想尝试的发型"), 18);
        prompt = u.field("例如：保留脸型，尝试齐肩微卷，刘海轻薄，日常容易打理", data.optString("prompt"), 3);
        // Caps the request at 600 characters.
        prompt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(600)});
        // The prompt is locked while a request id exists, matching saveDraft, which stops saving
        // it then.
        u.add(body, prompt, 0); prompt.setEnabled(!data.has("request_id"));
        u.add(body, u.text("只处理本次选定照片与要求，档案不会整体上传。", 14, Ui.MUTED, false), 20);
        TextView details = u.text(CONSENT, 14, Ui.MUTED, false); details.setVisibility(View.GONE);
        u.add(body, u.link("照片处理与保留说明", () -> details.setVisibility(details.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE)), 12);
        u.add(body, details, 10);
        // The consent boxes are new, unchecked views on every render, so consent has to be given
        // again after any re-render.
        upload = new CheckBox(this); upload.setText("我同意上传这张照片与本次发型要求"); upload.setMinHeight(u.dpToPx(52)); u.add(body, upload, 12);
        model = new CheckBox(this); model.setText("我同意由 Luna Max 桥接云端图像模型处理"); model.setMinHeight(u.dpToPx(52)); u.add(body, model, 4);
        status = u.text(busy ? "正在提交，请稍候…" : "不授权也可继续使用本机发型库。", 14, Ui.MUTED, false); u.add(body, status, 12);
        footer.addView(u.button(busy ? "正在提交…" : "确认授权并生成", true, this::submit));
        u.add(body, u.button("保留想法，返回发型库", false, () -> { saveDraft(); finish(); }), 10);
    }

    /**
     * Decodes at a reduced size for display. The sample doubles until the longer side divided by
     * it is at most 1800; for example 5000×3000 goes 1→2→4, giving about 1250×750. An undecodable
     * image adds nothing.
     */
    void showImage(byte[] encoded, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1800) sample *= 2;
        bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        if (bitmap == null) return;
        ImageView image = new ImageView(this); image.setImageBitmap(bitmap); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription("本次AI参考照片");
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, u.dpToPx(height)));
        u.add(body, image, 18);
    }

    /**
     * Saves the trimmed prompt only before submission; afterwards the submitted prompt is the one
     * kept.
     */
    void saveDraft() {
        if (prompt != null && !data.has("request_id")) try { data.put("prompt", prompt.getText().toString().trim()); persist(); } catch (Exception ignored) { toast("草稿未能保存"); }
    }

    /**
     * Checks run in order: photo present, prompt of at least two characters, both consents ticked.
     */
    void submit() {
        if (busy) return;
        String value = prompt.getText().toString().trim();
        if (!data.has("input")) { toast("请先选择照片"); return; }
        if (value.length() < 2) { prompt.setError("请描述想要的发型"); return; }
        if (!upload.isChecked() || !model.isChecked()) { toast("请分别确认本次照片上传和模型处理授权"); return; }
        try {
            data.put("prompt", value).put("state", "submitting");
            // The request id is created once and persisted before any network call, so a retry
            // after a failed submit sends the same id.
            if (!data.has("request_id")) data.put("request_id", UUID.randomUUID().toString());
            persist();
        } catch (Exception error) { toast("本机无法保存任务，请稍后重试"); return; }
        run(() -> {
            String token = ensureToken();
            JSONObject request = new JSONObject().put("request_id", data.getString("request_id"))
                    .put("prompt", data.getString("prompt")).put("imageBase64", data.getString("input"))
                    .put("consentUpload", true).put("consentModelProcessing", true);
            JSONObject response = api.json("POST", "/jobs", token, request);
            data.put("id", response.getString("id")).put("state", response.getString("state"));
            // The local copy of the photo is dropped as soon as the server returns a job id.
            data.remove("input"); persist();
        }, () -> { render(); schedule(); });
    }

    /**
     * Returns a device token, registering a new one when none is stored or the stored one is about
     * to expire.
     */
    String ensureToken() throws Exception {
        String token = data.optString("token");
        // Reuse the device token unless it expires within the next minute.
        if (!token.isEmpty() && data.optLong("tokenExpires") > System.currentTimeMillis()/1000 + 60) return token;
        JSONObject response = api.json("POST", "/devices", null, new JSONObject().put("acceptLocalAiPolicy", true));
        // The new token is persisted right away so a later failure in the same task does not lose
        // it.
        token = response.getString("token"); data.put("token", token).put("tokenExpires", response.getLong("expires")); persist(); return token;
    }

    /**
     * Lets background tasks throw checked exceptions, which run() catches and reports.
     */
    interface Work { void run() throws Exception; }
    /**
     * Runs work off the main thread and then calls either after or showFailure on the main thread.
     * A call made while busy or activeWork is set is dropped, not queued.
     */
    void run(Work work, Runnable after) {
        if (busy || activeWork) return; busy = true; activeWork = true;
        executor.execute(() -> {
            Exception error = null;
            try { work.run(); } catch (Exception caught) { error = caught; }
            final Exception finalError = error;
            // activeWork is cleared on the executor thread before posting; busy is cleared only in
            // the posted callback, so this instance refuses new work until the UI has been
            // updated.
            activeWork = false;
            // After onDestroy neither callback runs, but anything the task already persisted is
            // picked up by the next instance.
            handler.post(() -> { busy = false; if (destroyed) return; if (finalError == null) after.run(); else showFailure(finalError); });
        });
    }

    /**
     * Maps the HTTP status of an ApiClient.Failure to a message; any other exception gets the
     * generic network message.
     */
    void showFailure(Exception error) {
        boolean api = error instanceof ApiClient.Failure;
        String message;
        if (api && ((ApiClient.Failure)error).status == 400) message = "照片或要求不符合处理条件。请更换清晰、非过窄的照片后重试。";
        else if (api && ((ApiClient.Failure)error).status == 429) message = "今日额度或当前队列已满，请稍后再试。";
        else if (api && ((ApiClient.Failure)error).status == 401) message = "本机任务授权已过期。请移除本次任务后重新生成。";
        else if (api && ((ApiClient.Failure)error).status == 404) message = "该任务已过期或已清理。请重新生成。";
        else if (api && ((ApiClient.Failure)error).status == 409) message = "已有任务正在处理，请稍后查询进度。";
        else message = "网络或任务服务暂时不可用。记录仍在本机，请稍后重试。";
        // For 400, 429 and 409 the request id is discarded, so the next submit gets a fresh id and
        // the photo can be changed; for other errors it is kept so a retry reuses it.
        if (api && (((ApiClient.Failure)error).status == 400 || ((ApiClient.Failure)error).status == 429 || ((ApiClient.Failure)error).status == 409)) { data.remove("request_id"); try { persist(); } catch (Exception ignored) {} }
        // render() resets the status text, so the error message is set after it.
        render(); if (status != null) status.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("暂未完成").setMessage(message).setPositiveButton("知道了", null);
        // For 401 and 404 the stored job cannot be used any more, so the dialog offers wiping all
        // local task data, including the token.
        if (api && (((ApiClient.Failure)error).status == 401 || ((ApiClient.Failure)error).status == 404)) {
            builder.setNeutralButton("清除本机失效任务", (dialog, which) -> new AlertDialog.Builder(this)
                    .setTitle("重新开始？")
                    .setMessage("只清除此手机保存的任务凭据，不会删除发型库。已失去授权的服务任务无法在此删除，将按服务保留期限自动清理，结果最多24小时。")
                    .setPositiveButton("清除并重新授权", (d, w) -> { try { data = new JSONObject(); persist(); render(); } catch (Exception ignored) { toast("清除失败，请重试"); } })
                    .setNegativeButton("保留", null).show());
        }
        builder.show();
    }

    /**
     * Draws the job view for a submitted task; an unknown state gets the fallback title.
     */
    void showTask(String stateValue) {
        String title;
        if (stateValue.equals("queued")) title = "等待生成"; else if (stateValue.equals("running")) title = "正在生成"; else if (stateValue.equals("completed")) title = "生成完成"; else if (stateValue.equals("failed")) title = "生成失败"; else if (stateValue.equals("cancelled")) title = "已取消"; else if (stateValue.equals("expired") || stateValue.equals("deleted")) title = "任务已清理"; else title = "正在确认任务";
        u.add(body, u.heading(title, 23), 22);
        status = u.text("AI 参考方案 · " + member, 14, Ui.MUTED, false); u.add(body, status, 8);
        u.add(body, u.text(data.optString("prompt"), 16, Ui.INK, false), 14);
        // Only a completed job with a downloaded result shows the image and the save button. The
        // button label switches once "saved" is set, and a tap then only retries cleanup.
        if (stateValue.equals("completed") && data.has("result")) {
            try { resultBytes = Base64.decode(data.optString("result"), Base64.NO_WRAP); if (resultBytes.length > 0) showImage(resultBytes, 300); } catch (Exception ignored) {}
            u.add(body, u.text("AI 可能改变发量、脸型或细节。实际适合度需理发师当面判断。", 14, Ui.MUTED, false), 16);
            footer.addView(u.button(data.optBoolean("saved") ? "已保存 · 重试清理临时内容" : "保存到发型库 · AI方案", true, this::saveResult));
        } else if (stateValue.equals("completed")) { u.add(body, u.button("重新下载生成结果", true, this::poll), 18); }
        else if (stateValue.equals("queued") || stateValue.equals("running")) u.add(body, u.text("可返回发型库，稍后再打开此页查看。每 8 秒更新一次，不显示虚构进度。", 14, Ui.MUTED, false), 18);
        else u.add(body, u.text(stateValue.equals("failed") ? "这次生成未能完成；不会保存虚假的结果。" : "临时任务内容已不可用。", 14, Ui.MUTED, false), 18);
        if (stateValue.equals("queued") || stateValue.equals("running")) u.add(body, u.button("刷新进度", false, this::poll), 12);
        u.add(body, u.button(stateValue.equals("queued")||stateValue.equals("running") ? "取消本次生成并删除临时内容" : "移除此任务", false, this::confirmRemove), 12);
    }

    /**
     * Removes any pending poll before posting, so there is at most one. It posts only while
     * resumed and while the state is queued or running.
     */
    void schedule() { handler.removeCallbacks(poller); if (resumed && (data.optString("state").equals("queued") || data.optString("state").equals("running"))) handler.postDelayed(poller, 8000); }
    void poll() {
        // Skips when there is no job id, such as after reset().
        if (busy || data.optString("id").isEmpty()) return;
        run(() -> {
            JSONObject response = api.json("GET", "/jobs/" + ApiClient.safe(data.getString("id")), data.getString("token"), null);
            String nextState = response.getString("state"); data.put("state", nextState);
            // The result is downloaded only once; after that, polls just refresh the state.
            if (nextState.equals("completed") && !data.has("result")) {
                byte[] bytes = api.result(data.getString("id"), data.getString("token"), response.optString("result_sha256"));
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // Rejects empty or undecodable data and anything over 20,000,000 pixels; 5000×5000
                // = 25,000,000 fails. The long cast keeps the product from overflowing int.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || (long)bounds.outWidth * bounds.outHeight > 20_000_000) throw new IOException("Invalid result image");
                data.put("result", Base64.encodeToString(bytes, Base64.NO_WRAP));
            }
            persist();
        }, () -> { render(); schedule(); });
    }

    /**
     * Copies the result into the hair library, then deletes the remote job.
     */
    void saveResult() {
        if (busy) return;
        if (data.optBoolean("saved")) { cleanupSaved(); return; }
        try {
            byte[] image = Base64.decode(data.getString("result"), Base64.NO_WRAP);
            LocalVault vault = new LocalVault(this, demoMode ? "demo_personal" : "personal");
            JSONArray records = vault.list("hair");
            // A record id of "ai-" plus the job id means a repeat after an interrupted save finds
            // the existing record instead of adding a duplicate.
            for (int index = 0; index < records.length(); index++) if (records.getJSONObject(index).optString("id").equals("ai-" + data.getString("id"))) {
                data.put("localRecordId", records.getJSONObject(index).getString("id")).put("saved", true); persist(); cleanupSaved(); return;
            }
            String photo = vault.addPhoto(image);
            JSONObject record = new JSONObject().put("id", "ai-" + data.getString("id"))
                    .put("title", "AI 发型参考 · " + new SimpleDateFormat("MM月dd日", Locale.CHINA).format(new Date()))
                    .put("member", member).put("kind", "AI方案").put("aiGenerated", true).put("aiSource", "Luna Max")
                    .put("demo", demoMode).put("notes", data.optString("prompt")).put("photos", new JSONArray().put(photo))
                    .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date())).put("favorite", false);
            // "saved" is persisted before cleanup, so if the delete fails, the next tap skips
            // straight to cleanupSaved.
            vault.save("hair", record); data.put("localRecordId", record.getString("id")).put("saved", true); persist();
            toast("已加密保存为 AI 方案，正在清理临时服务内容"); cleanupSaved();
        } catch (Exception error) { toast("未能保存，请重试；临时任务未删除"); }
    }

    /**
     * Deletes the remote job, treating 404 as already deleted, then keeps only the token and
     * closes with RESULT_OK. Any other failure leaves `data` unchanged and goes to showFailure.
     */
    void cleanupSaved() {
        run(() -> { try { api.json("DELETE", "/jobs/" + ApiClient.safe(data.getString("id")), data.getString("token"), null); } catch (ApiClient.Failure failure) { if (failure.status != 404) throw failure; } reset(); },
                () -> { setResult(Activity.RESULT_OK); finish(); });
    }
    /**
     * After confirmation, asks the server to cancel and delete the job, then clears local task
     * data and shows an empty form.
     */
    void confirmRemove() {
        if (busy) return;
        new AlertDialog.Builder(this).setTitle("结束本次任务？").setMessage("将请求取消生成并删除国内临时服务内容。已保存到发型库的 AI 方案不受影响。")
            .setPositiveButton("确认删除", (dialog, which) -> run(() -> { api.json("POST", "/jobs/" + ApiClient.safe(data.getString("id")) + "/cancel", data.getString("token"), new JSONObject()); reset(); }, this::render))
            .setNegativeButton("保留", null).show();
    }
    /**
     * Keeps only the device token and its expiry, so the next submit can skip device registration.
     */
    void reset() throws Exception {
        String token = data.optString("token"); long expires = data.optLong("tokenExpires"); data = new JSONObject().put("token", token).put("tokenExpires", expires); resultBytes = null; persist();
    }
    /**
     * Sets or clears FLAG_SECURE from the screenshotProtection preference; onResume re-applies it
     * so a changed setting takes effect.
     */
    void applyPrivacy() { if (getSharedPreferences("interface", MODE_PRIVATE).getBoolean("screenshotProtection", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); }
    /**
     * session is null only when the vault could not be opened, and polling then has nothing to
     * work on.
     */
    @Override protected void onResume() { super.onResume(); applyPrivacy(); resumed = true; if (session != null) schedule(); }
    /**
     * Stops polling while hidden; the draft prompt is saved only while no job exists.
     */
    @Override protected void onPause() { resumed = false; handler.removeCallbacks(poller); if (data.optString("id").isEmpty()) saveDraft(); super.onPause(); }
    /**
     * shutdown() lets a running task finish, but the destroyed flag makes its posted callback
     * return early.
     */
    @Override protected void onDestroy() { destroyed = true; handler.removeCallbacksAndMessages(null); executor.shutdown(); super.onDestroy(); }
    /**
     * Handles the picked photo: checks its size, reads it downsampled, applies EXIF orientation,
     * scales it to at most 1280 px on the long side and stores it as JPEG.
     */
    @Override protected void onActivityResult(int requestCode, int result, Intent picked) {
        super.onActivityResult(requestCode, result, picked);
        if (requestCode == PICK && result == Activity.RESULT_OK && picked != null && picked.getData() != null) {
            // Saves the typed prompt first, because the render() after this task rebuilds the
            // field from `data`.
            saveDraft();
            Uri uri = picked.getData();
            run(() -> {
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                // Each decode consumes its stream, so the URI is opened again for the bounds pass,
                // the pixel pass and the EXIF read.
                try (InputStream stream = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(stream, null, bounds); }
                // Rejects sources under 128 px on either side before decoding any pixels.
                if (bounds.outWidth < 128 || bounds.outHeight < 128) throw new IOException("Image too small");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Doubles the sample until the longer side is at most 2000; for example 3000×2000
                // gives a sample of 2, decoding to 1500×1000.
                options.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2000) options.inSampleSize *= 2;
                Bitmap bitmap;
                try (InputStream stream = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(stream, null, options); }
                if (bitmap == null) throw new IOException("Invalid image");
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    int orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
                    else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
                    else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postScale(1, -1);
                    else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) { matrix.postRotate(90); matrix.postScale(-1,1);} 
                    else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) { matrix.postRotate(270); matrix.postScale(-1,1);} 
                    // createBitmap can return the same object when nothing changes, so the source
                    // is recycled only when a new bitmap was made.
                    if (!matrix.isIdentity()) { Bitmap rotated = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true); if (rotated != bitmap){bitmap.recycle(); bitmap = rotated;} }
                } catch (IOException ignored) {}
                // Continuing the example, 1280 / 1500 ≈ 0.853 scales 1500×1000 to 1280×853.
                // Smaller images keep scale 1 and are never enlarged.
                float scale = Math.min(1f, 1280f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                if (scale < 1f) { Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth()*scale), Math.round(bitmap.getHeight()*scale), true); bitmap.recycle(); bitmap = resized; }
                // A very elongated source can drop below 128 px on its short side after sampling
                // and scaling, so the check is repeated.
                if (bitmap.getWidth() < 128 || bitmap.getHeight() < 128) { bitmap.recycle(); throw new IOException("照片过窄，请选择正面清晰照片"); }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output); bitmap.recycle();
                data.put("input", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
                // A new photo means a new request, so any old request id is discarded.
                data.remove("request_id"); persist();
            }, this::render);
        }
    }
    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
}
