/*
 * Turns rotation vector sensor events into compass azimuth angles and times how long one full turn
 * takes. The activity registers a Listener through startListening, and each accepted event is
 * converted by getAzimuth and reported through onRotationChanged. startRecordTurnDuration arms a
 * measurement one second later through the handler. The next event then calls onStartRecording and
 * stores the start time and angle. Later events are compared with that angle, and once it matches
 * again after more than five seconds, the state is reset and onTurnDone receives the elapsed
 * milliseconds.
 */
package com.selvefen.glo3d.activity.stand;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

/**
 * The type Azimuth orientation.
 */
public class AzimuthOrientation implements SensorEventListener {

    /**
     * The interface Listener.
     */
    public interface Listener {
        /**
         * On rotation changed.
         *
         * @param angle the angle
         */
        void onRotationChanged(Angle angle);
        /**
         * On turn done.
         *
         * @param totalTime the total time
         */
        void onTurnDone(long totalTime);

        void onStartRecording();
    }

    private final WindowManager mWindowManager;
    private final SensorManager mSensorManager;
    private final Sensor mRotationSensor;

    private Listener mListener;
    /**
     * Built in the constructor with no looper argument, so it posts to the thread that created
     * this object, here the activity's thread.
     */
    private Handler mBackgroundHandler;
    /**
     * Runs one second after startRecordTurnDuration; setting fetchCurrentAngle makes the next
     * sensor event capture the start angle and time.
     */
    private Runnable mBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            previousTime = 0;
            previousAngle = null;
            fetchCurrentAngle = true;
            isCalculating = false;
        }
    };
    /**
     * Starts at 0, which equals SensorManager.SENSOR_STATUS_UNRELIABLE, so events are ignored
     * until onAccuracyChanged reports another accuracy.
     */
    private int mLastAccuracy;

    /**
     * Instantiates a new Azimuth orientation.
     *
     * @param activity the activity
     */
    public AzimuthOrientation(Activity activity) {

        mWindowManager = activity.getWindow().getWindowManager();
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Can be null if the sensor hardware is not available
        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        mBackgroundHandler = new Handler();

    }

    /**
     * Is support boolean.
     *
     * @return the boolean
     */
    public boolean isSupport() {
        return mRotationSensor != null;
    }

    /**
     * Start listening.
     *
     * @param listener the listener
     */
    public void startListening(Listener listener) {
        // Registering the same listener again does nothing. The listener is stored even when no
        // sensor exists, but then no events are ever delivered.
        if (mListener == listener) {
            return;
        }
        mListener = listener;
        if (mRotationSensor == null) {
            Log.w(getClass().getSimpleName(), "Rotation vector sensor not available; will not provide orientation data.");
            return;
        }
        mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Stop listening.
     */
    public void stopListening() {
        // Clearing the listener also makes any late onSensorChanged call return early.
        mSensorManager.unregisterListener(this);
        mListener = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (mLastAccuracy != accuracy) {
            mLastAccuracy = accuracy;
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener == null) {
            return;
        }
        if (mLastAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }
        if (event.sensor == mRotationSensor) {
            float azimuth = getAzimuth(event.values);
            mCurrentAngle = new Angle(azimuth);
            // A measurement is active either while its start is still pending (fetchCurrentAngle)
            // or after the start has been captured (isCalculating).
            if (isCalculating || fetchCurrentAngle) {
                // start calculating turn time
                if (fetchCurrentAngle) {
                    mListener.onStartRecording();
                    previousTime = System.currentTimeMillis();
                    previousAngle = new Angle(azimuth);
                    fetchCurrentAngle = false;
                    isCalculating = true;
                }
                long currentTimeMillis = System.currentTimeMillis();
                long totalTime = currentTimeMillis - previousTime;


                // Angle.equals treats angles less than 0.4999 degrees apart as equal, so 90.2 and
                // 90.6 match. The integer division means the turn must last at least 6000 ms: 5999
                // gives 5, which is not above 5, while 6000 gives 6. The time check stops the
                // first seconds, when the angle is still near the start, from ending the turn.
                if (isCalculating && previousAngle.equals(mCurrentAngle) && totalTime / (long) 1000 > 5) {

                    // State is reset before the listener is notified, so onTurnDone can start a
                    // new measurement without it being cleared afterwards.
                    stopRecordTurnDuration();
                    mListener.onTurnDone(totalTime);
                }

            }

            mListener.onRotationChanged(mCurrentAngle);
        }

    }

    /**
     * Buffers reused for every event, so getAzimuth allocates no arrays.
     */
    float[] orientation = new float[3];
    float[] rMat = new float[9];

    private float getAzimuth(float[] values) {

        SensorManager.getRotationMatrixFromVector(rMat, values);
        SensorManager.getOrientation(rMat, orientation);
        // orientation[0] is the azimuth in radians from -π to π. Adding 360 before the modulo maps
        // it to 0..360, so -90 becomes 270 and 45 stays 45.
        return (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
    }

    private long previousTime = 0;
    private Angle previousAngle = null;
    private Angle mCurrentAngle = null;

    private boolean fetchCurrentAngle = false;
    private boolean isCalculating = false;
    private boolean isRunning = false;

    /**
     * Start record turn duration.
     */
    public void startRecordTurnDuration() {
        // isRunning turns true at once, although measuring only starts after the one-second delay
        // and the next sensor event.
        isRunning = true;
        mBackgroundHandler.postDelayed(mBackgroundRunnable, 1000);
    }

    /**
     * Stop record turn duration.
     */
    public void stopRecordTurnDuration() {

        // Removing the runnable cancels a start that is still waiting for its one-second delay.
        mBackgroundHandler.removeCallbacks(mBackgroundRunnable);
        mBackgroundHandler.removeMessages(0);
        mBackgroundHandler.removeCallbacks(null);
        previousTime = 0;
        previousAngle = null;
        fetchCurrentAngle = false;
        isCalculating = false;
        isRunning = false;

    }

    /**
     * Is running boolean.
     *
     * @return the boolean
     */
    public boolean isRunning() {
        return isRunning;
    }
}
