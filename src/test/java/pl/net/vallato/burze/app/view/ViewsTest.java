/*
 * Exercises three view helpers without a full app. LegendView's labels are captured by a recording
 * Canvas and its measured width is compared across two stroke counts. LoadingIndicator's
 * visibility states are checked on the main layout. ViewRow's RelativeLayout rules are checked for
 * a row with one gone view.
 */
package pl.net.vallato.burze.app.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.view.progress.LoadingIndicator;
import pl.net.vallato.burze.app.widget.ViewRow;
import pl.net.vallato.burze.color.ColorScale;
import pl.net.vallato.burze.holders.StrokeAccumulator;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * One plain Activity per test instance. The loading-indicator test gives it the main layout.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    @Test
    public void legendLabelsMinuteRangesAndWidensForLongWindows() {
        StrokeAccumulator strokes = new StrokeAccumulator();
        strokes.setColorScale(new ColorScale());
        // A count of 60 with the default ColorScale gives six legend bins, each 10 minutes wide,
        // as the captured labels show.
        strokes.setCount(60);
        LegendView legend = new LegendView(activity);
        legend.setStrokesComponent(strokes);
        List<String> labels = new ArrayList<>();
        // The Canvas subclass records each drawText string instead of drawing it. onDraw is called
        // directly, with no layout pass.
        legend.onDraw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        // The last bin is open-ended and covers everything over 50 min, for six labels in all.
        assertEquals(Arrays.asList("< 10 min", "< 20 min", "< 30 min", "< 40 min", "< 50 min", "> 50 min"), labels);

        // AT_MOST 1000 lets the legend pick its own width up to 1000 px, so the two measurements
        // can differ.
        int any = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        legend.measure(any, any);
        int width = legend.getMeasuredWidth();
        // Doubling the count to 120 must give a wider legend.
        strokes.setCount(120);
        legend.measure(any, any);
        assertTrue(legend.getMeasuredWidth() > width);
    }

    /**
     * Compares the visibility of the upper row, the progress view and the error indicator, in that
     * order, with View constants.
     */
    private void assertRow(int row, int progress, int error) {
        assertEquals(row, activity.findViewById(R.id.upperRow).getVisibility());
        assertEquals(progress, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(error, activity.findViewById(R.id.error_indicator).getVisibility());
    }

    @Test
    public void loadingIndicatorRowFollowsProgressAndError() {
        // The layout is set before the indicator is built, because the indicator acts on views
        // held by this activity.
        activity.setContentView(R.layout.main);
        LoadingIndicator indicator = new LoadingIndicator(activity);
        // On a fresh layout the row is gone and the progress and error views are invisible.
        assertRow(View.GONE, View.INVISIBLE, View.INVISIBLE);
        indicator.showProgress();
        assertRow(View.VISIBLE, View.VISIBLE, View.GONE);
        indicator.hideProgress();
        assertRow(View.GONE, View.INVISIBLE, View.GONE);
        // An error keeps the row visible after progress is hidden. Clearing the error hides the
        // row again.
        indicator.showError(true);
        indicator.hideProgress();
        assertRow(View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        indicator.showError(false);
        assertRow(View.GONE, View.INVISIBLE, View.GONE);
    }

    @Test
    public void viewRowStacksVisibleViewsFromBottom() {
        ViewRow<ImageButton> row = new ViewRow<>();
        ImageButton[] buttons = new ImageButton[3];
        for (int i = 0; i < 3; i++) {
            buttons[i] = new ImageButton(activity);
            // The buttons get ids 100 to 102. Hiding the middle one checks that gone views are
            // skipped.
            buttons[i].setId(100 + i);
            row.add(buttons[i]);
        }
        buttons[1].setVisibility(View.GONE);
        // Assigns RelativeLayout rules only to visible buttons, stacking them from the bottom up.
        row.layoutViews();

        int[] first = ((RelativeLayout.LayoutParams) buttons[0].getLayoutParams()).getRules();
        int[] third = ((RelativeLayout.LayoutParams) buttons[2].getLayoutParams()).getRules();
        // The first button aligns to the parent's bottom. The third is placed above id 100, the
        // first button, because the gone button between them is passed over.
        assertNotEquals(0, first[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, first[RelativeLayout.ABOVE]);
        assertEquals(0, third[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(100, third[RelativeLayout.ABOVE]);
        // The gone button never receives layout params.
        assertNull(buttons[1].getLayoutParams());
    }
}
