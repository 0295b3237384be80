/*
 * Launches the app as a launcher would and records what the first screen shows. Robolectric runs
 * it with native graphics so that views really draw. The target activity is built through its full
 * lifecycle and the main looper is drained. The decor view is then drawn to
 * target/start/main_screen.png, and its visible texts are written to main_screen.txt.
 */
package com.cyvetix.imagetotext;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.work.WorkManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start: launches the app from the manifest's launcher intent, saves a screenshot and the visible texts in target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

  @Test
  public void launchFromLauncherIntent() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertNotNull(launch);
    // The class is loaded by the name in the intent's component, so the test follows whichever
    // activity the manifest marks as the launcher; asSubclass throws at once if that class is not
    // an Activity.
    Class<? extends Activity> main =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(main, launch).setup().get();
    ShadowLooper.idleMainLooper();
    // the app starts WorkManager itself, so the conversion work can be queued from the real start
    assertNotNull(WorkManager.getInstance(context));
    View root = activity.getWindow().getDecorView();
    // The size comes from the laid-out decor view; createBitmap rejects a zero width or height, so
    // this relies on setup() having laid the window out.
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    File dir = new File("target/start");
    dir.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(dir, "main_screen.png"))) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    try (PrintWriter texts = new PrintWriter(new File(dir, "main_screen.txt"), "UTF-8")) {
      writeTexts(root, texts);
    }
  }

  /**
   * Walks depth-first in child order; a view that is not VISIBLE hides its whole subtree.
   * TextViews with empty text print nothing, and since buttons are TextViews, their labels are
   * printed too.
   */
  private static void writeTexts(View view, PrintWriter out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        writeTexts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }
}
