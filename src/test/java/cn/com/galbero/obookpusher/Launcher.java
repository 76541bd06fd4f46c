/*
 * Drives the app under Robolectric from system properties. start stores any mail settings, builds
 * a share intent or a launcher intent, and starts MainActivity. settle then runs the queued work,
 * and start prints the info text and the button states; after an optional press it also prints the
 * next started activity. settle and idleUntil both work on the main looper, and the other tests
 * also use idleUntil to wait for background results.
 */
package cn.com.galbero.obookpusher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way Android does, under Robolectric, and prints what the screen shows.
 * -Dshare=TEXT shares TEXT (ACTION_SEND, text/plain), -Dfile=PATH a file (its URI in the ClipData),
 * -Dclip=TEXT a clip of text; else the launcher intent starts it.
 * -Dmail_address=, -Dmail_password= set the mail settings; -Dpress=send_to_obookreader,
 * share_to_wechat or action_settings presses that. Books go to target/storage/obookpusher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Index of the next shown toast to print. It keeps growing across settle calls, so each toast
     * is printed only once.
     */
    private int toasts = 0;
    /**
     * Time at which the looper last had work; settle ends three seconds after it.
     */
    private long busy;

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/storage").toAbsolutePath());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (String key : new String[] {"mail_address", "mail_password"}) {
            if (System.getProperty(key) != null) {
                // commit writes at once, so MainActivity reads these values when it starts.
                prefs.edit().putString(key, System.getProperty(key)).commit();
            }
        }
        String text = System.getProperty("share");
        String file = System.getProperty("file");
        String clip = System.getProperty("clip");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (text != null || file != null || clip != null) {
            // Any of the three properties makes a share intent. EXTRA_TEXT is null when only a
            // file or a clip is given.
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }
        // A file takes precedence over a clip when both are given.
        if (file != null) {
            intent.setClipData(ClipData.newRawUri("file", Uri.fromFile(new File(file))));
        } else if (clip != null) {
            intent.setClipData(ClipData.newPlainText("clip", clip));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        System.out.println("info: " + ((TextView) activity.findViewById(R.id.infoshow)).getText());
        for (int id : new int[] {R.id.send_to_obookreader, R.id.share_to_wechat}) {
            Button button = activity.findViewById(id);
            System.out.println(button.getText() + (button.isEnabled() ? ": enabled" : ": disabled"));
        }
        String press = System.getProperty("press");
        if (press == null) {
            return;
        }
        System.out.println("press: " + press);
        // Resolves the press name to an id, for example "share_to_wechat" to R.id.share_to_wechat.
        // An unknown name gives 0.
        int id = activity.getResources().getIdentifier(press, "id", activity.getPackageName());
        // The settings item is in the toolbar menu, not the layout, so it is pressed through the
        // menu.
        if (id == R.id.action_settings) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        } else {
            activity.findViewById(id).performClick();
        }
        settle();
        // getNextStartedActivity takes the earliest started intent not yet taken, or null if none
        // was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + (started == null ? "nothing" : started + " " + started.getExtras()));
    }

    /** Runs the main looper until it has had nothing to do for three seconds, printing each new toast. */
    private void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        busy = System.currentTimeMillis();
        idleUntil(() -> {
            if (!looper.isIdle()) {
                busy = System.currentTimeMillis();
            }
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
            }
            // For example, if busy was set at t and the looper stays idle, this holds once the
            // time passes t+3000; any pending task moves busy forward again.
            return System.currentTimeMillis() - busy > 3000;
        });
    }

    /** Runs the main looper's tasks one by one until done holds; 30 seconds at the most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The 30-second cap ends the wait even if done never holds, so callers check the outcome
        // themselves.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                // Sleeping while the looper is idle lets background threads post their results to
                // it.
                Thread.sleep(50);
            } else {
                looper.runOneTask();
            }
        }
    }
}
