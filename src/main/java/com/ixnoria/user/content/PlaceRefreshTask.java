package com.ixnoria.user.content;

import java.util.TimerTask;

/**
 * Timer task that asks the place manager to refresh the current place.
 * 
 */
final class PlaceRefreshTask extends TimerTask {

	private ALPlaceManager manager = null;

	PlaceRefreshTask(ALPlaceManager inManager) {
		this.manager = inManager;
	}

	/**
	 * Runs on the timer's thread, so updateCurrentPlace is called off the caller's thread.
	 */
	@Override
	public void run() {
		this.manager.updateCurrentPlace();
	}
}
