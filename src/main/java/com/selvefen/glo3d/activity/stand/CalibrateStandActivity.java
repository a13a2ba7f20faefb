/*
 * Lets the user measure how long a motorized turntable takes for one full 360° turn, then returns
 * that as a stand. The start button opens a confirmation dialog that calls
 * AzimuthOrientation.startRecordTurnDuration. The orientation object then calls back
 * onStartRecording, calls onRotationChanged for every reading, and calls onTurnDone when the start
 * angle is reached again. Between those calls, threadTimer shows the elapsed time every 100 ms on
 * backgroundHandler. The measured or typed duration in seconds is checked in saveStand and sent
 * back to the caller as JSON.
 */
package com.selvefen.glo3d.activity.stand;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ScreenOnActivity;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.view.StandView;

import java.text.DecimalFormat;

/**
 * The type Calibrate stand activity.
 */
public class CalibrateStandActivity extends ScreenOnActivity implements AzimuthOrientation.Listener {

    private Button btnStartCalibrate;
    private AzimuthOrientation mOrientation;
    private StandView standView;

    private TextView tvDes, tvTime;
    /**
     * Any edit after a measurement sets the field back to the plain background, which removes the
     * green marker set in onTurnDone.
     */
    TextWatcher mTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            etTotalDuration.setBackgroundResource(R.drawable.bg_edittext);
        }
    };
    private EditText etTotalDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate_stand);
        etTotalDuration = (EditText) findViewById(R.id.et_total_duration);
        etTotalDuration.addTextChangedListener(mTextChangeListener);

        tvTime = (TextView) findViewById(R.id.tv_time);
        tvDes = (TextView) findViewById(R.id.tv_des);
        standView = (StandView) findViewById(R.id.stand_view);
        standView.indicatorType = StandView.IndicatorType.Circle;

        mOrientation = new AzimuthOrientation(this);
        btnStartCalibrate = (Button) findViewById(R.id.btn_start_calibrate);
        // Without a rotation vector sensor, calibration cannot start and only a typed duration can
        // be saved.
        btnStartCalibrate.setEnabled(mOrientation.isSupport());
        btnStartCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One button both starts and stops; isRunning is already true during the
                // one-second wait before measuring begins.
                if (mOrientation.isRunning()) {
                    stopRecording();
                } else {
                    DialogHelper.showAlertDialog(CalibrateStandActivity.this, getString(R.string.auto_calibrate),
                            getString(R.string.put_your_mobile_on_turntable_and_start_calibrate), getString(R.string.start_calibrate), getString(R.string.cancel),
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    mOrientation.startRecordTurnDuration();
                                }
                            });
                }
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveStand();


            }
        });

        etTotalDuration.setText("0");
        tvTime.setText("00:00");

    }

    @Override
    public void onRotationChanged(Angle mCurrentAngle) {
        if (mOrientation.isSupport() && standView != null) {
            // getDegree rounds to two decimals before the view draws the angle.
            standView.setAngle(mCurrentAngle.getDegree());
        }
    }

    Handler backgroundHandler = new Handler();

    @Override
    public void onStartRecording() {

        etTotalDuration.setText("0");
        // Removing earlier posts before posting again keeps a single timer chain running, so the
        // display never advances twice per 100 ms.
        backgroundHandler.removeCallbacks(threadTimer);
        backgroundHandler.removeCallbacksAndMessages(null);
        // startPoint must be set before the first post so that threadTimer measures from this
        // moment.
        startPoint = System.currentTimeMillis();
        backgroundHandler.post(threadTimer);
        btnStartCalibrate.setText("Stop Calibrate ");
        tvDes.setText(R.string.wait_until_calibration_complete);
    }

    private void stopRecording() {

        // Also cancels a start still waiting in AzimuthOrientation's handler. The sensor stays
        // registered, so the stand view keeps following the rotation.
        mOrientation.stopRecordTurnDuration();
        tvDes.setText(R.string.measure_how_long_it_will_take_for_your_turntable_to_make_a_complete_360_turn);
        btnStartCalibrate.setText("Start Calibrate");
        backgroundHandler.removeCallbacks(threadTimer);
        backgroundHandler.removeCallbacksAndMessages(null);
        etTotalDuration.setText("0");
        tvTime.setText("00:00");
    }

    @Override
    public void onTurnDone(long totalTime) {


        tvTime.setText("00:00");
        tvDes.setText(R.string.measure_how_long_it_will_take_for_your_turntable_to_make_a_complete_360_turn);
        btnStartCalibrate.setText("Start Calibrate");
        backgroundHandler.removeCallbacks(threadTimer);
        backgroundHandler.removeCallbacksAndMessages(null);
        // Rounds milliseconds to seconds with one decimal: 12345 ms gives 123.45, which rounds to
        // 123 and then becomes 12.3.
        float duration = Math.round(totalTime / 100f) / 10f;
        etTotalDuration.setText(String.valueOf(duration));
        etTotalDuration.removeTextChangedListener(mTextChangeListener);
        // The green background marks a measured value; the text watcher restores the plain
        // background once the user edits it.
        etTotalDuration.setBackgroundResource(R.drawable.bg_edittext_green);
        etTotalDuration.addTextChangedListener(mTextChangeListener);

    }

    private long startPoint = -1;
    Runnable threadTimer = new Runnable() {
        @Override
        public void run() {
            long totalTime = System.currentTimeMillis() - startPoint;
            long x = totalTime / (long) 1000;
            String time;
            // Shows whole seconds and the tenths digit, for
            // example 12345 ms gives x = 12, y = 3, shown as "12:3".
            long y = (totalTime % 1000) / 100;
            time = String.format("%02d:%01d", x, y);

            tvTime.setText(time);
            // Reposts itself, so it keeps ticking until removeCallbacks is called in onTurnDone,
            // stopRecording, onStartRecording or onDestroy.
            backgroundHandler.postDelayed(threadTimer, 100);

        }
    };

    private void saveStand() {

        float duration = 0;
        try {
            // A blank or non-numeric entry throws, which leaves duration at 0 for the check below
            // to reject.
            duration = Float.valueOf(etTotalDuration.getEditableText().toString());
        } catch (Exception e) {

        }
        // Durations of 10 seconds or less, including 0 from a failed parse, are refused with an
        // error shown on the field.
        if (duration <= 10) {
            etTotalDuration.setError("Enter valid number");
            return;
        }

        // Apart from the duration, every field is a fixed value describing a single motorized
        // stand with id "1".
        StandPack motorizedStand   = new StandPack();
        motorizedStand.dataClassVersion = 0;
        motorizedStand.durationTime = duration;
        motorizedStand.id = "1";
        motorizedStand.isEditable = true;
        motorizedStand.isCardBoard = false;
        motorizedStand.isSelected = true;
        motorizedStand.name = "motorized"   ;
        motorizedStand.url = "";

        // The stand goes back to the caller as JSON in the "new_stand" extra.
        setResult(RESULT_OK, new Intent().putExtra("new_stand", JsonUtil.Companion.toJson(motorizedStand)));
        finish();

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Sensor listening follows the visible lifecycle: it is registered in onStart and
        // unregistered in onStop.
        mOrientation.startListening(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mOrientation.stopListening();

    }

    @Override
    protected void onDestroy() {
        // Stops the timer so it no longer posts updates to views of a destroyed activity.
        backgroundHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
