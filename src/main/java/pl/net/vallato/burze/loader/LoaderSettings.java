/*
 * Mutable holder for two ints, interval duration and raster size; StormLoader fills it from
 * preferences and reads both values when it starts a load.
 */
package pl.net.vallato.burze.loader;

class LoaderSettings
{
	private int intervalDuration;
    private int rasterSize;
    
    public int getIntervalDuration()
    {
    	return this.intervalDuration;
    }
    
    public void setIntervalDuration(int _intervalDuration)
    {
    	this.intervalDuration = _intervalDuration;
    }
    
    public int getRasterSize()
    {
    	return this.rasterSize;
    }
    
    public void setRasterSize(int _rasterSize)
    {
    	this.rasterSize = _rasterSize;
    }
}
