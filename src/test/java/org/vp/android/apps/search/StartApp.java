/*
 * Runs the app's start as a manual tool rather than a check. The test server is started once
 * before the class and stopped after it. The search screen is launched and polled until its count
 * label reads "found". The whole window is then drawn into a bitmap and saved as a PNG, and its
 * visible non-empty texts are printed in tree order. Native graphics mode is what lets the draw
 * produce real pixels.
 */
package org.vp.android.apps.search;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): runs the launcher under Robolectric against the replacement server,
 * waits for the search screen and its first search, writes a picture of it to target/start.png and
 * prints the texts that it shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    @Test
    public void start() throws Exception {
        SearchActivity search = AppHost.launch(SearchActivity.class);
        TextView count = search.findViewById(R.id.lblCount);
        // The result of this wait is not checked, so a timeout after 15 s still goes on to take
        // the picture of whatever is shown.
        AppHost.waitFor(15000, () -> count.getText().toString().contains("found"));
        // A condition that is never true makes this a fixed pause of the full 1500 ms, giving
        // later work time to settle before the draw.
        AppHost.waitFor(1500, () -> false);
        View root = search.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already be measured;
        // a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its folder must already exist or the
        // stream constructor throws.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + search.getClass().getSimpleName() + ", picture: " + out.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Depth-first walk in child order; a view that is not VISIBLE is skipped with its whole
     * subtree, so text inside a hidden container is never printed even if the child itself is
     * visible.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their labels and typed text print
        // too; empty texts are left out.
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
