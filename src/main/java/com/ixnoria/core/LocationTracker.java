package com.ixnoria.core;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.ixnoria.core.model.BaseRecord;
import com.ixnoria.core.model.Event;
import com.ixnoria.core.model.EventType;

import java.util.Observable;

/**
 * Listener for one location provider of the core service: stores each fix as a sample, updates
 * the service's times and tells its observers.
 */
public final class LocationTracker extends Observable implements LocationListener {
	private ALCoreService service;

	public LocationTracker(ALCoreService service) {
		this.service = service;
	}

	public final void onLocationChanged(Location location) {
		processLocation(location, service, false);
	}

	/**
	 * A cached fix, such as the provider's last known one, is stored but does not count as an
	 * update.
	 */
	public final void processLocation(Location location, ALCoreService service, boolean cached) {
		boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
		DBHelper db = service.getDBHelper();
		int previousTime = db.getLastSampleTime(gps);

		BaseRecord sample = new BaseRecord();
		sample.latE6 = (int) (location.getLatitude() * 1E6);
		sample.lngE6 = (int) (location.getLongitude() * 1E6);
		sample.timeS = (int) (location.getTime() / 1000L);
		sample.radiusM = (int) location.getAccuracy();
		sample.intervalS = previousTime > 0 ? sample.timeS - previousTime : 0;
		db.insertSample(sample, gps);

		service.setLastLocation(location);
		long now = System.currentTimeMillis();
		if (gps) {
			service.setLastCheckTime(now);
		}
		if (!cached) {
			service.setLastUpdateTime(now);
		}

		if (service.visitTracker.recordVisit(sample.latE6, sample.lngE6, previousTime * 1000L)) {
			StateFlags.clusterReady.set(true);
		}

		setChanged();
		notifyObservers(new Event(EventType.LOCATION, location));
	}
}
