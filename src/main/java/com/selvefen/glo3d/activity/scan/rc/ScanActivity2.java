/*
 * Runs the scan screen. It places a ScanFragment2 in the layout container, keeps the chosen stand
 * mode in PrefManager and passes it to the fragment, and handles the toolbar toggles for beep
 * mute, Do Not Disturb and voice control. Each setMode method saves a stand and then calls
 * checkSelectedStand, which refreshes the menu icons and injects that stand into the fragment.
 * When capture ends, openPreviewActivity packs the frame range into a ModelPack and hands it to
 * PreviewCameraImageActivity. Voice control keeps one SpeechRecognizer alive by recreating it
 * after each result or error, and starts a capture when a result reads "capture".
 */
package com.selvefen.glo3d.activity.scan.rc;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SensitivePermit;
import com.selvefen.glo3d.activity.PreviewCameraImageActivity;
import com.selvefen.glo3d.activity.ScreenOnActivity;
import com.selvefen.glo3d.activity.stand.Angle;
import com.selvefen.glo3d.activity.stand.AzimuthOrientation;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.StandPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;

import java.util.ArrayList;

public class ScanActivity2 extends ScreenOnActivity implements AzimuthOrientation.Listener {

    private PrefManager mPrefMgr;

    /**
     * One-shot guard for openPreviewActivity, so only the first call opens a preview; onResume
     * clears it, which allows one more preview per resume.
     */
    private boolean nextActionAlreadyCalled = false;
    /**
     * Set in onCreateOptionsMenu and null before then, which is why the volume and disturb icon
     * setters check it first.
     */
    private Menu mMenu;
    /**
     * Waiting dialog shared by onBackPressed, which reuses it if it is still showing, and
     * onDestroy, which dismisses it.
     */
    private MaterialDialog mWaitingDialog;
    private ScanFragment2 mScanFragment;

    /**
     * Replaced by a new recognizer on every startListenToUserSpeech call and destroyed in
     * stopListenToUserSpeech and onStop.
     */
    private SpeechRecognizer speech = null;
    /**
     * Menu-driven voice control flag, held only by this activity instance; onStart restarts
     * listening while it is true.
     */
    private boolean isEnableVoiceCommand = false;

    /**
     * True from onBeginningOfSpeech until the end of speech, an error or a result.
     */
    boolean speechStarted = false;

    /**
     * Starts this activity for a result with the caller's request code and always returns true.
     */
    public static boolean start2(AppCompatActivity fragment, int requestCode) {
        Intent i2 = new Intent(fragment, ScanActivity2.class);
        fragment.startActivityForResult(i2, requestCode);
        return true;
    }

    /**
     * Reuses the saved motorized stand when it is valid, otherwise builds a default one named
     * "Custom" with a durationTime of 24. Either way it is saved as the selected stand before
     * checkSelectedStand runs.
     */
    public void setModeMotorizeTurntable() {
        StandPack selectedMotorizeTurntable = mPrefMgr.getSelectedStand(StandPack.StandType.MotorizeTurntable);

        if (selectedMotorizeTurntable == null || !selectedMotorizeTurntable.isValid()) {
            selectedMotorizeTurntable = new StandPack();
            selectedMotorizeTurntable.standType = StandPack.StandType.MotorizeTurntable;
            selectedMotorizeTurntable.name = "Custom";
            selectedMotorizeTurntable.durationTime = 24.0F;
        }

        mPrefMgr.saveSelectedStand(selectedMotorizeTurntable);
        checkSelectedStand();
    }

    /**
     * Same pattern as the motorized mode, with a fallback named "Manual" and a durationTime of 3.
     */
    public void setModeManualTurntable() {
        StandPack selectedManualTurntable = mPrefMgr.getSelectedStand(StandPack.StandType.ManualTurnTable);

        if (selectedManualTurntable == null || !selectedManualTurntable.isValid()) {
            selectedManualTurntable = new StandPack();
            selectedManualTurntable.standType = StandPack.StandType.ManualTurnTable;
            selectedManualTurntable.name = "Manual";
            selectedManualTurntable.durationTime = 3.0F;
        }

        mPrefMgr.saveSelectedStand(selectedManualTurntable);
        checkSelectedStand();
    }

    /**
     * Same pattern again, with a fallback named "time-lapse" and a durationTime of 100.
     */
    public void setModeNoTurntable() {
        StandPack selectedNoTurntable = mPrefMgr.getSelectedStand(StandPack.StandType.NoTurntable);

        if (selectedNoTurntable == null || !selectedNoTurntable.isValid()) {

            selectedNoTurntable = new StandPack();

            selectedNoTurntable.standType = StandPack.StandType.NoTurntable;
            selectedNoTurntable.name = "time-lapse";
            selectedNoTurntable.durationTime = 100.0F;
        }

        mPrefMgr.saveSelectedStand(selectedNoTurntable);
        checkSelectedStand();
    }

    /**
     * Unlike the other modes, this never reads a saved stand; it always saves a fresh super-selfie
     * stand with a durationTime of 100.
     */
    public void setModeSuperSelfie() {
        StandPack selectedSuperSelfie = new StandPack();
        selectedSuperSelfie.standType = StandPack.StandType.SuperSelfie;
        selectedSuperSelfie.name = "super-selfie";
        selectedSuperSelfie.durationTime = 100.0F;

        mPrefMgr.saveSelectedStand(selectedSuperSelfie);
        checkSelectedStand();
    }

    /**
     * Reads the last saved stand without a type filter. A valid stand refreshes the volume and
     * disturb icons and is injected with false. A missing or invalid stand sends the flow back to
     * the motorized mode, which saves a stand and re-enters this method.
     */
    private void checkSelectedStand() {
        StandPack selectedStand = mPrefMgr.getSelectedStand();

        if (selectedStand != null && selectedStand.isValid()) {
            setupVolumeMenuIcon();
            setupDisturbMenuIcon();
            mScanFragment.injectBaseData(selectedStand, false);
        } else
            setModeMotorizeTurntable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // mPrefMgr and mScanFragment must exist before onResume, because checkSelectedStand uses
        // both.
        mPrefMgr = new PrefManager(this);

        setupToolbar();

        mScanFragment = ScanFragment2.newInstance();

        // replace swaps in the fragment, and commit schedules the transaction rather than running
        // it at once.
        getSupportFragmentManager().beginTransaction().
                replace(R.id.container, mScanFragment).commit();
    }

    private void changeSpeechState() {
        // The flag flips before the permission check, so the mic icon shows the new state even if
        // mic permission is then refused.
        isEnableVoiceCommand = !isEnableVoiceCommand;

        if (isEnableVoiceCommand) {
            // Listening starts only when the permission callback reports acceptance.
            new SensitivePermit(this).micPermit(isAccepted -> {
                if (isAccepted)
                    startListenToUserSpeech();
            });
        } else {
            stopListenToUserSpeech();
        }
        setupMicMenuIcon();
    }

    private void setupToolbar() {
        // Relies on the activity having an action bar; the home button then triggers the back
        // handling in onOptionsItemSelected.
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    public void openPreviewActivity(StandPack selectedStand, int imageCount, String modelId, int imageOrientation, float imageCorrectionFactor, boolean isManualMode) {
        // Repeat calls after the first are ignored until the next onResume.
        if (nextActionAlreadyCalled)
            return;

        nextActionAlreadyCalled = true;

        // A super-selfie stand skips the preview screen and goes to saveSuperSelfie instead.
        if (selectedStand.standType == StandPack.StandType.SuperSelfie) {
            saveSuperSelfie(imageCount, modelId);
            return;
        }

        Intent intent = new Intent(this, PreviewCameraImageActivity.class);

        ModelPack model = new ModelPack();
        // Super-selfie has already returned, so only the three turntable types map to a model type
        // string here.
        switch (selectedStand.standType) {
            case MotorizeTurntable:
                model.type = "motorizeTurntable";
                break;
            case ManualTurnTable:
                model.type = "manualTurntable";
                break;
            case NoTurntable:
                model.type = "timelapse";
                break;
        }

        model.id = modelId;
        model.editVersion = 0;
        // frameRate carries the image count, and lastFrame is the last index: for example, 36
        // images give frames 0 to 35.
        model.frameRate = imageCount;
        model.degree = 180;
        model.firstFrame = 0;
        model.lastFrame = imageCount - 1;

        intent.putExtra("model", JsonUtil.Companion.toJson(model));
        intent.putExtra("image_orientation", imageOrientation);
        intent.putExtra("image_correction_factor", imageCorrectionFactor);
        // The isManualMode argument travels under the extra name is_preview_prepared.
        intent.putExtra("is_preview_prepared", isManualMode);
        startActivity(intent);

        // This goes through the finish override below, which does nothing while the fragment is
        // capturing outside super-selfie mode.
        finish();
    }

    private void saveSuperSelfie(int imageCount, String modelId) {

    }

    @Override
    public void onRotationChanged(Angle angle) {

    }

    @Override
    public void onStartRecording() {

    }

    @Override
    public void onTurnDone(long endTime) {

    }

    private void changeStateDoNotDisturb() {
        // check for permission
        NotificationManager n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Changing the interruption filter needs notification policy access. Without it, a dialog
        // offers the system settings page and the method returns with nothing changed.
        if (!n.isNotificationPolicyAccessGranted()) {

            DialogHelper.showAlertDialog(this,
                    getString(R.string.do_not_disturb),
                    getString(R.string.msg_active_do_not_disturb),
                    getString(R.string.yes),
                    getString(R.string.cancel),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                        }
                    });
            return;
        }

        int filter = getCurrentInterruptionFilter();

        // Toggles only between ALL and NONE; any other filter, such as priority-only or
        // alarms-only, is left as it is.
        if (filter == NotificationManager.INTERRUPTION_FILTER_ALL) {
            n.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            blockAllExternalEvent(n);
        } else if (filter == NotificationManager.INTERRUPTION_FILTER_NONE) {
            n.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        }

        // The icon refresh runs 100 ms later and reads the filter back from the system instead of
        // assuming the new value.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupDisturbMenuIcon();
            }
        }, 100);
    }

    /**
     * Installs a notification policy whose priority categories contain only events, with 0 for
     * both of the next two arguments.
     */
    private void blockAllExternalEvent(NotificationManager n) {
        NotificationManager.Policy policy = new NotificationManager.Policy(
                NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS, 0, 0, NotificationManager.Policy.PRIORITY_SENDERS_STARRED
        );
        n.setNotificationPolicy(policy);
    }

    /**
     * Only the NONE and ALL filters change the icon; with any other filter the icon stays as it
     * was.
     */
    private void setupDisturbMenuIcon() {
        if (mMenu != null) {
            int filter = getCurrentInterruptionFilter();

            if (filter == NotificationManager.INTERRUPTION_FILTER_NONE) {
                mMenu.findItem(R.id.action_disturb).setIcon(getResources().getDrawable(R.drawable.ic_do_not_disturb_on_white_24dp));
            } else if (filter == NotificationManager.INTERRUPTION_FILTER_ALL) {
                mMenu.findItem(R.id.action_disturb).setIcon(getResources().getDrawable(R.drawable.ic_do_not_disturb_off_white_24dp));
            }
        }
    }

    private void setupMicMenuIcon() {
        // The icon follows isEnableVoiceCommand, not whether a recognizer is actually listening.
        if (isEnableVoiceCommand) {
            mMenu.findItem(R.id.action_speech).setIcon(getResources().getDrawable(R.drawable.ic_mic_on_white_24dp));
        } else {
            mMenu.findItem(R.id.action_speech).setIcon(getResources().getDrawable(R.drawable.ic_mic_off_white_24dp));
        }
    }

    /**
     * Returns the system-wide interruption filter, so changes made outside the app show up here
     * too.
     */
    private int getCurrentInterruptionFilter() {
        NotificationManager n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return n.getCurrentInterruptionFilter();
    }

    private void setupVolumeMenuIcon() {
        if (mMenu == null)
            return;

        // The icon reflects the persisted beep-mute preference, so it survives restarts of the
        // activity.
        if (mPrefMgr.isCardBoardBeepMute()) {
            mMenu.findItem(R.id.action_volume).setIcon(getResources().getDrawable(R.drawable.ic_volume_off_white_24dp));
        } else {
            mMenu.findItem(R.id.action_volume).setIcon(getResources().getDrawable(R.drawable.ic_volume_on_white_24dp));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_disturb) {
            // The Do Not Disturb toggle is ignored during capture, and returning false leaves the
            // click unconsumed.
            if (mScanFragment != null && mScanFragment.isCapturing())
                return false;

            changeStateDoNotDisturb();
        } else if (item.getItemId() == R.id.action_volume) {
            // Flips the stored preference and then redraws the icon from the stored value.
            mPrefMgr.setCardBoardBeepMute(!mPrefMgr.isCardBoardBeepMute());
            setupVolumeMenuIcon();
        } else if (item.getItemId() == R.id.action_speech) {
            changeSpeechState();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept before inflating, because the three icon setters called next all look
        // up items through mMenu.
        mMenu = menu;

        getMenuInflater().inflate(R.menu.menu_scan_activity, menu);
        setupVolumeMenuIcon();
        setupDisturbMenuIcon();
        setupMicMenuIcon();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When PrefManager asks to return home, the activity leaves through the normal back path
        // and skips stand setup.
        if (mPrefMgr.isNeededToOpenHome()) {
            onBackPressed();
            return;
        }

        // Clearing the guard here allows one more preview after the user comes back to this
        // screen.
        nextActionAlreadyCalled = false;

        // Injects the selected stand into the fragment again on every resume.
        checkSelectedStand();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the fragment captures, except in super-selfie mode.
        if (mScanFragment != null && mScanFragment.isCapturing() && !mScanFragment.isSuperSelfieMode()) {
            return;
        }

        // An open waiting dialog is retitled rather than stacked with a second one.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.setTitle("Closing");
            mWaitingDialog.setContent("Please wait...");

        } else {
            mWaitingDialog = DialogHelper.showWaitingDialog(this, "Closing", "Please wait...");
        }
        // The real back action runs 150 ms after the closing dialog is shown.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the superclass back behaviour, not this
                // override, so the capture check is not repeated.
                ScanActivity2.super.onBackPressed();
            }
        }, 150);
    }

    @Override
    public void finish() {
        // Uses the same capture condition as onBackPressed, so programmatic finishes are also held
        // back during a non-super-selfie capture.
        if (mScanFragment != null && mScanFragment.isCapturing() && !mScanFragment.isSuperSelfieMode()) {
            return;
        }

        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog that onBackPressed may have left showing.
        DialogHelper.dismissDialog(mWaitingDialog);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Resumes listening on return when voice control is on, to pair with onStop destroying the
        // recognizer.
        if (isEnableVoiceCommand) {
            new SensitivePermit(this).micPermit(isAccepted -> {
                if (isAccepted)
                    startListenToUserSpeech();
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (speech != null) {
            // The recognizer is released whenever the activity stops.
            speech.destroy();
        }

        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Unmutes the music stream so the mute set while listening does not outlast the screen.
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private void stopListenToUserSpeech() {
        // Stops and destroys the current recognizer; speech keeps its reference to the destroyed
        // object until the next start replaces it.
        if (speech != null) {
            speech.stopListening();
            speech.destroy();
        }

        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Unmuting here undoes the mute set by startListenToUserSpeech.
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private void startListenToUserSpeech() {
        // Tearing down any earlier recognizer first means only one is listening at a time.
        stopListenToUserSpeech();

        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The music stream stays muted for the whole time a recognizer is listening.
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);

        speech = SpeechRecognizer.createSpeechRecognizer(this);

        speech.setRecognitionListener(mRecognizerListener);
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                "voice.recognition.test");

        // Asks for up to 3 alternative transcriptions, which onResults scans.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        speech.startListening(recognizerIntent);
    }

    /**
     * Listener shared by every recognizer created in startListenToUserSpeech; most callbacks only
     * log.
     */
    RecognitionListener mRecognizerListener = new RecognitionListener() {
        private final String LOG_TAG = "RecognitionListener";

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.i(LOG_TAG, "onReadyForSpeech");
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.i(LOG_TAG, "onBeginningOfSpeech");
            speechStarted = true;
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            Log.i(LOG_TAG, "onRmsChanged");
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.i(LOG_TAG, "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            Log.i(LOG_TAG, "onEndOfSpeech");
            speechStarted = false;
        }

        // Restarting after every error keeps the listening loop alive.
        @Override
        public void onError(int errorCode) {
            Log.i(LOG_TAG, "onError");
            speechStarted = false;
            startListenToUserSpeech();
        }

        @Override
        public void onResults(Bundle results) {
            speechStarted = false;
            // Listening restarts before the results are read, so the loop keeps going whether or
            // not a command matched.
            startListenToUserSpeech();

            ArrayList<String> stringArrayList = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Scans the alternatives in order; the first one that equals "capture", ignoring case,
            // triggers a single capture, and the break stops the scan.
            for (String result : stringArrayList) {
                if (result.equalsIgnoreCase("capture")) {
                    if (mScanFragment != null) {
                        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                        // Plays a beep as feedback: the music stream is unmuted so it can be
                        // heard, and the player releases itself when playback completes.
                        MediaPlayer sp = MediaPlayer.create(ScanActivity2.this.getApplicationContext(), R.raw.default_beep);
                        amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        sp.setOnCompletionListener(MediaPlayer::release);
                        sp.start();

                        mScanFragment.startCapture();

                        // One second later the stream is muted again, but only if voice control is
                        // still on and the activity is at least STARTED, so a stopped screen is
                        // not re-muted.
                        new Handler().postDelayed(
                                () -> {
                                    if (isEnableVoiceCommand && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                                        amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                },
                                1000);
                    }
                    break;
                }
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.i(LOG_TAG, "onPartialResults");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.i(LOG_TAG, "onEvent");
        }
    };
}
