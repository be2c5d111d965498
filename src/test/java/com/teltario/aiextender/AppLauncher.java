/*
 * A launcher run rather than a check: it asserts nothing and fails only if the app throws, a
 * property is malformed or the screenshot cannot be written. Real sleeps alternate with
 * main-looper idling, so background threads progress while posted work and timers on the main
 * thread run.
 */
package com.teltario.aiextender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command's host: launches the manifest's launcher activity under Robolectric with the phone's Wi-Fi
 * set (HostWifi), runs the main looper for -Dlauncher.seconds (default 30), then writes target/screenshot.png and
 * prints the texts on the screen, with a dialog that shows on it. -Dlauncher.activity picks another launcher entry. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // HostWifi is set before the activity is built, so the activity's create and resume
        // already see that Wi-Fi state.
        HostWifi.connect();
        HostWifi.extenderInRange();
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent resolves the manifest's launcher activity. setClassName keeps its
        // action and flags but points it at the named class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String name = System.getProperty("launcher.activity", "");
        if (!name.isEmpty()) {
            intent.setClassName(context, name);
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, postCreate, resume and visible in that order.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        int seconds = Integer.parseInt(System.getProperty("launcher.seconds", "30"));
        // Each pass sleeps one real second for background threads, then advances the main looper's
        // clock one second and runs what is due. A setting of 30 thus gives 30 s of both.
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        View root = controller.get().getWindow().getDecorView().getRootView();
        // Math.max guards against a view with no size, since createBitmap rejects a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog has its own window outside the activity's view tree, so it is drawn separately;
        // the translate centres it over the screen.
        View dialogRoot = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogRoot != null) {
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        // A relative path, so target/ must exist under the working directory or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + controller.get().getClass().getName() + " (target/screenshot.png):");
        printTexts(root);
        if (dialogRoot != null) {
            System.out.println("Dialog on it:");
            printTexts(dialogRoot);
        }
    }

    /**
     * Depth-first walk. An invisible view hides its whole subtree, and any TextView with text,
     * buttons and edit fields included, prints on its own line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
