/*
 * Hosts the signed-in dashboard. It lets the user in only after login, listens to the user and
 * action-message nodes in the realtime database, and once a valid user arrives it builds the model
 * list fragment, header filters, drawer and the capture and share buttons. checkUserState() either
 * attaches the two persistent listeners or clears the session and opens the welcome screen for a
 * result, and onActivityResult feeds that result and the settings result back into
 * checkUserState(). mUserListener runs onUserLoaded() once per login, which starts single-shot
 * reads for general settings, social-video settings and the profile. The general-settings read
 * then starts template reads whose image URLs are prefetched into Glide's disk cache. Shared state
 * lives in PrefManager (pending capture session, upload queue, sort and filter choices, pending
 * share) and in the isUserLoaded flag.
 */
package com.selvefen.glo3d.activity.main;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.SensitivePermit;
import com.selvefen.glo3d.SubscriptionWarningHlp;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.activity.FeedbackActivity;
import com.selvefen.glo3d.activity.SettingsActivity;
import com.selvefen.glo3d.activity.WelcomeActivity;
import com.selvefen.glo3d.activity.tutorial.TutorialActivity3;
import com.selvefen.glo3d.automotive.NewModelActivity;
import com.selvefen.glo3d.automotive.settings.AutomotiveSettingsActivity;
import com.selvefen.glo3d.automotive.undercarriage.glover.UnderCrgDashActivity;
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils;
import com.selvefen.glo3d.cropper.CropEntity;
import com.selvefen.glo3d.cropper.CropImage;
import com.selvefen.glo3d.datapack.ActionMessagePack;
import com.selvefen.glo3d.datapack.ClientAdvisorPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.datapack.SocialType;
import com.selvefen.glo3d.datapack.SocialVidPack;
import com.selvefen.glo3d.datapack.SocialVidSettingsPack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.datapack.UserSettingPack;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.dialog.ListDialog;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.firebase.db.DbVerticals;
import com.selvefen.glo3d.photography.cam.AspectRatioUtilsKt;
import com.selvefen.glo3d.service.ConnectivityStatusReceiver;
import com.selvefen.glo3d.service.UploadManager;
import com.selvefen.glo3d.socialvid.ConsentActivity;
import com.selvefen.glo3d.socialvid.SocialVidActivity2;
import com.selvefen.glo3d.socialvid.VinStockNumActivity;
import com.selvefen.glo3d.socialvid.dialog.ShareSocialDialog;
import com.selvefen.glo3d.socialvid.history.SocialVidListActivity;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.utils.concurrent.ClearCache;
import com.selvefen.glo3d.utils.concurrent.TaskRunner;
import com.selvefen.glo3d.view.expandablecard.ExpandableCardView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.installations.FirebaseInstallations;
import com.jaredrummler.android.device.DeviceName;

import java.io.File;
import java.util.List;

/**
 * Setup happens in onCreateConnectionActivity rather than onCreate, and isConnected, used by
 * openGeneralSettings, comes from ConnectionActivity.
 */
public class MainActivity extends ConnectionActivity {

    /**
     * Stays null until bindUi runs after a valid user is loaded, which is why onResume,
     * onBackPressed and the logout callback check it before use.
     */
    private DrawerLayout mDrawer;
    /**
     * Used only to sign out of Google in mLogoutClickListener; enableAutoManage ties its
     * connection to this activity's lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Provides the internal storage paths used by the storage check, the happy-customer photo and
     * the crop output, and clears the cache on logout.
     */
    private SaveManager mSaveMgr;
    private PrefManager mPref;
    /**
     * Filled by mProfileListener and copied into PrefManager; the screen itself reads the profile
     * back through mPref.
     */
    private ProfilePack mProfilePack;
    /**
     * Replaced on every change of the user node. onProfileLoaded and the feedback item read it,
     * and both run only after mUserListener has filled it, because the profile read starts from
     * onUserLoaded.
     */
    private UserPack mUserPack;
    private DbInteractor mDb;
    private AuthRef mAuth;
    /**
     * onActivityResult switches on these codes, so they must stay distinct from each other and
     * from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private static final int LOGIN_REQUEST = 211;
    private static final int SETTINGS_REQUEST = 214;
    private static final int REQUEST_GENERAL_SETTING = 212;
    private static final int REQUEST_HAPPY_CUSTOMER_PIC = 213;
    public ModelPack mRequestedShareModel = null;
    /**
     * Created in bindUi; the header search, the tabs and the view-mode menu item all call into it,
     * so they assume bindUi has run.
     */
    private MyPageFrag2 mMyPageFrag2;
    /**
     * Set only in the first-run branch of bindUi and dismissed later by mDismissRunnable.
     */
    private MaterialDialog mWaitingDialog;
    /**
     * Posted with a delay from mGeneralUserSettingsListener and removed again in onDestroy, so the
     * first-run waiting dialog closes a fixed time after the settings read ends.
     */
    private final Runnable mDismissRunnable = new Runnable() {
        @Override public void run() {
            DialogHelper.dismissDialog(mWaitingDialog);
        }
    };
    /**
     * Created only in the first-run branch of bindUi; when it is null, the settings listener posts
     * no dismiss.
     */
    private Handler mMsgDlgHandler;
    /**
     * Kept so updateViewTypeIcon can change the icon again after each view-mode click.
     */
    private Menu mMenu;
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Registered in onResume and unregistered in onPause, so it only receives connectivity
     * broadcasts while the screen is in front.
     */
    private ConnectivityStatusReceiver mConnectivityStatusReceiver;
    private TextView tvUsername;

    /**
     * This flag is set by mUserListener and cleared on a logout from settings. It keeps
     * onUserLoaded() to one run per login and holds back the pending share in onResume until the
     * user is known.
     */
    private boolean isUserLoaded = false;
    /**
     * Decides whether social video and new capture are allowed; every call here passes true.
     */
    private SubscriptionWarningHlp mSubsHlp;

    /**
     * Helpers and preferences are created before checkUserState() at the end, because the
     * listeners it attaches use mPref, mDb and mAuth as soon as data arrives.
     */
    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        mConnectivityStatusReceiver = new ConnectivityStatusReceiver();

        //init utils
        mPref = new PrefManager(this);
        mSaveMgr = new SaveManager(this);
        mSubsHlp = new SubscriptionWarningHlp(this);

        mDb = DbInteractor.getInstance();
        mAuth = AuthRef.getInstance();

        //Build GoogleApiClient with the options specified by gso.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // The device name is resolved only when none is stored. The lookup is asynchronous and
        // stores "marketName(MANUFACTURER)"; when it fails or the name is empty nothing is stored,
        // so the next launch tries again.
        if (mPref.getDeviceName() == null || TextUtils.isEmpty(mPref.getDeviceName())) {
            DeviceName.with(this).request((info, error) -> {
                if (info != null && !TextUtils.isEmpty(info.marketName)) {
                    mPref.setDeviceName(info.marketName + "(" + Build.MANUFACTURER + ")");
                }
            });
        }

        // The wake lock is acquired here without a timeout, released in onPause and taken again
        // in onResume. Keep these paired.
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Glo3d::AndroidApp");
        mWakeLock.acquire();
        // Called last so every field the listeners touch already exists.
        checkUserState();
    }

    /**
     * When logged in, attaches the two persistent listeners. Because the settings item removes
     * them before opening settings and the settings result calls this again, each add here is
     * paired with a removal.
     */
    private void checkUserState() {
        if (mAuth.isLogin()) {
            DbRef.getInstance().getActionMessageRef().addValueEventListener(mActionMsgListener);
            DbRef.getInstance().getUserRef().addValueEventListener(mUserListener);
        } else {
            // The listeners are removed before the logout calls so that no callback reaches this
            // screen for a signed-out user.
            DbRef.getInstance().getActionMessageRef().removeEventListener(mActionMsgListener);
            DbRef.getInstance().getUserRef().removeEventListener(mUserListener);

            mPref.logout();
            mAuth.logout();
            Intent intent = new Intent(this, WelcomeActivity.class);
            // The welcome screen is started for a result: LOGIN_REQUEST with RESULT_OK runs this
            // check again, and any other result finishes the activity.
            startActivityForResult(intent, LOGIN_REQUEST);
        }
    }

    /**
     * This runs once per login, after a valid user is seen. The crash-report keys are set
     * before the UI is bound, and the remaining settings and profile reads are single-shot.
     */
    private void onUserLoaded() {
        AuthRef.getInstance().isValidUser(task -> {
        });
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        crash.setUserId(AuthRef.getInstance().getUserId());
        crash.setCustomKey("UserEmail", AuthRef.getInstance().getEmail());
        crash.setCustomKey("DeviceId", AuthRef.getInstance().getDeviceId());
        crash.setCustomKey("UserId", AuthRef.getInstance().getUserId());

        // bindUi must come first because bindHeaderCustomizeView hooks into the mMyPageFrag2 it
        // creates.
        bindUi();
        bindHeaderCustomizeView();

        // A DbVerticals built with null gives the general settings node, whose listener later
        // builds a DbVerticals for the user's own vertical type.
        DatabaseReference generalUserSettingsRef = new DbVerticals(null).getGeneralUserSettings();
        generalUserSettingsRef.addListenerForSingleValueEvent(
                mGeneralUserSettingsListener);

        DatabaseReference socialVidSettingsRef = DbRef.getInstance().getSocialVidSettingsRef(SocialType.HappyCustomerVid.getSocialType());
        socialVidSettingsRef.addListenerForSingleValueEvent(mSocialVidSettingsListener);

        DatabaseReference profileRef = DbRef.getInstance().getProfileRef();
        profileRef.addListenerForSingleValueEvent(mProfileListener);
        checkStorage();
    }

    /**
     * Measures the internal folder in MB and starts a background cache clear only when it exceeds
     * 3072 MB and no upload is queued.
     */
    private void checkStorage() {
        String intPath = mSaveMgr.getIntPath();
        long usedStorage = mSaveMgr.getFolderSize(new File(intPath));
        // Bytes are divided by 1048576. Exactly 3 GB (3221225472 bytes) gives 3072.0, which is not
        // above 3072, so the cache is kept; 4 GB gives 4096.0 and the cache is cleared.
        double usedStorageMb = usedStorage / (1024.0 * 1024.0);
        List<UploadModelDTO> uploadList = mPref.getUploadModelQueue();

        /**
         * If the local storage exceeds 3GB, it will try to clear the cache, otherwise skip it.
         *
         * Note: only clear the cache:
         *  if it doesn't have any pending upload
         *  and the previous session is dropped, set as null
         */
        if (usedStorageMb > 3072f && uploadList.isEmpty()) {
            mPref.setAutoStep(null);
            ClearCache cache = new ClearCache(uploadList, mSaveMgr.getIntPath());
            TaskRunner runner = new TaskRunner();
            // The clear runs off the main thread and its outcome is only logged.
            runner.executeAsync(cache, isSuccess -> {
                Log.d("cache_has_been_cleared", String.valueOf(isSuccess));
            });
        }
    }

    /**
     * Builds the dashboard after a valid user is known: fragment, toolbar, drawer, the two
     * floating buttons, first-run and tour dialogs, the resume-session prompt and the storage
     * permission.
     */
    private void bindUi() {
        mMyPageFrag2 = MyPageFrag2.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commitAllowingStateLoss is used because this runs from a database callback that can
        // arrive after the state is saved; an IllegalStateException is swallowed and the fragment
        // is then not shown.
        ft.replace(R.id.fragment_container, mMyPageFrag2);
        ft.addToBackStack(null);
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ise) {/* what else can we do here */}

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Must come before getSupportActionBar(), which returns the toolbar set here.
        setSupportActionBar(toolbar);

        // Display the home button with the hamburger icon
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_hamburger_white_24dp);

        // Setup drawer view
        mDrawer = findViewById(R.id.drawer_layout);
        // The drawer becomes visible only now, so nothing of the dashboard shows before a user is
        // loaded.
        mDrawer.setVisibility(View.VISIBLE);

        View fabCapture = findViewById(R.id.fab_capture);
        fabCapture.setOnClickListener(v -> openScan());

        View fabShare = findViewById(R.id.fab_social_vid);
        // After the subscription check, the first dialog's positions map 0 to a general video, 1
        // to the VIN/stock-number screen and 2 to a second happy-customer dialog.
        fabShare.setOnClickListener(v -> {
            if (!mSubsHlp.isValidToSocialVid(true)) {
                return;
            }

            ListDialog dialog = new ListDialog(this, "General", "Car Specific", "Happy Customer");
            dialog.setListener((dlg, data, position, value) -> {
                switch (position) {
                    case 0:
                        SocialVidActivity2.Companion.start(this,
                                SocialType.GeneralVideo, null, null);
                        break;
                    case 1:
                        VinStockNumActivity.Companion.start(this);
                        break;
                    case 2:
                        // Position 0 records a video; any other position takes a photo with the
                        // camera app.
                        ListDialog afterDlg = new ListDialog(this, "Record a Video", "Take a Photo");
                        afterDlg.setListener((dlg1, data1, position1, value1) -> {
                            if (position1 == 0) {  // Record a video
                                SocialVidActivity2.Companion.start(this,
                                        SocialType.HappyCustomerVid, null, null);
                            } else { // Take a photo
                                Intent picIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // onActivityResult computes the same Uri from the same name as the
                                // crop source, so both calls must use "happy_customer".
                                Uri picUri = mSaveMgr.getFileUriFromInt2("happy_customer");
                                picIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);

                                startActivityForResult(picIntent, REQUEST_HAPPY_CUSTOMER_PIC);
                            }
                        });

                        afterDlg.show("Happy Customer");
                        break;
                }
            });

            dialog.show("Select Social-Video Type");

        });

        // First-run branch: it creates the handler and shows a waiting dialog that the settings
        // listener later closes. It stores 658, which is not below 635, so the branch does not run
        // again.
        if (mPref.getLastVersionCode() < 635) {
            mMsgDlgHandler = new Handler();
            mWaitingDialog = DialogHelper.showWaitingDialog(this, null, getString(R.string.msg_first_run));
            mPref.putLastVersionCode(658);
            mPref.putFirstAppRun(false);
        }
        if (mPref.showTour()) {
            DialogHelper.showTourDialog(this, false);
        }

        // check if there is any previous session available
        if (mPref.getAutoStep() != null) {
            // A leftover session is reported through reportCrash before the user makes any choice.
            DbInteractor.getInstance().reportCrash(mPref.getAutoStep());
            DialogHelper.showAlertDialog(this,
                    "Resume Capture",
                    "Continue the previous Session",
                    "Continue",
                    "Later",
                    "Cancel",
                    (dialog, which) -> {
                        // Continue builds WorkFlowUtils for the stored session's vertical and
                        // resumes only inside the init callback, whatever isSuccess is. The second
                        // handler only dismisses, so the session stays stored; the third clears
                        // it.
                        WorkFlowUtils option = new WorkFlowUtils(MainActivity.this,
                                mPref.getAutoStep().getVerticalType());
                        option.init(isSuccess -> {
                            option.resumeAutomotiveCapture(mPref.getAutoStep());
                            return null;
                        });

                    },
                    (dialog, which) -> dialog.dismiss(),
                    (dialog, which) -> mPref.setAutoStep(null)
            );
        }

        // Denying storage access finishes the activity, so the dashboard never runs without it.
        SensitivePermit sensiPermit = new SensitivePermit(this);
        sensiPermit.storagePermit(isGranted -> {
            if (!isGranted) {
                finish();
            }
        });
    }

    /**
     * Returns true when storage access is already granted; otherwise asks for it under
     * requestCode and returns false.
     */
    public boolean requestWritePermission(int requestCode) {
        // Android 13 and later checks READ_MEDIA_IMAGES and older versions check
        // WRITE_EXTERNAL_STORAGE; the answer to the request arrives in the activity's permission
        // callback, not as this return value.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * header view
     */
    private void bindHeaderCustomizeView() {
        String sortBy = mPref.getDashSortBy();
        String filterBy = mPref.getDashFilterBy();

        ExpandableCardView headerCard = findViewById(R.id.ecv_header);
        // The fragment reports its item count here, and the card shows it followed by a space,
        // e.g. "12 ".
        mMyPageFrag2.mIListListener = itemCount -> {
            headerCard.setTitle2(itemCount + " ");
        };
        EditText etSearch = findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable searchText) {
                // Null and empty text both pass "", so the fragment sees a single form for "no
                // search".
                if (searchText == null || searchText.length() == 0) {
                    mMyPageFrag2.populateSearch("");
                } else {
                    mMyPageFrag2.populateSearch(searchText.toString());
                }
            }
        });

        TabLayout mTabFilterLy = findViewById(R.id.tab_filter);
        // Listeners and tabs are cleared first because a later login in the same activity runs
        // this again. Since the new listener is added only after the tabs, preselecting a tab does
        // not fire populateFilter.
        mTabFilterLy.clearOnTabSelectedListeners();
        mTabFilterLy.removeAllTabs();
        TabLayout.Tab allOption = mTabFilterLy.newTab();
        allOption.setText("All");
        // Stored values must match the listener's mapping: position 0 is "all", 1 is "glo3d" and 2
        // is "not_glo3d".
        mTabFilterLy.addTab(allOption, "all".equals(filterBy));

        TabLayout.Tab glo3dOption = mTabFilterLy.newTab();
        glo3dOption.setText("Glo3D");
        mTabFilterLy.addTab(glo3dOption, "glo3d".equals(filterBy));

        TabLayout.Tab notGlo3dOption = mTabFilterLy.newTab();
        notGlo3dOption.setText("Not Glo3D");
        mTabFilterLy.addTab(notGlo3dOption, "not_glo3d".equals(filterBy));

        mTabFilterLy.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                int currentTab = tab.getPosition();
                String filterValue;
                switch (currentTab) {
                    case 1:
                        filterValue = "glo3d";
                        break;
                    case 2:
                        filterValue = "not_glo3d";
                        break;
                    default:
                        filterValue = "all";
                        break;
                }

                // Clearing the text fires afterTextChanged, which calls populateSearch("") before
                // populateFilter runs with the new value.
                etSearch.getEditableText().clear();
                Utility.hideKeyboard(etSearch);
                mMyPageFrag2.populateFilter(filterValue);
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        TabLayout mTabSortLy = findViewById(R.id.tab_sort);
        mTabSortLy.clearOnTabSelectedListeners();
        mTabSortLy.removeAllTabs();
        TabLayout.Tab byCreation = mTabSortLy.newTab();
        byCreation.setText("Created on");
        // Sort positions map 0 to "create", 1 to "update" and 2 to "capture", matching the
        // listener below.
        mTabSortLy.addTab(byCreation, "create".equals(sortBy));

        TabLayout.Tab byModification = mTabSortLy.newTab();
        byModification.setText("Modified on");
        mTabSortLy.addTab(byModification, "update".equals(sortBy));

        TabLayout.Tab byCapture = mTabSortLy.newTab();
        byCapture.setText("Captured on");
        mTabSortLy.addTab(byCapture, "capture".equals(sortBy));

        mTabSortLy.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                int currentTab = tab.getPosition();
                String sortValue;
                // The default branch covers position 2 and any unexpected position, both mapping
                // to "capture".
                switch (currentTab) {
                    case 0:
                        sortValue = "create";
                        break;
                    case 1:
                        sortValue = "update";
                        break;
                    default:
                        sortValue = "capture";
                        break;
                }

                etSearch.getEditableText().clear();
                Utility.hideKeyboard(etSearch);
                mMyPageFrag2.populateSort(sortValue);
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Fills the drawer header and the client-advisor block, then wires every drawer item. The
     * default pack from mProfileListener goes through the same isValid check as a loaded one.
     */
    private void onProfileLoaded(ClientAdvisorPack clientAdvisor) {
        NavigationView nav = findViewById(R.id.nav_view);
        View headerView = nav.getHeaderView(0);
        tvUsername = headerView.findViewById(R.id.tv_username);
        // The header shows the email and username on two lines.
        String email = mUserPack.email + "\n" + mUserPack.username;
        tvUsername.setText(email);
        if (clientAdvisor.isValid()) {
            TextView tvCAname = nav.findViewById(R.id.tv_ca_name);
            TextView tvCAPhone = nav.findViewById(R.id.tv_ca_phone);
            TextView tvCAEmail = nav.findViewById(R.id.tv_ca_email);
            tvCAname.setText(clientAdvisor.name);
            tvCAPhone.setText(clientAdvisor.phone);
            tvCAEmail.setText(clientAdvisor.email);

            // Empty phone or email rows are hidden but still get their click listeners.
            if (clientAdvisor.email.isEmpty()) {
                tvCAEmail.setVisibility(View.GONE);
            }
            if (clientAdvisor.phone.isEmpty()) {
                tvCAPhone.setVisibility(View.GONE);
            }
            tvCAPhone.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL with a tel: Uri opens the dialer with the number filled in and does
                // not place the call itself.
                intent.setData(Uri.parse("tel:" + clientAdvisor.phone));
                startActivity(intent);
            });
            tvCAEmail.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("support_email", clientAdvisor.email);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Email address copied in the clipboard.", Toast.LENGTH_SHORT).show();
            });

        } else {
            // Without a valid advisor, the whole advisor group in the drawer menu is hidden.
            Menu menu = nav.getMenu();
            menu.setGroupVisible(R.id.three, false);
        }

        // Items that start an activity leave the drawer open, and onResume closes it when the user
        // comes back; returning true marks the item as selected.
        nav.setNavigationItemSelectedListener(item -> {

            // open general settings
            if (item.getItemId() == R.id.nav_automotive_setting) {
                openGeneralSettings();
                // close drawer
                if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
                    mDrawer.closeDrawer(GravityCompat.START);
                }
            }
            // open setting
            else if (item.getItemId() == R.id.nav_setting) {
                // Both persistent listeners are removed while settings is open, and both branches
                // of the SETTINGS_REQUEST result call checkUserState, which adds them again or
                // logs out.
                DbRef.getInstance().getActionMessageRef().removeEventListener(mActionMsgListener);
                DbRef.getInstance().getUserRef().removeEventListener(mUserListener);
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, SETTINGS_REQUEST);
            }

            else if (item.getItemId() == R.id.nav_glover) {
                UnderCrgDashActivity.Companion.start(MainActivity.this);
            }

            // social vid list
            else if (item.getItemId() == R.id.nav_social_vid_list) {
                if (mSubsHlp.isValidToSocialVid(true)) {
                    SocialVidListActivity.Companion.start(this);
                }
            }
            // tutorial list
            else if (item.getItemId() == R.id.nav_tutorial) {
                TutorialActivity3.Companion.start(this);
            }

            // take tutorial
            else if (item.getItemId() == R.id.nav_quick_start_guide) {
                // The tour opens as a dialog over this screen, so the drawer is closed here
                // directly.
                DialogHelper.showTourDialog(this, true);
                mDrawer.closeDrawer(GravityCompat.START);
            }
            // feedback
            else if (item.getItemId() == R.id.nav_feedback) {
                FeedbackActivity.start(this, mUserPack);
            } else if (item.getItemId() == R.id.nav_log_out) {
                logOut();
            } else if (item.getItemId() == R.id.nav_app_version) {
                String version = Utility.getBuildNumber(this);
                Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
            }

            return true;
        });
    }

    /**
     * Opens the general settings only when online; otherwise Retry calls this method again,
     * showing another dialog each time the device is still offline.
     */
    private void openGeneralSettings() {
        if (isConnected) {
            AutomotiveSettingsActivity.Companion.start(this, REQUEST_GENERAL_SETTING);
        } else {
            DialogHelper.showAlertDialog(this,
                    "Network Error",
                    "You need to connect to the internet.\n" +
                            "Please check your network then try again.",
                    "Retry",
                    "Cancel",
                    (dialog, which) -> openGeneralSettings());
        }
    }

    /**
     * Camera permission comes first; a denial simply ends here.
     */
    private void openScan() {

        SensitivePermit sensiPermit = new SensitivePermit(this);
        sensiPermit.cameraPermit(isGranted -> {
            if (isGranted) {
                cameraGrantedOpenScan();
            }
        });
    }

    /**
     * Checks run in order (free storage, upload limit, capture subscription), and the first one
     * that fails ends the method.
     */
    private void cameraGrantedOpenScan() {
        if (!Utility.isStorageAvailable()) {
            DialogHelper.showLowSpaceDialog(this);
            return;
        }

        if (DialogHelper.isLimitedToUpload(this)) {
            return;
        }

        if (!mSubsHlp.isValidToCaptureNewModel(true)) {
            return;
        }

        // checks if there is still any previous sessions available
        if (mPref.getAutoStep() != null) {
            ListDialog dialog = new ListDialog(this,
                    "Start New Session",
                    "Continue Previous Session");
            dialog.setListener((dlg, data, position, value) -> {
                if (position == 1) {
                    WorkFlowUtils option = new WorkFlowUtils(this, mPref.getAutoStep().getVerticalType());
                    option.init(isSuccess -> {
                        option.resumeAutomotiveCapture(mPref.getAutoStep());
                        return null;
                    });
                } else {
                    mPref.setAutoStep(null);
                    NewModelActivity.Companion.start(this);
                }
            });
            dialog.show(null);
        } else {
            NewModelActivity.Companion.start(this);
        }
    }

    /**
     * Both dialogs use mLogoutClickListener; only the text differs, with a warning when uploads
     * are still queued.
     */
    private void logOut() {
        if (mPref.getUploadModelQueue().size() > 0) {
            DialogHelper.showAlertDialog(this, "Warning",
                    "If you logout before the upload process is complete, you will loose your models that are being processed.",
                    "Logout",
                    "Stay",
                    mLogoutClickListener
            );
        } else {
            DialogHelper.showAlertDialog(this,
                    getString(R.string.logout),
                    getString(R.string.logout_question),
                    getString(R.string.logout),
                    getString(R.string.cancel),
                    mLogoutClickListener
            );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Backing out of login without RESULT_OK closes the app instead of showing a dashboard
            // with no user.
            case LOGIN_REQUEST:
                if (resultCode == RESULT_OK) {
                    checkUserState();

                } else {
                    finish();
                }
                break;
            case REQUEST_HAPPY_CUSTOMER_PIC:
                if (resultCode == RESULT_OK) {
                    // Same name as the camera output in bindUi, so the crop reads the photo just
                    // taken.
                    Uri destinationUri = mSaveMgr.getFileUriFromInt2("happy_customer");
                    openCrop(destinationUri);
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: // crop result
                if (resultCode == RESULT_OK) {
                    // Matches the destination file set in openCrop.
                    File fileFromInt = mSaveMgr.getFileFromInt("happy_customer_crop.jpg");
                    ConsentActivity.Companion.start(this, fileFromInt.getAbsolutePath(), SocialType.HappyCustomerPic);
                }
                break;
            case SETTINGS_REQUEST:
                if (resultCode == RESULT_OK) {
                    // RESULT_OK from settings is treated as logout. The flag is cleared so the
                    // next valid user runs onUserLoaded again, and checkUserState then opens the
                    // welcome screen.
                    isUserLoaded = false;
                    mPref.logout();
                    mAuth.logout();
                    checkUserState();
                } else {
                    checkUserState();
                }
                break;
        }
    }

    /**
     * Closes the drawer left open by items that started activities, registers the connectivity
     * receiver, takes the wake lock again and offers any pending share.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        }
        mPref.setIsNeededToOpenHome(false);
        if (mConnectivityStatusReceiver != null) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mConnectivityStatusReceiver, filter);
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        // share a pending social vid request
        if (isUserLoaded) {
            // The stored JSON is turned into a pack and shared when parsing gives one. The key is
            // then emptied so a share is offered only once; when no user is loaded yet, the key
            // stays for a later resume.
            String sharePackStr = mPref.getValue("request_share_social_pack");
            SocialVidPack sharePack = JsonUtil.Companion.getPack(sharePackStr, SocialVidPack.class);
            if (sharePack != null) {
                new ShareSocialDialog(this, "Share").share(sharePack);
            }
            mPref.setValue("request_share_social_pack", "");
        }
    }

    /**
     * Without the drawer open, back finishes the activity instead of popping the fragment back
     * stack, so the empty container is never shown.
     */
    @Override
    public void onBackPressed() {
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_page, menu);

        MenuItem btnViewType = menu.findItem(R.id.action_view_mode);
        // Returning false lets the click also reach onOptionsItemSelected, which does nothing for
        // this item.
        btnViewType.setOnMenuItemClickListener(item -> {
            mMyPageFrag2.switchViewMode();
            updateViewTypeIcon();
            return false;
        });
        mMenu = menu;
        updateViewTypeIcon();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * View type 2 shows the grid icon and 1 the list icon; any other stored value leaves the
     * current icon.
     */
    private void updateViewTypeIcon() {
        MenuItem btnViewType = mMenu.findItem(R.id.action_view_mode);
        int type = mPref.getMyPageViewType();
        if (type == 2) {
            btnViewType.setIcon(R.drawable.ic_grid_view_white_24dp);
        } else if (type == 1) {
            btnViewType.setIcon(R.drawable.ic_list_view_white_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only the home button does anything here.
        if (item.getItemId() == android.R.id.home) { // Open the navigation drawer when the home icon is selected from the toolbar.
            mDrawer.openDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume; without it a second
        // registration would happen on the next resume.
        if (mConnectivityStatusReceiver != null) {
            unregisterReceiver(mConnectivityStatusReceiver);
        }
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // The listeners are anonymous inner classes holding this activity, so removing them stops
        // callbacks after destroy.
        DbRef.getInstance().getUserRef().removeEventListener(mUserListener);
        DbRef.getInstance().getActionMessageRef().removeEventListener(mActionMsgListener);
        if (mMsgDlgHandler != null) {
            // Removing mDismissRunnable stops a delayed dismiss from running against a destroyed
            // activity.
            mMsgDlgHandler.removeCallbacks(mDismissRunnable);
            mMsgDlgHandler.removeCallbacks(null);
            mMsgDlgHandler.removeMessages(0);
        }
        mMsgDlgHandler = null;
        super.onDestroy();
    }

    /**
     * Crops the happy-customer photo to the ratio returned for 1.0 at full quality, into
     * happy_customer_crop.jpg; the result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void openCrop(Uri sourceUri) {
        CropEntity.AspectRatio aspectRatio = AspectRatioUtilsKt.getAspectRatioForCrop(1.0);
        Uri destinationUri = Uri.fromFile(mSaveMgr.getFileFromInt("happy_customer_crop.jpg"));
        CropImage.activity(sourceUri)
                .setOutputUri(destinationUri)
                .setAspectRatio(aspectRatio.getAspectRatioX(), aspectRatio.getAspectRatioY())
                .setOutputCompressQuality(100)
                .setRequestedSize(4320, 4320)
                .start(this);
    }

    /**
     * Shows the first valid action message among the node's children, or dismisses the current
     * message dialog when none is valid.
     */
    private final ValueEventListener mActionMsgListener = new ValueEventListener() {
        // Holds the one visible message dialog so a new message replaces it rather than stacking.
        private MaterialDialog dlgUpdate;

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            ActionMessagePack pack = new ActionMessagePack();
            // One pack is refilled for each child; the break keeps it on the valid child, so the
            // check after the loop only dismisses when no child was valid.
            for (DataSnapshot data : dataSnapshot.getChildren()) {
                pack.fillFromDataSnapshot(data);
                if (pack.isValid()) {
                    showDialog(pack);
                    break;
                }
            }
            if (!pack.isValid()) {
                DialogHelper.dismissDialog(dlgUpdate);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            //Do not need
        }

        private void showDialog(ActionMessagePack pack) {
            DialogHelper.dismissDialog(dlgUpdate);
            dlgUpdate = DialogHelper.showMessageDialog(MainActivity.this, pack,
                    (dialog, which) -> {
                // An expired build number makes the button close the app; any other message just
                // closes the dialog.
                if (pack.buildNumberIsExpire) {
                    finish();
                } else {
                    dialog.dismiss();
                }
            });

        }
    };

    /**
     * Saves every user snapshot to preferences. The first valid user with a completed username
     * starts the once-per-login setup; an invalid or incomplete user is logged out and sent back
     * to the welcome screen.
     */
    private final ValueEventListener mUserListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mUserPack = new UserPack();
            mUserPack.fillFromDataSnapshot(dataSnapshot);
            mPref.updateUser(mUserPack);
            if (mUserPack.isValid() && mUserPack.isUsernameCompleted()) {
                if (!isUserLoaded) {
                    // The flag is set before the asynchronous device-id fetch, so snapshots
                    // arriving meanwhile do not start a second load.
                    isUserLoaded = true;
                    mDb.updateLastSeenTimestamp();
                    if (mPref.getDeviceId().isEmpty()) {
                        // When no device id is stored, the Firebase Installations id is saved
                        // first and onUserLoaded runs in its callback; otherwise it runs at once.
                        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
                            mPref.setDeviceId(task.getResult());
                            onUserLoaded();
                        });
                    } else {
                        onUserLoaded();
                    }
                }
            } else { // invalid or incomplete user
                mAuth.logout();
                checkUserState();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e("load_user", databaseError.getMessage());
        }
    };

    /**
     * Stores the profile, then loads the client advisor only when the stored user has an owner id;
     * otherwise the drawer is bound with an empty advisor pack.
     */
    private final ValueEventListener mProfileListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mProfilePack = new ProfilePack();
            mProfilePack.fillFromDataSnapshot(dataSnapshot);
            mPref.setUserProfile(mProfilePack);
            if (mPref.getUser().hubspotOwnerId.isEmpty()) {
                ClientAdvisorPack clientAdvisorDefault = new ClientAdvisorPack();
                onProfileLoaded(clientAdvisorDefault);
            } else {
                Query clientAdvisorRef = DbRef.getInstance().getClientAdvisorRef(mPref.getUser().hubspotOwnerId);
                clientAdvisorRef.addListenerForSingleValueEvent(clientAdvisorListener);
            }
        }

        // Each child's displayInfo is filled into the same pack in turn, and onProfileLoaded runs
        // even when the query returns no children.
        ValueEventListener clientAdvisorListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ClientAdvisorPack clientAdvisor = new ClientAdvisorPack();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    DataSnapshot displayInfo = data.child("displayInfo");
                    clientAdvisor.fillFromDataSnapshot(displayInfo);
                }
                onProfileLoaded(clientAdvisor);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //do nothing
            }
        };

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // do nothing
        }
    };

    /**
     * Stores the general settings, prefetches custom guidance images, starts the vertical's
     * template reads and schedules the first-run dialog dismiss.
     */
    private final ValueEventListener mGeneralUserSettingsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            UserSettingPack pack = new UserSettingPack();
            pack.fillFromDataSnapshot(dataSnapshot);
            mPref.setGeneralUserSettings(pack);

            // preload the custom guidance images
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
            for (String url : pack.getCustomGuidanceImages()) {
                String realUrl = StorageRef.getInstance().getImageUrl(url);
                Glide.with(MainActivity.this)
                        .download(realUrl)
                        .apply(options)
                        .submit();
            }

            /**
             * Make data offline
             */
            DbVerticals vertical = new DbVerticals(pack.getVerticalType());
            DatabaseReference hsTemplateRef = vertical.getAllHsTemplate();
            hsTemplateRef.addListenerForSingleValueEvent(allHSTemplateListener);

            DatabaseReference verticalListRef = vertical.getAllSubcategory();
            verticalListRef.addListenerForSingleValueEvent(verticalSubcategoryListener);

            DatabaseReference featureTemplateRef = vertical.getAllFeatureTemplate();
            // These reads use a listener that ignores the data; the read itself is the point, as
            // the note above says.
            featureTemplateRef.addListenerForSingleValueEvent(makeOfflineDbListener);

            DatabaseReference specTemplateRef = vertical.getAllSpecsTemplate();
            specTemplateRef.addListenerForSingleValueEvent(makeOfflineDbListener);

            DatabaseReference vertSettingsRef = vertical.getVerticalsSettings();
            vertSettingsRef.addListenerForSingleValueEvent(makeOfflineDbListener);

            if (mMsgDlgHandler != null) {
                // The waiting dialog closes 40 seconds after a successful read and 20 seconds
                // after a failed one, and never when no handler exists.
                mMsgDlgHandler.postDelayed(mDismissRunnable, 40000);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            if (mMsgDlgHandler != null) {
                mMsgDlgHandler.postDelayed(mDismissRunnable, 20000);
            }
        }
    };

    /**
     * Children are keyed by vertical; unavailable verticals are skipped, and every image path
     * under outlines (two levels deep), exteriors and interiors is prefetched.
     */
    private final ValueEventListener allHSTemplateListener = new ValueEventListener() {
        @Override public void onDataChange(DataSnapshot dataSnapshot) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
            for (DataSnapshot data : dataSnapshot.getChildren()) {
                if (!mPref.getGeneralUserSettings().isVerticalAvailable(data.getKey().toString())) {
                    continue;
                }

                /**
                 * Outlines
                 */
                DataSnapshot outlines = data.child("outlines");
                for (DataSnapshot outlineData : outlines.getChildren()) {
                    for (DataSnapshot fields : outlineData.getChildren()) {
                        String imageUrl = fields.getValue().toString();
                        String realUrl = StorageRef.getInstance().getImageUrl(imageUrl);

                        Glide.with(MainActivity.this)
                                .download(realUrl)
                                .apply(options)
                                .submit();
                    }
                }

                /**
                 * Exteriors
                 */
                DataSnapshot exteriors = data.child("exteriors");
                for (DataSnapshot exteriorsData : exteriors.getChildren()) {
                    String imageUrl = exteriorsData.child("guidanceImageFullPath").getValue().toString();
                    String realUrl = StorageRef.getInstance().getImageUrl(imageUrl);
                    Glide.with(MainActivity.this)
                            .download(realUrl)
                            .apply(options)
                            .submit();
                }

                /**
                 * interiors
                 */
                DataSnapshot interiors = data.child("interiors");
                for (DataSnapshot interiorData : interiors.getChildren()) {
                    String imageUrl = interiorData.child("guidanceImageFullPath").getValue().toString();
                    String realUrl = StorageRef.getInstance().getImageUrl(imageUrl);
                    Glide.with(MainActivity.this)
                            .download(realUrl)
                            .apply(options)
                            .submit();
                }

            }

        }

        @Override public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * For each available vertical, prefetches the top-view image and every vehicle-type thumbnail.
     */
    private final ValueEventListener verticalSubcategoryListener = new ValueEventListener() {
        @Override public void onDataChange(DataSnapshot dataSnapshot) {
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
            for (DataSnapshot data : dataSnapshot.getChildren()) {
                if (!mPref.getGeneralUserSettings().isVerticalAvailable(data.getKey().toString())) {
                    continue;
                }

                DataSnapshot topView = data.child("topViewFullPath");
                String imageUrl = topView.getValue().toString();
                String realUrl = StorageRef.getInstance().getImageUrl(imageUrl);
                Glide.with(MainActivity.this)
                        .download(realUrl)
                        .apply(options)
                        .submit();

                DataSnapshot vehicleType = data.child("vehicleType");
                for (DataSnapshot vehicleTypeData : vehicleType.getChildren()) {
                    DataSnapshot thumbnailFullPath = vehicleTypeData
                            .child("thumbnailFullPath");
                    String thumbnail = thumbnailFullPath.getValue().toString();
                    String thumbUrl = StorageRef.getInstance().getImageUrl(thumbnail);
                    Glide.with(MainActivity.this)
                            .download(thumbUrl)
                            .apply(options)
                            .submit();
                }
            }
        }

        @Override public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Stores the happy-customer video settings read once in onUserLoaded.
     */
    private final ValueEventListener mSocialVidSettingsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            SocialVidSettingsPack pack = new SocialVidSettingsPack();
            pack.fillFromDataSnapshot(dataSnapshot);
            mPref.setSocialVidSetting(pack);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Does nothing with the data; it only gives the offline reads in the settings listener
     * something to attach to.
     */
    private final ValueEventListener makeOfflineDbListener = new ValueEventListener() {
        @Override public void onDataChange(DataSnapshot dataSnapshot) {

        }

        @Override public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Stops queued uploads, swaps the dialog for a waiting dialog, signs out of Google and
     * Firebase, then clears token, cache and preferences after a delay and restarts.
     */
    private final MaterialDialog.SingleButtonCallback mLogoutClickListener =
            new MaterialDialog.SingleButtonCallback() {

                // Delay in milliseconds, i.e. 3 seconds between the Google sign-out result and the
                // local cleanup.
                final int delay = 3000;

                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    if (mPref.getUploadModelQueue().size() > 0) {
                        // stop any running upload
                        for (UploadModelDTO uploadModelDTO : mPref.getUploadModelQueue()) {
                            UploadManager.INSTANCE.stop(MainActivity.this, uploadModelDTO.id);
                        }
                    }

                    try {
                        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
                            mDrawer.closeDrawer(GravityCompat.START);
                        }
                        DialogHelper.dismissDialog(dialog);
                        MaterialDialog dlg = DialogHelper.showWaitingDialog(MainActivity.this,
                                getString(R.string.logout),
                                getString(R.string.please_wait_dots));

                        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The token key is read before mPref.logout() in the same
                                        // run, and restart() comes last, after the waiting dialog
                                        // is gone.
                                        String fcmTokenKey = mPref.getFcmTokenKey();
                                        DbInteractor.getInstance().removeFCMToken(fcmTokenKey);

                                        mSaveMgr.clearCache();
                                        mPref.logout();
                                        DialogHelper.dismissDialog(dlg);
                                        restart();
                                    }
                                }, delay);
                            }
                        });
                        // Runs right after the Google sign-out is requested, so Firebase sign-out
                        // happens before the delayed cleanup.
                        mAuth.logout();
                    } catch (Exception e) {
                        // Any exception during logout is only logged, leaving the user on this
                        // screen.
                        Log.e("logOut", e.getMessage());
                    }
                }
            };
}
