/*
 * The start command (see README): starts the app the way Android would, under Robolectric, the host
 * here. It runs the server replacement on 127.0.0.1, points the app's server setting at it, launches
 * the launcher alias's activity with the application from the manifest, lets the system part run the
 * services, then writes a PNG of the screen it reached and prints the screen's texts.
 */
package com.pelladex.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.media.PlayerService;
import com.pelladex.client.service.branding.BrandingService;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.server.PelladexServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        PelladexServer server = PelladexServer.start(Integer.getInteger("server.port", 0),
                new File(System.getProperty("server.data", "stubs/server/data.json")));
        PelladexApplication application = (PelladexApplication) RuntimeEnvironment.getApplication();
        application.getSettings().setServerName(server.getUrl());
        AndroidSystem system = new AndroidSystem(AuthService.class, UserAccountService.class,
                BrandingService.class, PlayerService.class);
        System.out.println("Server: " + server.getUrl());

        // The launcher's intent, resolved to the enabled alias and its target activity
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        ActivityInfo info = application.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        System.out.println("Launcher: " + info.name + " -> " + target);

        Activity activity = launch(system, Class.forName(target), intent.setClassName(application, info.name));
        // Only a finishing activity is followed to the one it started. On Android a started
        // activity comes to the front even when its starter keeps running, while here the starter
        // stays the captured screen.
        while (activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() != null) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The finished activity is never paused, stopped or destroyed here, as Android would
            // do.
            activity = launch(system, Class.forName(next.getComponent().getClassName()), next);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", written to " + png);
        printTexts(root);
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(AndroidSystem system, Class<?> cls, Intent intent) {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent).create();
        // An activity that finishes in onCreate gets no further lifecycle, as on Android
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        system.settle(3000);
        return controller.get();
    }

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
