/*
 * Follows the launcher path step by step. It resolves the launcher activity from the package
 * manager, enters a phone, requests a code and reads it from sms, then binds. It next builds
 * MainActivity from the intent the bind click started and visits each tab. At every stop show()
 * walks the visible view tree through print() and draws the decor view into a bitmap; NATIVE
 * graphics mode makes that drawing real pixels.
 */
package com.pelsaro.and.vote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the app as Android does, from the manifest's launcher intent, against the
 * backend replacement, logs in by phone and lands on the main screen. It prints the texts each
 * screen shows and writes a PNG of it under target/. It asserts nothing; a plain `mvn test` skips
 * it. Run: mvn -B test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppCase {

    @Test
    public void run() throws Exception {
        System.out.println("Backend replacement at " + server.getBaseUrl());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelsaro.and.vote");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity phone = start(launcher, launch);
        show(phone, "1-launcher");

        ((EditText) phone.findViewById(R.id.i_phone_phone)).setText("13912345678");
        click(phone, R.id.i_phone_btn_code);
        // The alert shown after asking for a code is only printed, not answered.
        System.out.println("Alert: " + alert());
        ((EditText) phone.findViewById(R.id.i_phone_code)).setText(sms.get("13912345678"));
        click(phone, R.id.i_phone_btn_bind);

        Intent next = shadowOf(phone).getNextStartedActivity();
        // MainActivity is built from the intent the bind click started, so it receives whatever
        // extras the login screen set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        show(main, "2-main-tasks");
        // Index 0 is unused because tab 0 was already shown as 2-main-tasks before the loop.
        String[] names = {"", "3-main-novice", "4-main-share", "5-main-profile"};
        for (int i = 1; i < 4; i++) {
            ((android.support.design.widget.TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(i).select();
            settle();
            show(main, names[i]);
        }
    }

    private static void show(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        System.out.println("== " + name + " (" + a.getClass().getSimpleName() + ", " + a.getTitle() + ")");
        print(root);
        // The bitmap takes the decor view's laid-out size, and a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist there.
        File file = new File("target/start-" + name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   picture: " + file.getAbsolutePath());
    }

    private static void print(View v) {
        // A hidden view is skipped together with its whole subtree. Empty TextViews print nothing,
        // but their groups are still descended.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
