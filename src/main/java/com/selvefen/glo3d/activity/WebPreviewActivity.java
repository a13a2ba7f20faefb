/*
 * Previews the URL passed under URL_LINK in two WebViews loaded at the same time. One view sends a
 * mobile user agent and the other a desktop one. One WebViewClient serves both views and tells
 * them apart by view id to drive each view's progress bar and initial scale. The menu switches
 * which container is visible and tints the matching icon. Touch releases are consumed, so taps in
 * the preview do nothing.
 */
package com.selvefen.glo3d.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.utils.DrawableHelper;
import com.selvefen.glo3d.utils.Utility;

public class WebPreviewActivity extends ConnectionActivity
{
	/**
	 * Sites choose between their mobile and desktop layouts based on these user agent strings.
	 */
	private static final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 7.0; LG-M250 Build/NRD90U; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/70.0.3538.80 Mobile Safari/537.36";
	private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
	
	public static final String URL_LINK = "url_link";
	
	private Menu mMenu;
	private EditText etUrl;
	private FrameLayout containerMobile;
	private FrameLayout containerDesktop;
	private WebView webViewDesktopMode;
	private WebView webViewMobileMode;
	private ProgressBar prgLoadingDesktop;
	private ProgressBar prgLoadingMobile;
	
	/**
	 * The URL from the intent; "open in browser" always uses this value, not the page currently
	 * shown.
	 */
	private String requestedUrl;
	
	
	@Override
	protected void onCreateConnectionActivity(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_web_preview);
		
		requestedUrl = getIntent().getStringExtra(URL_LINK);
		
		setupToolbar();
		bindUi();
		
		setupWebViews();
		
		// Both views load up front, so switching modes shows a page that has already loaded.
		webViewMobileMode.loadUrl(requestedUrl);
		webViewDesktopMode.loadUrl(requestedUrl);
		
		// INVISIBLE rather than GONE keeps the desktop view laid out, so getWidth returns a real
		// width when getScale runs.
		containerDesktop.setVisibility(View.INVISIBLE);
	}
	
	
	private void setupToolbar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
	}
	
	
	private void bindUi()
	{
		etUrl = (EditText)findViewById(R.id.et_url);
		
		webViewDesktopMode = (WebView)findViewById(R.id.web_view_desktop_mode);
		prgLoadingDesktop  = (ProgressBar)findViewById(R.id.prg_loading_desktop);
		containerDesktop   = (FrameLayout)findViewById(R.id.fl_desktop);
		
		webViewMobileMode  = (WebView)findViewById(R.id.web_view_mobile_mode);
		prgLoadingMobile   = (ProgressBar)findViewById(R.id.prg_loading_mobile);
		containerMobile    = (FrameLayout)findViewById(R.id.fl_mobile);
	}
	
	
	private void setupWebViews()
	{
		//	Consume touch releases so taps do nothing
		//----------------------------------------------------
		View.OnTouchListener noEvent = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true on ACTION_UP consumes the release, so taps never complete. Down
				// and move events return false and still reach the WebView.
				return event.getAction() == MotionEvent.ACTION_UP;
			}
		};
		
		//	Register WebViewClient
		//----------------------------------------------------
		WebViewClient webViewClient = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Links load inside the same view instead of handing off to another app.
				view.loadUrl(url);
				return true;
			}
			
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				if(view.getId() == R.id.web_view_desktop_mode)
				{
					prgLoadingDesktop.setVisibility(View.GONE);
					// Fits the desktop page to the view width once loading ends.
					webViewDesktopMode.setInitialScale(getScale());
				}
				else
				{
					prgLoadingMobile.setVisibility(View.GONE);
					// A scale of 0 leaves the mobile view at WebView's default scaling.
					webViewMobileMode.setInitialScale(0);
				}
			}
			
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Errors are handled like a finished load, so the spinner does not keep spinning.
				if(view.getId() == R.id.web_view_desktop_mode)
				{
					prgLoadingDesktop.setVisibility(View.GONE);
					webViewDesktopMode.setInitialScale(getScale());
				}
				else
				{
					prgLoadingMobile.setVisibility(View.GONE);
					webViewMobileMode.setInitialScale(0);
				}
			}
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Both views report here, so the URL field shows whichever view started a page
				// last.
				etUrl.setText(url);
				
				if(view.getId() == R.id.web_view_desktop_mode)
					prgLoadingDesktop.setVisibility(View.VISIBLE);
				else
					prgLoadingMobile.setVisibility(View.VISIBLE);
			}
		};
		
		//	Mobile Mode
		//----------------------------------------------------
		webViewMobileMode.setOnTouchListener(noEvent);
		webViewMobileMode.setWebViewClient(webViewClient);
		webViewMobileMode.getSettings().setUserAgentString(MOBILE_USER_AGENT);
		webViewMobileMode.getSettings().setJavaScriptEnabled(true);
		webViewMobileMode.getSettings().setSupportZoom(true);
		webViewMobileMode.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webViewMobileMode.setScrollbarFadingEnabled(true);
		
		//	Desktop Mode
		//----------------------------------------------------
		webViewDesktopMode.setOnTouchListener(noEvent);
		webViewDesktopMode.setWebViewClient(webViewClient);
		webViewDesktopMode.getSettings().setUserAgentString(DESKTOP_USER_AGENT);
		webViewDesktopMode.getSettings().setJavaScriptEnabled(true);
		webViewDesktopMode.getSettings().setSupportZoom(true);
		webViewDesktopMode.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webViewDesktopMode.setScrollbarFadingEnabled(true);
	}
	
	
	/**
	 * Auto adjust the zoom (Desktop mode)
	 * @return the initial scale in percent for a 1200px wide page
	 */
	private int getScale()
	{
		// Returns the view width as a percentage of a 1200px page. For example, a width of 600
		// gives 600/1200 = 0.5, then ×100 = 50. A width of 0 gives 0, which is WebView's default
		// scale.
		int contentWidth = webViewDesktopMode.getWidth();
		int originalContent = 1200;
		Double val = new Double(contentWidth)/new Double(originalContent);
		val = val*100d;
		
		return val.intValue();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Kept so switchWebViewMode can tint the mode icons; items can only be chosen after this
		// menu exists.
		mMenu = menu;
		
		getMenuInflater().inflate(R.menu.menu_web_preview_activity, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// The up arrow behaves like the back key.
			onBackPressed();
			return false;
		}
		else if(item.getItemId() == R.id.action_laptop_mode)
		{
			switchWebViewMode(false);
			
			return false;
		}
		else if(item.getItemId() == R.id.action_phone_mode)
		{
			switchWebViewMode(true);
			
			return false;
		}
		else if(item.getItemId() == R.id.action_open_in_browser)
		{
			Utility.openUrl(this, requestedUrl);
			
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Switch the mode of review (mobile or desktop)
	 *
	 * @param isMobile true to show the mobile view, false for the desktop view
	 */
	private void switchWebViewMode(boolean isMobile)
	{
		String mode;
		if(isMobile)
		{
			// The icon for the active mode is tinted white and the other one light grey, so white
			// marks the current mode.
			DrawableHelper.withContext(this)
					.withDrawable(R.drawable.ic_laptop_white_24dp)
					.withColor(R.color.gray_light2)
					.tint()
					.applyTo(mMenu.findItem(R.id.action_laptop_mode));
			
			DrawableHelper.withContext(this)
					.withDrawable(R.drawable.ic_iphone_white_24dp)
					.withColor(R.color.white)
					.tint()
					.applyTo(mMenu.findItem(R.id.action_phone_mode));
			
			mode = getString(R.string.mobile_mode);
		}
		else
		{
			DrawableHelper.withContext(this)
					.withDrawable(R.drawable.ic_laptop_white_24dp)
					.withColor(R.color.white)
					.tint()
					.applyTo(mMenu.findItem(R.id.action_laptop_mode));
			
			DrawableHelper.withContext(this)
					.withDrawable(R.drawable.ic_iphone_white_24dp)
					.withColor(R.color.gray_light2)
					.tint()
					.applyTo(mMenu.findItem(R.id.action_phone_mode));
			
			mode = getString(R.string.desktop_mode);
		}
		
		Toast.makeText(WebPreviewActivity.this, mode, Toast.LENGTH_SHORT).show();
		
		// Hidden containers use INVISIBLE, which keeps both WebViews laid out so each page stays
		// sized for the next switch.
		if(isMobile)
		{
			containerMobile.setVisibility(View.VISIBLE);
			containerDesktop.setVisibility(View.INVISIBLE);
		}
		else
		{
			containerMobile.setVisibility(View.INVISIBLE);
			containerDesktop.setVisibility(View.VISIBLE);
		}
	}
}
