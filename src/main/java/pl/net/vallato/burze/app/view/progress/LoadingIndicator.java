/*
 * Toggles a progress bar and an error icon that share an upper row of the activity's layout,
 * showing the row only while one of them is in use. The views are looked up once in the
 * constructor, so it must be built after the activity has set its content view. All three views
 * start hidden.
 */
package pl.net.vallato.burze.app.view.progress;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;

import pl.net.vallato.burze.R;

public class LoadingIndicator {

    private final TableRow upperRow;
    private final ProgressBar progressBar;
    private final ImageView errorIndicator;

    public LoadingIndicator(Activity activity) {
        upperRow = (TableRow) activity.findViewById(R.id.upperRow);
        progressBar = (ProgressBar) activity.findViewById(R.id.progress);
        progressBar.setVisibility(View.INVISIBLE);
        errorIndicator = (ImageView) activity.findViewById(R.id.error_indicator);
        errorIndicator.setVisibility(View.INVISIBLE);
        upperRow.setVisibility(View.GONE);
    }

    /**
     * The row ends with the icon's visibility, so showError(false) hides the whole row, even while
     * the progress bar is running.
     */
    public void showError(boolean show) {
        upperRow.setVisibility(View.VISIBLE);
        errorIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        upperRow.setVisibility(errorIndicator.getVisibility());
    }

    public void showProgress() {
        upperRow.setVisibility(View.VISIBLE);
        errorIndicator.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    /**
     * Keeps the row visible only if the error icon is showing, and fills the bar to its maximum.
     */
    public void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        upperRow.setVisibility(errorIndicator.getVisibility());
        progressBar.setProgress(progressBar.getMax());
    }

}
