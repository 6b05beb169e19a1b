/*
 * Loads forecast snapshots in the background and reports the outcome to a single StormListener.
 * Interval duration and raster size are read from multiprocess preferences into a LoaderSettings.
 * They are re-read when those keys change, and each change asks the listener for a refresh.
 * refresh() shows loading, then runs a LoadTask that reads strokes and raster parameters from a
 * StormDataSource under a lock and builds the snapshot with StormRequestBuilder. The result is
 * shown as an error, ignored, or delivered, depending on whether it is one of the two sentinel
 * snapshots.
 */
package pl.net.vallato.burze.loader;

import android.os.AsyncTask;

import com.logging.util.Logger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import pl.net.vallato.burze.app.PrefKey;
import pl.net.vallato.burze.snapshots.ForecastSnapshot;
import pl.net.vallato.burze.loader.snapshots.source.StormDataSource;

public class StormLoader implements com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences.OnSharedPreferencesChangeListener
{
    private final StormDataSource dataSource;
    private final com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences preferences;
    /**
     * Every LoadTask of this loader shares this lock; tryLock lets only one load use the data
     * source at a time, and an overlapping load gives up at once.
     */
    private final Lock lock = new ReentrantLock();
    private StormListener listener;
    private final LoaderSettings settings;
    
    public StormLoader(com.gdubina.multiprocesspreferences.MultiprocessSharedPreferences _preferences)
    {
    	    preferences = _preferences;
    	    settings = new LoaderSettings();
    	    preferences.registerOnSharedPreferenceChangeListener(this);
        dataSource = new StormDataSource();
        // Preferences hold these values as strings, so they are parsed here; a non-numeric stored
        // value makes Integer.parseInt throw NumberFormatException out of the constructor.
        settings.setRasterSize(Integer.parseInt(preferences.getString(PrefKey.RASTER_SIZE.toString(), "10000")));
        settings.setIntervalDuration(Integer.parseInt(preferences.getString(PrefKey.INTERVAL_DURATION.toString(), "90")));
        notifyListener();
    }

    public int getIntervalDuration()
    {
    	return this.settings.getIntervalDuration();
    }
    
    private void notifyListener()
    {
    	if (this.listener != null)
		    this.listener.onRefreshRequested();
    }
    
    @Override
	public void onMultiProcessPreferenceChange() {}

	@Override
	public void onMultiProcessPreferenceChange(String key, String newValue) {
		Logger.debug("onMultiProcessPreferenceChange:" + key + " " + newValue);
		
		if (key != null)
		{
			// The value is re-read from preferences rather than taken from newValue; keys that
			// PrefKey does not recognise, and other PrefKey values, change nothing.
			final PrefKey prefKey = PrefKey.fromKey(key);
			if (prefKey != null)
			{
				switch (prefKey)
				{
					case RASTER_SIZE:
						this.settings.setRasterSize(
								Integer.parseInt(this.preferences.getString(key, "10000")));
						notifyListener();
						break;
					case INTERVAL_DURATION:
						this.settings.setIntervalDuration(
								Integer.parseInt(this.preferences.getString(key, "90")));
						notifyListener();
						break;
				}
			}
		}
	}
    
	public void setListener(StormListener _listener)
{
    	this.listener = _listener;
    }
    
    public void refresh()
    {
    	if (this.listener != null)
	        this.listener.showLoading();
    	
        // Interval goes first and raster size second; load reads them back by position, so this
        // order must match params[0] and params[1].
        new LoadTask().execute(this.settings.getIntervalDuration(), this.settings.getRasterSize());
    }
    
    /**
     * Loads a snapshot from the data source off the UI thread.
     */
    private class LoadTask extends AsyncTask<Integer, Integer, ForecastSnapshot> {

        @Override
        protected ForecastSnapshot doInBackground(Integer... params) {
            return load(params);
        }

        @Override
        protected void onPostExecute(ForecastSnapshot result) {
            deliver(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected ForecastSnapshot load(Integer... params) {
            int intervalDuration = params[0];
            int rasterSize = params[1];
            
            StormRequestBuilder rb = new StormRequestBuilder();

            if (lock.tryLock()) {
                try {
                    dataSource.open();

                    // setRasterParameters returns void, so it has to stay last in this chain.
                    rb.setRasterSize(rasterSize)
                            .setSamples(dataSource.loadStrokes(intervalDuration, rasterSize))
                            .setTimestamp(System.currentTimeMillis())
                            .setRasterParameters(dataSource.getParameters());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    // A RuntimeException maps to DEFAULT, which the listener shows as an error. The
                    // data source is still closed and the lock released by the finally block.
                    return ForecastSnapshot.DEFAULT;
                } finally {
                    dataSource.close();
                    lock.unlock();
                }
                return rb.build();
            } else {
                // Another load holds the lock; EMPTY makes deliver skip every listener callback.
                return ForecastSnapshot.EMPTY;
            }
        }

        protected void deliver(ForecastSnapshot snapshot) {
        
        	if (listener!=null)
        	{
	        	// Runs on the UI thread via onPostExecute; sentinels are compared by identity, so
	        	// only the exact DEFAULT and EMPTY instances select the error or skip path.
	        	if (snapshot == ForecastSnapshot.DEFAULT)
	        		listener.showError();
	        	else 
	        		if (snapshot != ForecastSnapshot.EMPTY)
	            		listener.onLoaded(snapshot);
        	}
        }

        protected void updateProgress(Integer... values) {}
    }
}
