/*
 * Boots the home activity with Robolectric. When the open system property is set, it clicks the
 * home list entry with that title and builds whichever activity the click started. It then idles
 * the main looper and lays the window out at 1080x1920. Finally it draws the window into a bitmap
 * saved as target/screen.png and prints the text of each visible, non-empty TextView, depth first.
 */
package com.mivorio.dev137436.app221868;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The README's start command: launches the home screen under Robolectric (the host here), opens
 * the entry named by -Dopen=TITLE if given, saves the screen to target/screen.png and prints the
 * text it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            // Created before the click, and told to deliver only after the next screen has been
            // set up.
            ServiceHost host = new ServiceHost();
            ListView list = (ListView) screen.findViewById(R.id.home_list);
            // The position is the title's index in the same array the list shows; indexOf gives -1
            // when no title matches.
            int position = Arrays.asList(screen.getResources().getStringArray(R.array.home_titles)).indexOf(open);
            list.performItemClick(null, position, position);
            // The next screen is found through the class name on the component of the intent the
            // click started.
            Class<? extends Activity> next = Class.forName(Shadows.shadowOf(screen).getNextStartedActivity()
                    .getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(next).setup().get();
            host.deliver();
        }
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        // Exact specs force 1080x1920 whatever the views ask for; layout and bitmap use the same
        // size, so the whole window is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png; it shows:");
        print(root);
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
