package com.ixnoria.core;

/**
 * Settings of the SDK. Times are in milliseconds unless noted.
 */
public final class Config {
	/** Base URL of the API server; runs point it at the stub server on this machine. */
	public static String apiUrl = "https://www.service.example/api";

	/** Period of the tick alarm. */
	public static long tickIntervalMs = 60000L;
	/** Cell scan interval; scheduleAlarm lowers it to the tick interval. */
	public static int cellInterval = 60000;
	/** GPS update period: seconds in ALCoreService.onCreate, milliseconds in setGpsState. */
	public static int gpsInterval = 300;
	/** GPS update distance in metres. */
	public static int gpsDistance = 12;
	/** Network location update period. */
	public static long networkInterval = 60000L;
	/** In state 10 the alarm is not turned back on within this time of its last start. */
	public static long idleInterval = 300000L;
	/** Delay of the one-shot idle-time report after the alarm is turned on. */
	public static long idleReportDelay = 120000L;
	/** How long a GPS speed watch in state 25 lasts. */
	public static long speedWatchTime = 60000L;
	/** Age under which a GPS fix still counts. */
	public static long gpsTimeout = 120000L;
	/** Without an update for this long, and with the speed watch over, state 25 goes to 30. */
	public static long syncInterval = 300000L;
	/** Age after which visited cells are pruned. */
	public static long cellMaxAge = 86400000L;
	/** Period of the record upload, and the least gap between two alarm switches by motion. */
	public static long uploadInterval = 60000L;
	/** Length of one motion detection interval. */
	public static long sampleInterval = 5000L;
}
