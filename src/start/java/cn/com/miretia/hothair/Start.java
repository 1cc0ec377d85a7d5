/*
 * The start command (README): launches the app as Android does, through Robolectric. MainActivity
 * starts from the package's launcher intent with the stand-ins of stubs/ running, the launch
 * overlay runs to its end, a screenshot of the window goes to target/start-screen.png and the
 * visible texts of the screen are printed. It is no test: the test command does not run it.
 */
package cn.com.miretia.hothair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView text && !(view instanceof EditText) && text.getText().length() > 0) out.append(text.getText()).append('\n');
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
    }

    static Bitmap draw(View window) {
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
        return frame;
    }

    @Test public void launch() throws Exception {
        standin.DeviceKeyStore.install();
        System.out.println("Backend stand-in: " + standin.Backend.start());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.com.miretia.hothair");
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View window = activity.getWindow().getDecorView();
        // The launch overlay starts its animation after its first draw; the looper then runs past it.
        draw(window);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        File picture = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) { draw(window).compress(Bitmap.CompressFormat.PNG, 100, out); }
        StringBuilder screen = new StringBuilder();
        texts(window, screen);
        System.out.println("Screenshot: " + picture.getAbsolutePath() + "\n" + screen);
    }
}
