/*
 * Stand-in for a person at the screen (start and tests only, not part of the app): finds the
 * views of every window that Robolectric shows (pages and popups), types, clicks, and prints
 * what the screen shows.
 */
package com.d.after_sales.tools.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Screen {

    private static final List<ActivityController<? extends Activity>> PAGES = new ArrayList<>();
    private static final List<String> SYSTEM_SCREENS = new ArrayList<>();

    private Screen() {
    }

    /** Opens a page as Android does: created, started, resumed, drawn. */
    public static <T extends Activity> T open(Class<T> page, Intent intent) {
        // On Android utilcodex's content provider hands it the application; Robolectric creates
        // no library providers and a new application for every test.
        Utils.init(RuntimeEnvironment.getApplication());
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        PAGES.add(controller);
        idle(50);
        return controller.get();
    }

    /** Starts the app as Android does: the manifest's launcher activity. */
    public static Activity launch() throws ClassNotFoundException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
    }

    /** The open pages, the newest last. */
    public static List<Activity> pages() {
        List<Activity> pages = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : PAGES) {
            pages.add(controller.get());
        }
        return pages;
    }

    /** The page on top. */
    public static Activity page() {
        return PAGES.isEmpty() ? null : PAGES.get(PAGES.size() - 1).get();
    }

    /**
     * Does what Android would after the app's own calls: opens the page that was started and
     * destroys the pages that finished. Returns whether a page was opened.
     */
    public static boolean follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        boolean opened = false;
        if (next != null && next.getComponent() != null) {
            try {
                open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                opened = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (next != null) {
            // a system screen (settings, installer), which Robolectric does not have
            SYSTEM_SCREENS.add(next.getAction() + (next.getData() == null ? "" : " " + next.getData())
                    + (next.getType() == null ? "" : " " + next.getType()));
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(PAGES)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                PAGES.remove(controller);
            }
        }
        idle(50);
        return opened;
    }

    /** Closes every page (between tests). */
    public static void reset() {
        for (ActivityController<? extends Activity> controller : PAGES) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        PAGES.clear();
        SYSTEM_SCREENS.clear();
    }

    /** The windows on screen, the newest (topmost) last. */
    public static List<View> windows() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The shown view with this id in the topmost window that has one, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(int id) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }

    // by hand: the popups' root (razerdp's proxy) does not pass findViewById on to its children
    private static View find(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void type(int id, String text) {
        EditText editText = find(id);
        editText.setText(text);
        idle(50);
    }

    public static void click(int id) {
        View view = find(id);
        if (view == null) {
            throw new IllegalStateException("no view to click: " + name(id));
        }
        view.performClick();
        idle(50);
    }

    /** The keyboard's Done key on a text field. */
    public static void done(int id) {
        TextView textView = find(id);
        textView.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(50);
    }

    /** Lets the main thread run for this much time, on the clock and for real (network answers). */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(2);
        }
    }

    /** Runs the main thread until the condition holds, at most 20 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 20) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(10);
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Whether any shown window holds this text, in full or in part. */
    public static boolean shows(String text) {
        return texts().stream().anyMatch(t -> t.contains(text));
    }

    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) {
            collect(root, texts);
        }
        return texts;
    }

    /** The text of the latest toast (utilcodex shows its own view), or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            TextView message = toast.getView().findViewById(android.R.id.message);
            if (message != null) {
                return message.getText().toString();
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the screen shows: each window with its visible texts, then the latest toast. */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        for (View root : windows()) {
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            sb.append("[").append(windowName(root)).append("]\n");
            for (String text : texts) {
                sb.append("  ").append(text.replace("\n", "\n  ")).append('\n');
            }
        }
        for (String screen : SYSTEM_SCREENS) {
            sb.append("[system screen] ").append(screen).append('\n');
        }
        String toast = toast();
        if (toast != null) {
            sb.append("[toast] ").append(toast).append('\n');
        }
        return sb.toString();
    }

    private static String windowName(View root) {
        for (ActivityController<? extends Activity> controller : PAGES) {
            if (controller.get().getWindow().getDecorView() == root) {
                return "page " + controller.get().getClass().getSimpleName();
            }
        }
        return "popup";
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            String label = view.getId() == View.NO_ID ? "" : name(view.getId()) + ": ";
            if (text.isEmpty() && textView.getHint() != null) {
                text = "(" + textView.getHint() + ")";
            }
            if (!text.isEmpty() || !label.isEmpty()) {
                texts.add(label + text + (view.isEnabled() ? "" : " [disabled]"));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static String name(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
