/*
 * Shows the currently active terms and conditions in a WebView and, unless opened read-only, lets
 * the user tick a checkbox and press a button to accept them. onCreateConnectionActivity builds
 * the views and then starts a database query for entries whose isActive is true. The listener
 * reads the first result only. It renders the first valid entry, or closes the screen when there
 * is no valid entry or the read fails. Accepting records the choice through DbInteractor and
 * returns RESULT_OK to the caller.
 */
package com.selvefen.glo3d.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.TextPack;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class TermsConditionActivity extends ConnectionActivity
{
	/**
	 * Intent extra key for the display mode. MODE_READ_ONLY (0) keeps the accept controls hidden;
	 * a missing extra reads as -1, so the controls are shown.
	 */
	public static final String MODE 	 = "mode";
	public static final int    MODE_READ_ONLY = 0;
	
	private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();
	
	
	private FloatingActionButton fabTermsAccepted;
	private CheckBox chbTermsAccepted;
	
	private int         mode;
	private WebView     mWebView;
	
	
	/**
	 * Kept as a field so the listener can detach itself and onDestroy can detach it again.
	 */
	private Query mRefTerms;
	
	
	@Override
	protected void onCreateConnectionActivity(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_terms_condition);
		setupToolbar();
		bindView();
		
		// Listen
		//----------------------------------------------------
		mRefTerms = DbRef.getInstance().getTermsConditionRef().orderByChild("isActive").equalTo(true);
		mRefTerms.addValueEventListener(mTermsConditionListener);
	}
	
	
	private void setupToolbar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
	}
	
	
	private void bindView()
	{
		fabTermsAccepted = (FloatingActionButton) findViewById(R.id.fab_ok);
		// Collapses the button to scale and alpha 0 and sets it to GONE at the end, so the first
		// check of the box grows it in from nothing.
		startAnimateOut(fabTermsAccepted);
		
		chbTermsAccepted = (CheckBox) findViewById(R.id.ckb_terms_accepted);
		chbTermsAccepted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
					startAnimateIn(fabTermsAccepted);
				else
					startAnimateOut(fabTermsAccepted);
			}
		});
		
		// Both accept controls stay hidden until the listener has loaded valid terms; it reveals
		// them only when mode is not MODE_READ_ONLY.
		mode = getIntent().getIntExtra(MODE, -1);
		fabTermsAccepted.setVisibility(View.GONE);
		chbTermsAccepted.setVisibility(View.GONE);
		
		// Web View
		//----------------------------------------------------
		mWebView = (WebView) findViewById(R.id.web_view);
		
		// Set properties
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// Listen to events
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				Log.e("Error", description);
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The spinner is hidden only once the page has finished loading.
				TermsConditionActivity.this.findViewById(R.id.prg_bar).setVisibility(View.GONE);
			}
		});
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// Leaving through the up button sets no result, so the caller sees acceptance only
			// through finish(View).
			finish();
			return false;
		}
		
		return true;
	}
	
	
	private void startAnimateOut(final FloatingActionButton button)
	{
		// Shrinks and fades the button out, then sets it to GONE in onAnimationEnd so it can no
		// longer be tapped.
		ViewCompat.animate(button).scaleX(0f).scaleY(0f).alpha(0f).setInterpolator(INTERPOLATOR)
				.withLayer().setListener(new ViewPropertyAnimatorListener()
		{
			@Override
			public void onAnimationStart(View view)
			{
			
			}
			
			@Override
			public void onAnimationEnd(View view)
			{
				view.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationCancel(View view)
			{
			
			}
		}).start();
	}
	
	
	private void startAnimateIn(FloatingActionButton button)
	{
		// Made visible before animating, because scaling a GONE view would show nothing. Passing a
		// null listener clears the one set by startAnimateOut, so its end callback cannot hide the
		// button again.
		button.setVisibility(View.VISIBLE);
		ViewCompat.animate(button).scaleX(1f).scaleY(1f).alpha(1f).setInterpolator(INTERPOLATOR)
				.withLayer().setListener(null).start();
	}
	
	
	public void finish(View view)
	{
		// The View parameter gives this the shape of a click handler. Without a ticked checkbox
		// the tap does nothing.
		boolean isChecked = chbTermsAccepted.isChecked();
		
		if(isChecked)
		{
			setResult(RESULT_OK, new Intent());
			
			// Stores the acceptance in the database before the screen closes.
			DbInteractor.getInstance().setUserAcceptedTerms();
			
			finish();
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Detaches the listener in case it is destroyed before the first result arrives.
		mRefTerms.removeEventListener(mTermsConditionListener);
	}
	
	
	private final ValueEventListener mTermsConditionListener = new ValueEventListener()
	{
		@Override
		public void onDataChange(DataSnapshot dataSnapshot)
		{
			// Removing itself on the first delivery turns the live listener into a one-shot read,
			// so later database edits do not reload the page.
			mRefTerms.removeEventListener(this);
			
			TextPack validTextPack = new TextPack();
			
			// Get the active Terms and Conditions
			for(DataSnapshot child : dataSnapshot.getChildren())
			{
				TextPack candidate = new TextPack();
				candidate.fillFromDataSnapshot(child);
				
				if(candidate.isValid())
				{
					validTextPack = candidate;
					break;
				}
			}
			
			if(validTextPack.isValid())
			{
				// Adds inline margin and padding to an opening body tag that has attributes. For
				// example, "<body class=x>" becomes "<body style=\"margin: 0; padding: 16px\"
				// class=x>", while a bare "<body>" is left unchanged.
				String content = validTextPack.content.replace("<body ", "<body style=\"margin: 0; padding: 16px\" ");
				
				// With a null base URL the HTML string is rendered directly as UTF-8 text/html.
				mWebView.loadDataWithBaseURL(null, content, "text/html; charset=UTF-8", "UTF-8", null);
				
				if(mode != MODE_READ_ONLY)
				{
					fabTermsAccepted.setVisibility(View.VISIBLE);
					chbTermsAccepted.setVisibility(View.VISIBLE);
				}
			}
			else
				finish();
		}
		
		@Override
		public void onCancelled(DatabaseError databaseError)
		{
			// A failed or denied read closes the screen without setting a result.
			finish();
		}
	};
}
