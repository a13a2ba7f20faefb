/*
 * Base activity that watches the realtime database connection flag and shows an indefinite
 * "disconnected" snackbar, with a delay so brief changes are absorbed before the bar appears or
 * hides. onCreate runs the subclass hook first, then builds the snackbar and registers this
 * activity as the value listener; onDestroy cancels the pending snackbar update and unregisters
 * the listener. Each connection change stores the new state and reschedules one shared runnable,
 * which reads the stored state when it runs. The class also offers static Glide helpers that skip
 * both caches, navigation shortcuts and a process restart.
 */
package com.selvefen.glo3d.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.main.MainActivity;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.webapi.WebApiInteractor;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class ConnectionActivity extends ScreenOnActivity implements ValueEventListener{

    /**
     * Latest reported connection state, read by the snackbar runnable when it runs rather than
     * when it is posted.
     */
    protected boolean isConnected = false;
    protected Snackbar connectionSnackBar;
    protected DatabaseReference mConnectionRef;

    /**
     * Created with no looper argument, so it binds to the thread that constructs the activity, and
     * the runnable runs there.
     */
    private final Handler mBgHandler = new Handler();
    /**
     * Shared instance, so removeCallbacks can cancel a pending update before a new one is posted.
     */
    private final Runnable mMngCnnSnkBarRunnable  = new Runnable() {
        @Override
        public void run() {
            if(isConnected)
                connectionSnackBar.dismiss();
            else
                connectionSnackBar.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hook runs before the snackbar is built because Snackbar.make needs the
        // R.id.root view, which exists only once the subclass has set its layout.
        onCreateConnectionActivity(savedInstanceState);
        initializeSnackBarConnection();
    }

    protected abstract void onCreateConnectionActivity(Bundle savedInstanceState);

    protected void initializeSnackBarConnection() {
        connectionSnackBar = Snackbar.make(findViewById(R.id.root),
                R.string.msg_disconnected, Snackbar.LENGTH_INDEFINITE);
        mConnectionRef = DbRef.getInstance().getConnectionRef();
        // From now on onDataChange is called with the current value and again on each change,
        // until onDestroy removes the listener.
        mConnectionRef.addValueEventListener(this);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Ignores callbacks that arrive before the snackbar exists.
        if(connectionSnackBar == null) return;
        boolean connected = dataSnapshot.getValue(Boolean.class);
        Log.i("onConnectionChange",String.valueOf(connected));
        onNetworkConnectionChange(connected);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.e("onConnectionChange",databaseError.getMessage());
    }

    protected void onNetworkConnectionChange(boolean isConnected) {
        this.isConnected = isConnected;
        // Only the latest state matters. If false arrives at 0 s and true at 1 s, the pending show
        // is cancelled and the bar is dismissed at 1.5 s, so a drop shorter than 3 s never shows
        // the bar.
        mBgHandler.removeCallbacks(mMngCnnSnkBarRunnable);
        mBgHandler.postDelayed(mMngCnnSnkBarRunnable,isConnected?500:3000);
    }

    @Override
    protected void onDestroy() {
        // Cancels the queued snackbar update and detaches the database listener, so neither one
        // fires against a destroyed activity.
        mBgHandler.removeCallbacks(mMngCnnSnkBarRunnable);
        if(mConnectionRef != null) mConnectionRef.removeEventListener(this);
        super.onDestroy();
    }

    /**
     * Does nothing for a null profile. Using avatarVersion as the signature means a new version
     * gives a new request key. Both caches are skipped, so the image is fetched on each call and
     * cropped to a circle.
     */
    public static void loadUserAvatar(Context context, CircleImageView image, ProfilePack profile){
        if(profile == null) return;
        final String avatarUrl = StorageRef.getInstance().getAvatarUrl(profile.id);
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.signature(new ObjectKey(profile.avatarVersion));
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.circleCrop();
        requestOptions.skipMemoryCache(true);
        Glide.with(context)
                .load(avatarUrl)
                .apply(requestOptions)
                .into(image);
    }

    /**
     * Builds the URL from the profile id and watermarkImage. The options match the avatar loader,
     * including the avatarVersion signature.
     */
    public static void loadImageWatermark(Context context, CircleImageView image, ProfilePack profile){
        if(profile == null) return;
        final String avatarUrl = StorageRef.getInstance().getImageWatermarkUrl(profile.id, profile.watermarkImage);
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.signature(new ObjectKey(profile.avatarVersion));
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.circleCrop();
        requestOptions.skipMemoryCache(true);
        Glide.with(context)
                .load(avatarUrl)
                .apply(requestOptions)
                .into(image);
    }

    /**
     * Loads the given URL as is, with no signature, skipping both caches and cropping to a circle.
     */
    public static void loadUserAvatar(Context context, CircleImageView image, String avatarUrl){
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.circleCrop();
        requestOptions.skipMemoryCache(true);
        Glide.with(context)
                .load(avatarUrl)
                .apply(requestOptions)
                .into(image);
    }

    /**
     * Uses the same grayscale logo as placeholder and error image, takes the cache signature from
     * the caller, and logs any exception thrown while building the request instead of passing it
     * on.
     */
    public static void loadImage(Context context, ImageView imageView, String imagePath, Key key){
        try{
            RequestOptions requestOptions = new RequestOptions();
            requestOptions
                    .placeholder(com.selvefen.glo3d.R.drawable.logo_grayscale)
                    .error(com.selvefen.glo3d.R.drawable.logo_grayscale)
                    .dontAnimate();
            requestOptions.signature(key);
            requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
            requestOptions.skipMemoryCache(true);
            Glide.with(context)
                    .load(imagePath)
                    .apply(requestOptions)
                    .into(imageView);
        }catch (Exception e){
            Log.e("load image", e.getMessage());
        }
    }

    /**
     * Acts only for Facebook or Google accounts, using the avatar URL stored in preferences. For
     * other accounts the view is left unchanged.
     */
    public void  loadAvatarFromProvider(CircleImageView iv_thumbnail){
        if(AuthRef.getInstance().isFacebookAccount() || AuthRef.getInstance().isGoogleAccount()){
            loadUserAvatar(this,iv_thumbnail,new PrefManager(this).getUserAvatarUrl());
        }
    }

    /**
     * Reports a view only when the model is not owned by the current user.
     */
    public static void callLogModelViewed(ModelPack model){
        if(!model.isMine()){
            WebApiInteractor.getInstance().logModelView(model.shortId,model.ownerId, model.id);
        }
    }

    /**
     * Passes the URL to WebPreviewActivity under the extra key "url_link".
     */
    public void openWebView(String url){
        Intent intentWeb = new Intent(this, WebPreviewActivity.class);
        intentWeb.putExtra("url_link",url);
        startActivity(intentWeb);
    }
    public void openGloPLayer(ModelPack modelPack){
        ViewActivity.start(this,modelPack.ownerId,modelPack.id);
    }
    public void openProfile(){
        startActivity(new Intent(ConnectionActivity.this, ProfileActivity.class));
    }

    /**
     * Above API 29 it relaunches the package's launch activity as a new task, then exits the
     * process. Otherwise it uses AlarmManager to start MainActivity 100 ms later, then exits.
     * FLAG_CANCEL_CURRENT replaces any pending intent that has the same request code.
     */
    protected void restart(){
        if (Build.VERSION.SDK_INT > 29) {
            Context context = getApplicationContext();
            Intent mStartActivity = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            ComponentName componentName = mStartActivity.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            context.startActivity(mainIntent);
            Runtime.getRuntime().exit(0);
        } else {
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            Runtime.getRuntime().exit(0);
        }
    }
}
