/*
 * Runs the tab screen against the local news server and reports what it shows. Once the news list
 * has rows, the window's root view is measured and laid out at its own size. Every visible
 * non-empty text is then printed in tree order, and the drawn view is saved as target/start.png.
 * The fixed screen qualifiers and native graphics mode give the drawing a real size and pixels.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the news stand-in is started and the options point at it, then
 * MainTabsActivity runs; what the screen shows is printed and target/start.png is written.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends TestSupport {
  @Test
  public void start() throws Exception {
    System.out.println("news stand-in: " + server());
    MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
    ListView news = a.findViewById(R.id.listView);
    waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() > 0);
    View decor = a.getWindow().getDecorView();
    // Exact specs of the decor's current size give every view a position before visibility is
    // checked and before drawing.
    decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    StringBuilder shown = new StringBuilder();
    print(decor, shown);
    System.out.println("The screen shows:" + shown);
    Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bmp));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");
    // Passes when any visible text contains the news tab's label, which StartTest reads from
    // tab_news.
    assertTrue(shown.toString().contains("新闻"));
  }

  /**
   * A depth-first walk. A view that is not shown, or has no visible rect, is skipped along with
   * its whole subtree. Each non-empty TextView text is appended on its own indented line.
   */
  private static void print(View v, StringBuilder out) {
    if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
      return;
    }
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      out.append("\n  ").append(((TextView) v).getText());
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        print(((ViewGroup) v).getChildAt(i), out);
      }
    }
  }
}
