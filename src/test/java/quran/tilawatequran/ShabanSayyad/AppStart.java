/*
 * Launches every launcher activity of the app the way a device would, waits until each one's list
 * has items, then prints its title and visible rows and saves a picture of the screen. Native
 * graphics mode makes the drawing produce a real bitmap. start() gets the activity classes from
 * launchers() and runs each one through launch(), which pumps the shared AppHost until the
 * recycler is filled. It then calls draw(), which measures, lays out and renders the window. Rows
 * are read only after that layout. PlaybackTest also uses launch() to open its screens.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

/**
 * The app's start (README): with the stand-in podcast and radio host running, it launches each
 * launcher activity of the manifest as a device would, waits until its list shows, prints the
 * screen's title and rows and draws the screen to target/&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Stopped in the finally block, so a failed cast, lookup or launch still shuts the server
        // down.
        StandInHost standIn = StandInHost.start();
        try {
            // One AppHost serves every launcher in turn, so work one screen leaves pending is run
            // while the next one is waited on.
            AppHost host = new AppHost();
            for (Class<? extends Activity> launcher : launchers()) {
                // Needs each launcher to extend AppCompatActivity and to have a support action
                // bar, since the title is read from it.
                AppCompatActivity activity = (AppCompatActivity) launch(launcher, host);
                System.out.println("== " + activity.getSupportActionBar().getTitle());
                // Drawing comes before the rows are read, because measure and layout are what
                // create the recycler's child views.
                View screen = draw(activity, "target/" + launcher.getSimpleName() + ".png");
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                // getChildCount counts only rows laid out within the display height, so a longer
                // list prints only the rows that fit.
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    // Each row must hold both text1 and text2 TextViews, or the cast or getText
                    // call fails.
                    System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                            + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
                }
            }
        } finally {
            standIn.stop();
        }
    }

    /**
     * The activities the manifest shows in the launcher.
     */
    @SuppressWarnings("unchecked")
    static List<Class<? extends Activity>> launchers() throws ClassNotFoundException {
        // setPackage limits the query to this app's own activities, so launchers of other
        // installed packages are not picked up.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<Class<? extends Activity>> classes = new ArrayList<>();
        // The classes keep the order in which the package manager returns them, and an empty
        // result makes start() do nothing.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            // Loads the class named in the manifest entry and throws ClassNotFoundException if it
            // is absent.
            classes.add((Class<? extends Activity>) Class.forName(info.activityInfo.name));
        }
        return classes;
    }

    /**
     * Creates, starts and resumes the activity, then runs the host until its list has rows.
     */
    static Activity launch(Class<? extends Activity> activityClass, AppHost host) {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // the list is looked up.
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The condition re-reads the adapter each time because it may be set only after the host's
        // background work completes.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        return activity;
    }

    private static View draw(Activity activity, String png) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Uses the display metrics, so the PNG is the size of the configured device screen.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs make the decor view fill the whole display, whatever its content asks for.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder, so it must already exist.
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality value of 100 does not apply to PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return screen;
    }
}
