/*
 * Captures a location fix as a serializable record tagged with the current session. It converts
 * the fix time from milliseconds to seconds. With no fix, it stores provider "none", zero
 * coordinates, accuracy and speed, and the current clock time. toString joins the values with "|"
 * and appends the overspeed text only when that text is non-empty.
 */
package eu.fenririo.blackbox.classes;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;

public class LocationSer implements Serializable {
    private static final long serialVersionUID = 2L;
	public double Latitude;
	public double Longitude;
	public long Time;
	public float Accuracy;
	public String Provider;
	public String session;
	public float Speed;
	public String overSpeed="";
	
	public LocationSer()
	{
	}
	
	public LocationSer(Location location)
	{
	    session=AppData.get().session;
		if(location!=null)
		{
	        Provider=location.getProvider();
	        Latitude=location.getLatitude();
	        Longitude=location.getLongitude();
	        Time=(location.getTime()/1000);
	        Accuracy=location.getAccuracy();
	        Speed=location.getSpeed();			
		}
		else
		{
	        Provider="none";
	        Latitude=0.0;
	        Longitude=0.0;
	        Time=(new Date().getTime()/1000);
	        Accuracy=0.0f;
	        Speed=0.0f;
		}
	}
	
	@Override
	public String toString()
	{
		return Latitude+"|"+Longitude+"|"+Time+"|"+Accuracy+"|"+Speed+(overSpeed!=null&&overSpeed.length()>0?"|"+overSpeed:"");
	}

	/**
	 * Runs the location constructor first, so overSpeed keeps its empty default when lim is null.
	 */
	public LocationSer(Location location,String lim)
	{
		this(location);
		if(lim!=null)
			overSpeed=lim;
	}
}
