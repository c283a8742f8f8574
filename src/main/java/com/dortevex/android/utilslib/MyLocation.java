/*
 * Singleton enum that keeps the device's latest location from the GPS and network providers.
 * getLocation(Context, boolean) registers one listener per provider; the first fix from either one
 * stores the location, cancels any timeout timer, unregisters the other provider and, unless
 * continuous updates were asked for, its own listener too. setLocationSearchTimeout schedules a
 * GetLastLocation task on a Timer thread that, once the timeout passes, falls back to the newer of
 * the two providers' last known locations. The stored location is read and written under a lock on
 * the enum instance, and getLocation(int) polls it. reset removes both listeners, cancels the
 * timer and clears the stored location.
 */
package com.dortevex.android.utilslib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Example of use:
 * 
 * <pre>
 * //In onPause()
 * MyLocation.Instance.reset();
 * 
 * //In onResume()
 * if (MyLocation.Instance.locationServicesEnabled(this) == false)
 *		showGpsDisableDialog();
 *	else
 *		MyLocation.Instance.getLocation(this, false);
 * 
 * </pre>
 * 
 *
 */
public enum MyLocation
{
    Instance;

    private Location mUpdatedLocation;
    private DecimalFormat mDecimalFormat;
    /**
     * Timeout in milliseconds handed to Timer.schedule; the default is 240000 ms (4 minutes), and
     * zero or below disables the fallback timer.
     */
    private int LOCATION_SEARCH_TIMEOUT = 1000 * 60 * 4;
    private Timer mTimer;
    private boolean mContinuesUpdates;
    private LocationManager mLocationManager;

    MyLocation()
    {
        // Five decimals gives the pattern "0.00000".
        setDecimalAccuracy(5);
    }

    public void reset()
    {
        if (mLocationManager != null)
        {
            mLocationManager.removeUpdates(locationListenerGps);
            mLocationManager.removeUpdates(locationListenerNetwork);
            mLocationManager = null;
        }
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        // Clearing the stored location makes getLocation(int) wait for a fresh fix after a
        // restart.
        setUpdatedLocation(null);
    }

    public void getLocation(Context context, boolean continuesUpdates)
    {
        // Both listeners read this flag when a fix arrives to decide whether their own
        // registration stays.
        mContinuesUpdates = continuesUpdates;

        if (mLocationManager == null)
        {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        try
        {
            // A minimum time and distance of 0 ask for every update; any exception is swallowed so
            // the network registration below is still attempted.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        }
        catch (Exception ex)
        {}
        try
        {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        }
        catch (Exception ex)
        {}
    }

    public void setLocationSearchTimeout(int timeout)
    {
        LOCATION_SEARCH_TIMEOUT = timeout;
        // The timer is only started here, so this must be called to get the last-known fallback;
        // each call replaces any pending timer.
        startTimeOutTimer();
    }

    public boolean isGpsProviderEnabled()
    {
        boolean res = false;
        try
        {
            // Without a manager, which is created only by getLocation or locationServicesEnabled,
            // both provider checks report false.
            if (mLocationManager != null)
                res = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex)
        {}

        return res;
    }

    public boolean isNetworkProviderEnabled()
    {
        boolean res = false;
        try
        {
            if (mLocationManager != null)
                res = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex)
        {}
        return res;
    }

    public boolean locationServicesEnabled(Context context)
    {
        // Obtaining the manager here lets the provider checks work before getLocation has been
        // called.
        if (mLocationManager == null)
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return isGpsProviderEnabled() || isNetworkProviderEnabled();
    }

    LocationListener locationListenerGps = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer = null;
            }
            setUpdatedLocation(location);

            if (mLocationManager != null)
            {
                // The network listener is always removed below; the GPS listener stays only in
                // continuous mode.
                if (!mContinuesUpdates)
                {
                    mLocationManager.removeUpdates(locationListenerGps);
                }
                mLocationManager.removeUpdates(locationListenerNetwork);
            }

        }

        @Override
        public void onProviderDisabled(String provider)
        {}

        @Override
        public void onProviderEnabled(String provider)
        {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {}
    };

    LocationListener locationListenerNetwork = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer = null;
            }
            setUpdatedLocation(location);

            if (mLocationManager != null)
            {

                // Mirrors the GPS listener: this listener stays only in continuous mode, and the
                // GPS listener is always removed.
                if (!mContinuesUpdates)
                {
                    mLocationManager.removeUpdates(locationListenerNetwork);
                }
                mLocationManager.removeUpdates(locationListenerGps);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {}

        @Override
        public void onProviderEnabled(String provider)
        {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {}
    };

    class GetLastLocation extends TimerTask
    {
        @Override
        public void run()
        {
            if (mLocationManager != null)
            {
                // Only the GPS listener is removed here; the network listener stays registered.
                if (isGpsProviderEnabled())
                    mLocationManager.removeUpdates(locationListenerGps);

                Location gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location net_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // if there are both values use the latest one
                if (gps_loc != null && net_loc != null)
                {
                    // getTime is in epoch milliseconds; on a tie the network location is used.
                    if (gps_loc.getTime() > net_loc.getTime())
                        setUpdatedLocation(gps_loc);
                    else
                        setUpdatedLocation(net_loc);
                    return;
                }
                else if (gps_loc != null)
                {
                    setUpdatedLocation(gps_loc);
                    return;
                }
                else if (net_loc != null)
                {
                    setUpdatedLocation(net_loc);
                    return;
                }
            }

            // Reached when there is no manager or neither provider has a last known location.
            setUpdatedLocation(null);
            mTimer = null;
        }
    }

    private void startTimeOutTimer()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        // With a timeout of 0 only the old timer is cancelled and no new one is scheduled.
        if (LOCATION_SEARCH_TIMEOUT > 0)
        {
            mTimer = new Timer();
            mTimer.schedule(new GetLastLocation(), LOCATION_SEARCH_TIMEOUT);
        }
    }

    public void setDecimalAccuracy(int dec)
    {
        // For example dec 3 builds "0.000", which formats 34.56789 as "34.568".
        StringBuilder sb = new StringBuilder("0.");
        for (int i = 0; i < dec; i++)
            sb.append("0");
        mDecimalFormat = new DecimalFormat(sb.toString());
    }

    public String getFormattedLongitude()
    {
        return getFormattedLongitude(getUpdatedLocation());
    }

    public String getFormattedLatitude()
    {
        return getFormattedLatitude(getUpdatedLocation());
    }

    public String getFormattedLongitude(Location loc)
    {
        // Returns null when there is no location.
        return loc == null ? null : mDecimalFormat.format(loc.getLongitude());
    }

    public String getFormattedLatitude(Location loc)
    {
        return loc == null ? null : mDecimalFormat.format(loc.getLatitude());
    }

    public void setUpdatedLocation(Location updatedLocation)
    {
        // Listener callbacks and the Timer thread both write this field, so access goes through
        // the instance lock.
        synchronized (this)
        {
            this.mUpdatedLocation = updatedLocation;
        }
    }

    public Location getUpdatedLocation()
    {
        synchronized (this)
        {
            return mUpdatedLocation;
        }
    }

    /**
     * Polls once a second, up to timeout times, for a location with non-zero coordinates.
     */
    public Location getLocation(int timeout)
	{
		Location loc = null;
		// timeout counts one-second waits, so 10 waits about ten seconds and 0 returns null at
		// once; a zero latitude or longitude counts as no fix, and if none arrives the last value
		// read is returned, which may be null or hold a zero coordinate.
		for (int i = 0; i < timeout; i++)
		{
			loc = getUpdatedLocation();
			if (loc == null || loc.getLatitude() == 0.0 || loc.getLongitude() == 0.0)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// An interrupt is only printed and the polling continues.
					e.printStackTrace();
				}
			}
			else
			{
				break;
			}
		}
		return loc;
	}

}
