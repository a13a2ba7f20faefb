/*
 * Hosts the turntable tutorial pages in R.id.container. On a fresh start the "view" intent extra
 * chooses the first page, which setContent shows without a back-stack entry. Later pages are
 * pushed by addFragment with a back-stack entry, so back returns to the previous page. Every page
 * carries a "title" argument that sets the toolbar title when the page is shown and after each
 * back-stack change. Back and the toolbar home button first leave YouTube full screen before
 * navigating.
 */
package com.selvefen.glo3d.activity.stand.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ConnectionActivity;
import com.selvefen.glo3d.automotive.NewModelActivity;

public class TutorialStandActivity extends ConnectionActivity {
    /**
     * Values of the "view" intent extra read in onCreateConnectionActivity.
     */
    public static final String ADD_OTHER_MOTORIZED = "add_other_motorized";
    public static final String SELECT_GLO3D_TURNTABLE = "select_glo3d_turntable";
    public static final String PURCHASE_GLO3D_TURNTABLE = "purchase_glo3d_turntable";

    /**
     * A result with this request code and RESULT_OK makes the activity finish with RESULT_OK too.
     */
    private static final int REQUEST_CALIBRATE = 1;
    private static final String BACK_STACK_ROOT_TAG = "root_fragment";

    private FragmentManager mFragMgr;

    @Override
    protected void onCreateConnectionActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_base_stand);

        setupToolbar();

        mFragMgr = getSupportFragmentManager();
        mFragMgr.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Requires every fragment placed in the container to have a "title" argument; the
                // page left on top after a push or pop supplies the title.
                String title = mFragMgr.findFragmentById(R.id.container).getArguments().getString("title");
                setTitle(title);
            }
        });


        // Only on a fresh start; after recreation the fragment manager restores the container's
        // fragment itself.
        if (savedInstanceState == null) {
            String fragType = getIntent().getStringExtra("view");
            if (ADD_OTHER_MOTORIZED.equals(fragType)) {
                setContent(OtherMotorizedFrag.newInstance(this, true));
            }
            else if (SELECT_GLO3D_TURNTABLE.equals(fragType)) {
                setContent(Glo3dFrag.newInstance(this));
            }
            else if (PURCHASE_GLO3D_TURNTABLE.equals(fragType)){
                setContent(BuyGlo3dFrag.newInstance(this, false));
            }else {
                setContent(FirstStepFrag.newInstance(this));
            }
        }
    }

    private void setupToolbar() {
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home is routed through onBackPressed so that it also leaves video full screen first;
            // every menu item is reported as handled.
            onBackPressed();
        }
        return true;
    }

    void addFragment(Fragment frag) {
        // The YouTube player is removed through BaseYouTubeFrag before another video page replaces
        // the current one.
        if (frag instanceof BaseYouTubeFrag) {
            BaseYouTubeFrag.removeYouTubeFrag(this);
        }
        
        setTitle(frag.getArguments().getString("title"));

        // back to root fragment
        mFragMgr.popBackStack(BACK_STACK_ROOT_TAG, 0);

        // Each pushed page adds a back-stack entry, so back restores the previous page and the
        // listener above restores its title.
        FragmentTransaction transaction = mFragMgr.beginTransaction()
                .replace(R.id.container, frag)
                .addToBackStack(BACK_STACK_ROOT_TAG);
        transaction.commit();
    }

    public void setContent(Fragment fragment) {
        setTitle(fragment.getArguments().getString("title"));

        // No back-stack entry is added, so back from this first page leaves the activity.
        FragmentTransaction transaction = mFragMgr.beginTransaction().replace(R.id.container, fragment);
        transaction.commit();
    }

    void openScanActivity() {
        // The tutorial finishes so that back from the scan screen does not return to it.
        NewModelActivity.Companion.start(this);
        finish();
    }

    void skip() {
        finish();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = mFragMgr.findFragmentById(R.id.container);

        if (currentFragment instanceof BaseYouTubeFrag) {
            BaseYouTubeFrag youTubeFrag = (BaseYouTubeFrag) currentFragment;

            // While a video is full screen, back only exits full screen and keeps the current
            // page.
            if (youTubeFrag.isFullScreen) {
                youTubeFrag.setFullScreen(false);
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CALIBRATE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
