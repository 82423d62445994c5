// Stand-in for the Android TV box that hosts the app: under Robolectric it launches MainActivity as
// the launcher would, runs a steps file (stubs/start FILE) and prints what the screen shows and
// each toast. It follows the app's own activity and service starts, finishes and results, gives
// the window's focus to getCurrentFocus (Focus), has both Zidoo player entries installed and plays
// the player's part for a video handed to one (Player). The server stand-ins run in-process.
package local.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public final class Start {
    /** One screen in the back stack: an activity of the app, or the player (intent). */
    private static final class Entry {
        final ActivityController<? extends Activity> screen; final Intent player; final int request;
        Entry(ActivityController<? extends Activity> screen, Intent player, int request) { this.screen = screen; this.player = player; this.request = request; }
    }

    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int shots, starts, toasts;

    public Start(PrintStream out) throws Exception {
        this.out = out;
        LocalServer.start(); Player.start(); Player.install(app);
        // A box has its own Android ID; the app derives its device identity from it.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new SecureRandom().nextLong() | 1L << 60));
    }

    public static void main(String[] args) {
        if (args.length != 1) { System.err.println("usage: stubs/start STEPS_FILE"); System.exit(2); }
        System.setProperty("start.steps", args[0]);
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Robolectric run behind main: a 1920x1080 television screen. */
    @RunWith(RobolectricTestRunner.class) @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = Focus.class)
    public static final class Run {
        @Test public void steps() throws Exception {
            Start start = new Start(System.out);
            start.launch();
            for (String line : Files.readAllLines(Path.of(System.getProperty("start.steps")))) {
                if (line.isBlank() || line.strip().startsWith("#")) continue;
                start.out.println("> " + line.strip());
                try { start.step(line); } catch (Exception e) { start.out.println("! " + e); }
            }
            start.out.print(start.screen());
        }
    }

    /** Opens the app's launcher entry as the home screen does. */
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.getPackageName());
        open(main.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(main, 0).activityInfo.name)), -1);
        follow();
    }

    /** Runs one step; see the README for the syntax. */
    public void step(String line) throws Exception {
        String[] words = line.strip().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "click": case "longclick": {
                View view = find(arg), row = row(view);
                if (!view.isEnabled()) throw new IllegalStateException("disabled: " + arg);
                if (row != null && words[0].equals("click")) { pick(row); break; }
                if (view.isFocusable()) view.requestFocus();
                // Both kinds of click are called straight on the view, with no touch or key event,
                // so a view gets clicked even where the remote's D-pad could never move focus to
                // it.
                if (words[0].equals("click")) view.performClick(); else view.performLongClick();
                break;
            }
            case "type": {
                View focused = window().findFocus();
                EditText field = focused instanceof EditText ? (EditText) focused : (EditText) first(window(), null, true);
                if (field == null) throw new IllegalStateException("no text field");
                // On a box an input method commits text through the field's input connection as
                // the user types, but here setText replaces the whole text in one change and puts
                // the cursor at the end.
                field.setText(arg); field.setSelection(field.length());
                break;
            }
            case "key": key(arg); break;
            case "wait": {
                String[] parts = arg.split("\\s+", 2);
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(parts[0]) * 1000);
                boolean seen = false;
                while (!(seen = parts.length > 1 && screen().contains(parts[1])) && System.currentTimeMillis() < until) pass(50);
                if (parts.length > 1 && !seen) throw new IllegalStateException("not shown within " + parts[0] + " s: " + parts[1]);
                break;
            }
            case "screen": out.print(screen()); break;
            case "png": png(arg); break;
            case "progress": { String[] n = arg.split("\\s+"); Player.position = Long.parseLong(n[0]); Player.duration = Long.parseLong(n[1]); break; }
            case "return": {
                String[] n = arg.isEmpty() ? new String[0] : arg.split("\\s+");
                if (n.length == 1 || n.length > 3) throw new IllegalArgumentException("return [POS DUR [EPISODE]]");
                leavePlayer(n.length > 1 ? Long.parseLong(n[0]) : Player.position, n.length > 1 ? Long.parseLong(n[1]) : Player.duration,
                        n.length == 3 ? Integer.parseInt(n[2]) : -1);
                break;
            }
            default: throw new IllegalArgumentException("unknown step: " + words[0]);
        }
        follow();
    }

    /** Builds an activity of the app on top of the stack. */
    public void open(Intent intent, int request) throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        Class<? extends Activity> type = Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
        Entry below = top();
        if (below != null && below.screen != null) below.screen.pause();
        out.println("* open " + type.getSimpleName());
        stack.add(new Entry(Robolectric.buildActivity(type, intent).setup(), null, request));
        if (below != null && below.screen != null) below.screen.stop();
    }

    public Activity front() { Entry top = top(); return top == null || top.screen == null ? null : top.screen.get(); }

    private Entry top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

    /** Runs what is due on the main looper, then follows starts, service starts and finishes. */
    private void follow() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text");
            out.println("* toast " + String.valueOf(text).replace("\n", "\n    "));
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            shadowOf(app).getNextStartedActivity(); started.add(0, next);
        }
        for (ShadowActivity.IntentForResult next : started) {
            ComponentName target = next.intent.getComponent();
            if (target != null && target.getPackageName().equals(app.getPackageName())) open(next.intent, next.requestCode);
            else if (Player.handles(next.intent)) play(next.intent, next.requestCode);
            else {
                out.println("* outside the app, not followed: " + next.intent);
                // Android would open another app's activity that matches the intent, or throw
                // ActivityNotFoundException when none matches; here the intent is only printed,
                // and a request for a result is answered at once with RESULT_CANCELED to the front
                // activity.
                if (next.requestCode >= 0 && front() != null) shadowOf(front()).callOnActivityResult(next.requestCode, Activity.RESULT_CANCELED, null);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            // Android would start another app's service that the intent names, where it is allowed
            // to; here such a start is only printed.
            if (!name.startsWith(app.getPackageName() + ".")) { out.println("* service outside the app, not started: " + intent); continue; }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) { services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create()); out.println("* service " + name.substring(name.lastIndexOf('.') + 1)); }
            // Android numbers start ids per service, beginning again at 1 for each one, but here
            // one counter runs across all services, so a service's first start id can be above 1.
            service.withIntent(intent).startCommand(0, ++starts);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        boolean moved = !started.isEmpty();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.screen != null && entry.screen.get().isFinishing()) { close(i); moved = true; }
        }
        if (moved) follow();
    }

    /** Removes a finishing activity and hands its result to the one below, as Android does. */
    private void close(int index) {
        Entry entry = stack.remove(index);
        ShadowActivity finished = shadowOf(entry.screen.get());
        out.println("* finish " + entry.screen.get().getClass().getSimpleName()
                + (entry.request >= 0 ? " -> result " + finished.getResultCode() + " " + Player.extras(finished.getResultIntent()) : ""));
        entry.screen.pause();
        Entry below = index > 0 ? stack.get(index - 1) : null;
        if (below != null && below.screen != null) {
            if (index == stack.size()) below.screen.restart();
            if (entry.request >= 0) shadowOf(below.screen.get()).callOnActivityResult(entry.request, finished.getResultCode(), finished.getResultIntent());
            if (index == stack.size()) below.screen.resume();
        }
        entry.screen.stop().destroy();
        if (stack.isEmpty()) out.println("* the app has closed");
    }

    /** Plays the player's part: shows the intent and reads the first bytes of its address. */
    private void play(Intent intent, int request) throws Exception {
        Entry below = top();
        if (below != null && below.screen != null) below.screen.pause().stop();
        stack.add(new Entry(null, intent, request));
        out.println("* player " + intent.getComponent().flattenToShortString() + " plays " + intent.getDataString() + " " + Player.extras(intent));
        // On a box the player runs beside the app, but here the step waits until the player's read
        // has finished, idling the app's looper every 50 ms meanwhile.
        FutureTask<String> read = new FutureTask<>(() -> Player.play(intent));
        new Thread(read, "player").start();
        while (!read.isDone()) pass(50);
        out.println("* player read: " + read.get());
    }

    /**
     * The player returns RESULT_OK with the position and duration it reached and, when episode is
     * 0 or more, the episode picked from the list it was given, with the token it was given.
     */
    private void leavePlayer(long position, long duration, int episode) {
        Entry entry = top();
        if (entry == null || entry.player == null) throw new IllegalStateException("no player in front");
        String[] labels = entry.player.getStringArrayExtra("episode_labels");
        if (episode >= 0 && (labels == null || episode >= labels.length))
            throw new IllegalStateException("the player's episode list has no " + episode + ": " + (labels == null ? "none given" : labels.length + " episodes"));
        Player.position = position; Player.duration = duration;
        stack.remove(stack.size() - 1); Player.stop();
        Intent data = new Intent().putExtra("position", (int) Player.position).putExtra("duration", (int) Player.duration);
        if (episode >= 0) data.putExtra("episode_index", episode).putExtra("episode_token", entry.player.getStringExtra("episode_token"));
        out.println("* player returns " + Activity.RESULT_OK + " " + Player.extras(data));
        Entry below = top();
        if (below == null || below.screen == null) return;
        below.screen.restart();
        if (entry.request >= 0) shadowOf(below.screen.get()).callOnActivityResult(entry.request, Activity.RESULT_OK, data);
        below.screen.resume();
    }

    private void pass(long millis) throws Exception {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        follow();
    }

    private void key(String name) throws Exception {
        int code = KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key: " + name);
        if (top() != null && top().player != null) {
            if (code != KeyEvent.KEYCODE_BACK) throw new IllegalStateException("the player takes BACK or return [POS DUR [EPISODE]]");
            leavePlayer(Player.position, Player.duration, -1); return;
        }
        View root = window();
        // Key events go to the window that has input focus.
        root.getViewRootImpl().windowFocusChanged(true);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            root.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, action, code, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The row of a list (an AdapterView's child) that view is in, or null. */
    private static View row(View view) {
        for (ViewParent parent = view.getParent(); parent instanceof View; view = (View) parent, parent = parent.getParent())
            if (parent instanceof AdapterView) return view;
        return null;
    }

    /** Picks a list's row as the remote's OK on it does: the list selects it and clicks the item. */
    private static void pick(View row) {
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        if (position == AdapterView.INVALID_POSITION || list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position))
            throw new IllegalStateException("not a row that can be picked");
        list.requestFocus(); list.setSelection(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The window that takes input: the newest open dialog of the front activity, else the activity. */
    private View window() {
        List<Dialog> open = dialogs();
        if (front() == null) throw new IllegalStateException("no activity of the app in front");
        return open.isEmpty() ? front().getWindow().getDecorView() : open.get(open.size() - 1).getWindow().getDecorView();
    }

    private List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
            if (dialog.isShowing() && context == front()) open.add(dialog);
        }
        return open;
    }

    /** A visible view whose text, hint or tag is the target; else one whose text contains it. */
    private View find(String target) {
        View root = window();
        View found = first(root, target, false);
        if (found == null) found = first(root, target, true);
        if (found == null) throw new IllegalStateException("no view shows: " + target);
        return found;
    }

    /** First visible view matching target (exactly, or by containment); with target null, the first field. */
    private static View first(View view, String target, boolean contains) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (target == null ? view instanceof EditText : target.equals(view.getTag()) || view instanceof TextView && matches((TextView) view, target, contains)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), target, contains);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean matches(TextView view, String target, boolean contains) {
        for (CharSequence text : new CharSequence[] {view.getText(), view.getHint()})
            if (text != null && (contains ? text.toString().contains(target) : text.toString().equals(target))) return true;
        return false;
    }

    /** The visible texts of the front screen and its open dialogs: [button], {field}, #tag, * focus. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        Entry top = top();
        if (top == null) return "== the app has closed\n";
        if (top.player != null) return "== player plays " + top.player.getDataString() + "\n";
        text.append("== ").append(front().getClass().getSimpleName()).append('\n');
        texts(front().getWindow().getDecorView(), text);
        for (Dialog dialog : dialogs()) { text.append("== dialog\n"); texts(dialog.getWindow().getDecorView(), text); }
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String tag = view.getTag() instanceof String ? "  #" + view.getTag() : "", shown = "";
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            shown = label.getText().toString();
            if (view instanceof EditText) shown = "{" + (shown.isEmpty() && label.getHint() != null ? label.getHint() : shown) + "}";
            else if (view instanceof Button) shown = "[" + shown + "]" + (view.isEnabled() ? "" : " (disabled)");
        } else if (!tag.isEmpty() || view.isFocused()) shown = "<" + view.getClass().getSimpleName() + ">";
        if (!shown.isEmpty() || !tag.isEmpty()) out.append(view.isFocused() ? "* " : "  ").append(shown.replace("\n", "\n    ")).append(tag).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Saves the front window with its open dialogs as a PNG (default target/start/screen-N.png). */
    public File png(String name) throws Exception {
        View decor = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000); canvas.save();
            // Android places a dialog's window by its own layout attributes, but here every open
            // dialog is drawn centred on the screen over the dim, whatever its gravity or offsets.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas); canvas.restore();
        }
        File file = new File(name.isEmpty() ? "target/start/screen-" + ++shots + ".png" : name);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
        out.println("* saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        return file;
    }
}
