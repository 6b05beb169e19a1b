/*
 * Callbacks through which a StormLoader reports loading, errors, results and refresh requests.
 */
package pl.net.vallato.burze.loader;

import pl.net.vallato.burze.snapshots.ForecastSnapshot;

public interface StormListener
{
	void onLoaded(ForecastSnapshot _data);
	void showLoading();
	void showError();
	void onRefreshRequested();
}
