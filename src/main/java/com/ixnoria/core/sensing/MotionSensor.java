/*
 * Turns accelerometer readings into motion codes and motion StateFlags. onSensorChanged stores
 * each reading in a 600-sample circular buffer. When the MOTION_SENSOR_SELF_AGGREGATE preference
 * (default true) is on, it also posts a MotionDetectTask to the handler once per
 * Config.sampleInterval. That task calls detectMove, which takes the mean and variance of the new
 * samples, classifies them as a code from 0 to 4, shifts the code into a twenty-entry history and
 * scores that history to set noMotionData, deviceStill, inTransit and waiting. Changes of the most
 * common code are sent to observers, starting with UpdateNotifier. Both entry points hold the
 * instance monitor.
 */
package com.ixnoria.core.sensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.ixnoria.core.ALCoreService;
import com.ixnoria.core.Config;
import com.ixnoria.core.StateFlags;
import com.ixnoria.core.UpdateNotifier;
import com.ixnoria.core.model.CircularBuffer;
import com.ixnoria.core.model.Event;
import com.ixnoria.core.model.EventType;
import com.ixnoria.core.model.SensorSample;
import com.ixnoria.util.log.LoggerFactory;

import java.util.List;
import java.util.Observable;

public final class MotionSensor extends Observable
        implements SensorEventListener {

    private float accelX = 0.0F;
    private float accelY = 0.0F;
    private float accelZ = 0.0F;
    private float accelMagnitude = 0.0F;
    private float proximity = 10f;
    private float light = 0.0F;
    private SensorSample lastSample;
    /**
     * Seconds since the epoch at construction, or at the last detection with a shake score of 11
     * or more; detectMove returns it.
     */
    private static int startTime = 0;

    private SensorManager sensorManager;

    /**
     * Time in ms of the last posted detection; 0 until the first accelerometer reading.
     */
    private long lastDetectTime = 0;
    /**
     * Read and reset by MotionDetectTask to pace its alarm logic.
     */
    long lastTaskTime = 0;
    /**
     * Milliseconds between the last two detections, which detectMove turns into a history shift.
     */
    private long moveDuration = 0;

    /**
     * Motion codes with index 19 newest; every entry starts at 3.
     */
    private int[] motionHistory = new int[20];
    private int[] stateHistory = new int[20];
    /**
     * Previous window means for the slope test; the first slope is taken against (0, 0, 9.8).
     */
    private float prevX = 0.f;
    private float prevY = 0.f;
    private float prevZ = 9.8f;

    private boolean selfAggregate = true;
    private SharedPreferences prefs;

    ALCoreService core;
    private static MotionSensor instance = null;
    private static Handler handler;

    /***
     * motion history codes: 0 low variance, 1 high variance, 2 medium variance,
     * 3 no data, 4 large change of the mean acceleration
     */
    private CircularBuffer sampleBuffer = new CircularBuffer(600);
    /**
     * Buffer head at the previous detectMove; it starts at -1 so the first range begins at index
     * 0.
     */
    private int lastIndex = -1;
    /**
     * callCount and lastSmoothed are static, so they carry over after stop into a new instance.
     */
    private static int callCount = 0;
    private static int lastSmoothed = 3;

    /**
     * When no detection has run for over half of Config.networkInterval, this reports twenty 3s (no
     * data), newest first.
     */
    public final String getHistoryString() {

        StringBuilder sb = new StringBuilder();
        long curTime = System.currentTimeMillis();
        if (curTime - lastDetectTime > Config.networkInterval / 2) {
            for (int i = 19; i >= 0; --i) {
                sb.append(3);
            }
        } else {
            for (int i = 19; i >= 0; --i) {
                sb.append(motionHistory[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The Handler is created on the calling thread, so detection tasks run on that thread's
     * Looper, which must exist.
     */
    public static synchronized MotionSensor getInstance(ALCoreService core) {
        if (instance == null) {
            instance = new MotionSensor(core);
            instance.addObserver(UpdateNotifier.getInstance());
            handler = new Handler();
        }

        return instance;
    }

    private MotionSensor(ALCoreService core) {
        this.core = core;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.core.appContext);
        selfAggregate = prefs.getBoolean("MOTION_SENSOR_SELF_AGGREGATE", true);
        int sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
        if (Build.VERSION.SDK_INT > 8) {
            sensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
        }
        sensorManager = (SensorManager) this.core.appContext.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensorDelay);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), sensorDelay);
        startTime = (int) (System.currentTimeMillis() / 1000);

        for (int i = 0; i < motionHistory.length; ++i) {
            motionHistory[i] = 3;
            stateHistory[i] = 3;
        }
    }

    /**
     * Clearing instance makes the next getInstance build and register a new sensor.
     */
    public final void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        instance = null;
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Each accelerometer reading is stored with the latest proximity value, which is 10 until a
     * proximity reading arrives.
     */
    public final void onSensorChanged(SensorEvent e) {
        Sensor s = e.sensor;
        // Same monitor as the synchronized detectMove.
        synchronized (this) {
            if (s.getType() == Sensor.TYPE_ACCELEROMETER) {
                long now = System.currentTimeMillis();
                this.accelX = e.values[0];
                this.accelY = e.values[1];
                this.accelZ = e.values[2];
                this.accelMagnitude = ((float) Math.sqrt(this.accelX * this.accelX + this.accelY * this.accelY + this.accelZ * this.accelZ));
                lastSample = new SensorSample(now, this.accelX, this.accelY, this.accelZ, this.accelMagnitude, this.proximity);
                sampleBuffer.add(lastSample);
                if (selfAggregate) {
                    if (this.lastDetectTime == 0L) {
                        lastDetectTime = now;
                    }
                    if (this.lastTaskTime == 0L) {
                        lastTaskTime = now;
                    }
                    // moveDuration is therefore at least sampleInterval, so the offset in
                    // detectMove is normally 1 or more.
                    if (now - this.lastDetectTime >= Config.sampleInterval) {
                        this.moveDuration = (now - this.lastDetectTime);
                        this.lastDetectTime = now;
                        handler.post(new MotionDetectTask(this));
                    }
                }
            } else if (s.getType() == Sensor.TYPE_ORIENTATION) {
                // orientation readings are ignored
            } else if (s.getType() == Sensor.TYPE_PROXIMITY) {
                this.proximity = e.values[0];
            } else if (s.getType() == Sensor.TYPE_LIGHT) {
                this.light = e.values[0];
            }
        }
    }

    /**
     * Analyses the samples added since the previous call, appends their motion code to the
     * history, updates the motion StateFlags and may notify observers; it returns startTime.
     */
    public final synchronized int detectMove() {

        float maxVarying;
        float[] features = new float[10];
        int currentIndex;
        int startIndex = (lastIndex + 1);

        currentIndex = sampleBuffer.getHead();
        lastIndex = currentIndex;

        // Covers one past the previous head up to the current head, in the order getRange returns.
        List dataList = sampleBuffer.getRange(startIndex, currentIndex);
        int n = dataList.size();
        if (n < 2) {
            maxVarying = -1f;
        } else {
            dataList.get(n - 1);

            float ax = 0.f;
            float ay = 0.f;
            float az = 0.f;
            float magnitude = 0.f;
            int j = 0;
            // Counts down from n - 2, so the last entry of the range is left out of the means and
            // variances.
            for (int i = n - 2; i >= 0; --i) {
                SensorSample xData = (SensorSample) dataList.get(i);
                if (xData == null) {
                    continue;
                }
                ++j;
                ax += xData.accelX;
                ay += xData.accelY;
                az += xData.accelZ;
                magnitude += xData.magnitude;
            }
            // If every sample is null, the means stay zero and maxVarying is -1.
            if (j == 0) {
                maxVarying = -1f;
            } else {

                ax /= j;
                ay /= j;
                az /= j;
                magnitude /= j;
            }

            float xVar = 0.0f;
            float yVar = 0.0f;
            float zVar = 0.0f;
            float magVar = 0.0f;
            for (int i = n - 2; i >= 0; --i) {
                SensorSample xData = (SensorSample) dataList.get(i);
                if (xData == null) {
                    continue;
                }
                xVar += (xData.accelX - ax) * (xData.accelX - ax);
                yVar += (xData.accelY - ay) * (xData.accelY - ay);
                zVar += (xData.accelZ - az) * (xData.accelZ - az);
                magVar += (xData.magnitude - magnitude) * (xData.magnitude - magnitude);
            }

            if (magVar < 0.0f) {
                maxVarying = -1f;
            } else {
                if (j == 0) {
                    maxVarying = -1f;
                } else {
                    // features[0] is the standard deviation of the magnitude; features[1] to [3]
                    // are sums of squared deviations, not divided by j.
                    features[0] = ((float) Math.sqrt(magVar / j));
                    features[1] = xVar;
                    features[2] = yVar;
                    features[3] = zVar;
                    features[4] = magnitude;
                    features[5] = ax;
                    features[6] = ay;
                    features[7] = az;
                    features[8] = 0.0f;
                    features[9] = 0.0f;
                    maxVarying = magVar;
                }
            }
        }

        int state;

        // -1 marks too few samples; noMotionData then forces state 3.
        if (maxVarying == -1.f) {
            StateFlags.noMotionData.set(true);
            StateFlags.deviceStill.set(false);
        } else {
            StateFlags.noMotionData.set(false);
        }

        // Example: moveDuration 5000 ms with sampleInterval 2000 ms gives 2.5, rounded to 3, so
        // the history shifts three places and the last three slots get the new code.
        int offset = Math.round(moveDuration * 1.f / Config.sampleInterval);
        if (offset <= 0) {
            LoggerFactory.getLogger().log(3, "ALMotionSensor", "offset<1 in detectMove(): " + offset + ", duration=" + moveDuration, 3);
            offset = 1;
        }


        // With an offset of 20 or more, no entry is shifted and the fill below overwrites all
        // twenty.
        for (int i = 0; i < 20 - offset; ++i) {
            this.motionHistory[i] = this.motionHistory[(i + offset)];
        }

        if (StateFlags.noMotionData.get()) {
            state = 3;
        } else {

            // Distance between this window's mean vector and the previous one.
            float slope = (float) Math.sqrt(0 + (features[5] - this.prevX) * (features[5] - this.prevX)
                    + (features[6] - this.prevY) * (features[6] - this.prevY)
                    + (features[7] - this.prevZ) * (features[7] - this.prevZ));
            this.prevX = features[5];
            this.prevY = features[6];
            this.prevZ = features[7];

            float stdMotion;
            // Example: mean magnitude 9.8 and slope 3 give 0.306, which is above 0.3, so the code
            // is 4.
            if (slope / (features[4] + 0.000001f) > 0.3f) {
                state = 4;
            } else {
                // Example: a magnitude deviation of 0.5 over a mean of 9.8 is about 0.051, between
                // 0.02 and 0.1, so the code is 2.
                stdMotion = Math.abs(features[0] / (features[4] + 0.000001f));
                if (stdMotion <= 0.02f) {
                    state = 0;
                } else if ((stdMotion > 0.02f) && (stdMotion <= 0.1f)) {
                    state = 2;
                } else {
                    state = 1;
                }
            }
        }

        for (int i = 19; (i >= 20 - offset) && (i >= 0); --i) {
            this.motionHistory[i] = state;
        }

        int nowSeconds = (int) (System.currentTimeMillis() / 1000);

        float shakeScore = 0.f;
        float motionScore = 0.f;
        float waitingScore = 0.f;


        // gps_state defaults to 30; only the value 15 changes the scores.
        int prefGpsState = prefs.getInt("gps_state", 30);
        for (int i = 0; i < 20; ++i) {
            // Codes 0 to 2 add their value to motionScore and waitingScore, plus 1.25 for code 0
            // when gps_state is 15; codes 1 and 2 also add 1 to shakeScore.
            if (this.motionHistory[i] < 3) {
                if (this.motionHistory[i] > 0) {
                    shakeScore += 1.f;
                }
                motionScore += this.motionHistory[i];
                waitingScore += this.motionHistory[i];
                if ((prefGpsState == 15) && (this.motionHistory[i] == 0)) {
                    motionScore += 1.25f;
                    waitingScore += 1.25f;
                }
            } else {
                // Code 3 adds 1 and code 4 adds 0.5 to shakeScore.
                shakeScore += (5 - this.motionHistory[i]) / 2.f;
                if (this.motionHistory[i] == 4) {
                    waitingScore += 1.f;
                    if (prefGpsState == 15) {
                        // Here a code 4 adds 2 * (1 - 4) = -6; otherwise it adds 1.
                        motionScore += 2 * (1 - this.motionHistory[i]);
                    } else {
                        motionScore += (5 - this.motionHistory[i]) / 1.f;
                    }
                }
            }
        }

        // A fresh zeroed array with one counter for each code from 0 to 4.
        int smoothed = mostCommon(new int[]{0, 0, 0, 0, 0});

        // Observers hear of a new most common code only on every third call, and never for code 3.
        // lastSmoothed stays unchanged otherwise, so a skipped change is retried.
        if ((smoothed != lastSmoothed) && (callCount % 3 == 0)) {
            if (smoothed != 3) {
                setChanged();
                notifyObservers(new Event(EventType.MOTION, new Integer(smoothed)));
                LoggerFactory.getLogger().log(11, "ALMotionSensor", "Smoothed motion: " + smoothed, 0);
                lastSmoothed = smoothed;
            }
        }

        ++callCount;

        // Example: twenty code-2 entries give 40, setting inTransit and waiting; twenty code-1
        // entries give 20 and clear both.
        if (motionScore >= 30.f) {
            StateFlags.inTransit.set(true);
        } else {
            StateFlags.inTransit.set(false);
        }
        if (waitingScore >= 30.f) {
            StateFlags.waiting.set(true);
        } else {
            StateFlags.waiting.set(false);
        }

        // Twenty code-3 entries give a shake score of 20, so missing data also clears deviceStill
        // here.
        if (shakeScore >= 11.f) {
            StateFlags.deviceStill.set(false);
            startTime = nowSeconds;
        } else {
            StateFlags.deviceStill.set(true);
        }

        return startTime;
    }

    /**
     * Returns the code with the highest count; a tie goes to the lower code because only a
     * strictly greater count replaces it.
     */
    private int mostCommon(int[] counts) {
        int occurs = 0;
        int mostCommon = -1;
        for (int i = 0; i < 20; ++i) {
            ++counts[this.motionHistory[i]];
        }
        for (int i = 0; i < 5; ++i) {
            if (counts[i] > occurs) {
                occurs = counts[i];
                mostCommon = i;
            }
        }
        return mostCommon;
    }
}
