package cn.com.miretia.hothair;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Drives the app's screens as a user does: finds what is shown, taps it, types, answers pickers. */
final class Screen {
    final ActivityController<? extends Activity> controller;

    Screen(ActivityController<? extends Activity> controller) { this.controller = controller; }

    /** The stand-ins of stubs/ that the host and the backend need. */
    static void stands() {
        try { standin.DeviceKeyStore.install(); standin.Backend.start(); } catch (Exception e) { throw new AssertionError(e); }
    }

    static Screen launch() { return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    static Screen launch(Intent intent) {
        stands();
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class, intent).setup());
        screen.main().finishBrandLaunch();
        screen.idle();
        return screen;
    }

    Activity activity() { return controller.get(); }
    MainActivity main() { return (MainActivity) controller.get(); }

    void idle() { ShadowLooper.idleMainLooper(); }

    void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    View root() { Dialog dialog = dialog(); return dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView(); }

    static void collect(View view, List<View> out) {
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    List<View> views() { List<View> out = new ArrayList<>(); collect(root(), out); return out; }

    /** Every visible text of the current window, one after another. */
    String text() {
        StringBuilder out = new StringBuilder();
        for (View view : views()) if (view instanceof TextView text && !(view instanceof EditText) && text.getText().length() > 0) out.append(text.getText()).append('\n');
        return out.toString();
    }

    boolean shows(String value) { return text().contains(value); }

    void assertShows(String... values) { for (String value : values) assertTrue("not shown: " + value + "\n" + text(), shows(value)); }

    /** A view whose text or content description is the label; the last one on screen if several. */
    View find(String label) {
        View found = null;
        for (View view : views()) {
            if (view instanceof TextView text && !(view instanceof EditText) && text.getText().toString().equals(label)) found = view;
            else if (view.getContentDescription() != null && view.getContentDescription().toString().equals(label)) found = view;
        }
        return found;
    }

    Screen tap(String label) {
        View view = find(label);
        assertNotNull("no view labelled " + label + "\n" + text(), view);
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        assertTrue(label + " is not enabled", view.isEnabled());
        view.performClick();
        idle();
        return this;
    }

    EditText field(String hint) { return field(hint, 0); }

    /** The n-th field with that hint, counting from 0. */
    EditText field(String hint, int n) {
        for (View view : views()) if (view instanceof EditText edit && edit.getHint() != null && edit.getHint().toString().equals(hint) && n-- == 0) return edit;
        throw new AssertionError("no field " + hint + "\n" + text());
    }

    Screen type(String hint, String value) { field(hint).setText(value); idle(); return this; }

    /** Taps an item of the list dialog that is showing. */
    Screen choose(String item) {
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(item)) { list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i)); idle(); return this; }
        throw new AssertionError("no item " + item);
    }

    /** Presses a button of the alert dialog that is showing. */
    Screen press(int which) { ((AlertDialog) dialog()).getButton(which).performClick(); idle(); return this; }

    /** Waits for the backend's answer to reach the screen. */
    Screen await(String value) {
        until(() -> shows(value));
        assertShows(value);
        return this;
    }

    /** Waits for the value to leave the screen, as 正在连接国内服务… does when the backend answers. */
    Screen awaitGone(String value) {
        until(() -> !shows(value));
        assertFalse("still shown: " + value, shows(value));
        return this;
    }

    void until(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { idle(); try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); } }
    }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Answers the activity's last picker with a file the user picked. */
    void answer(Uri data) {
        Intent request = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertNotNull(request);
        shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(data));
        idle();
    }

    /** A JPEG of the given size, with an EXIF orientation when it is not 0. */
    static byte[] jpeg(int width, int height, int orientation) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff8a5a3c);
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out); }
        if (orientation != 0) {
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(file);
            exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** A photo file as a picker hands it over. */
    static Uri photo(String name, byte[] jpeg) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(jpeg); }
        return Uri.fromFile(file);
    }
}
