/*
 * Collects a first and last name and then hands them to RegisterActivity. A text watcher on each
 * field copies its text into a cached string and calls manageFab. manageFab enables the button and
 * tints it in the primary colour when at least one name is non-empty, and greys it out otherwise.
 * Pressing the button closes this screen and starts registration with both names as extras.
 */
package com.selvefen.glo3d.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.view.IconEditText;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class UserInfoActivity extends ScreenOnActivity
{
	private FloatingActionButton fab;
	/**
	 * Both names start empty, so the first manageFab call disables the button before anything is
	 * typed.
	 */
	private String _strFirstName = "";
	private String _strLastName = "";
	
	private IconEditText etFirstname;
	private IconEditText etLastname;
	private int cEnable;
	private int cDisable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		setupToolbar();
		bindView();
		
		// The colours must be loaded before manageFab runs, because it uses them for the button
		// tint.
		cEnable = ContextCompat.getColor(this, R.color.primary);
		cDisable = ContextCompat.getColor(this, R.color.gray_light);
		
		manageFab();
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
		fab = (FloatingActionButton) findViewById(R.id.fab);
		
		//	Firstname EditText
		//---------------------------------------------------------------------------
		{
			etFirstname = (IconEditText)findViewById(R.id.et_first_name);
			
			etFirstname.enableClearTextIcon();
			
			etFirstname.addTextChangedListener(mTextWatcherFirstname);
		}
		
		//	LastName EditText
		//---------------------------------------------------------------------------
		{
			etLastname = (IconEditText)findViewById(R.id.et_last_name);
			
			etLastname.enableClearTextIcon();
			
			etLastname.addTextChangedListener(mTextWatcherLastname);
		}
		
		fab.setOnClickListener(mFabClick);
	}
	
	private void manageFab()
	{
		// The button is disabled only when both names are empty. For example, first "Ann" and last
		// "" gives !(false && true), which is true, so it is enabled.
		boolean isEnable = !(TextUtils.isEmpty(_strFirstName) && TextUtils.isEmpty(_strLastName));
		fab.setEnabled(isEnable);
		fab.setBackgroundTintList(ColorStateList.valueOf(isEnable ? cEnable : cDisable));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			finish();
		}
		
		return true;
	}
	
	/**
	 * Field initializers run during construction, before onCreate, so the watcher already exists
	 * when bindView attaches it.
	 */
	private final TextWatcher mTextWatcherFirstname = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		
		}
		
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		
		}
		
		
		@Override
		public void afterTextChanged(Editable s)
		{
			// Caches the whole field text on every edit, so the cached string always matches what
			// the field shows.
			_strFirstName = s.toString();
			
			manageFab();
		}
	};
	
	private final TextWatcher mTextWatcherLastname = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		
		}
		
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		
		}
		
		
		@Override
		public void afterTextChanged(Editable s)
		{
			_strLastName = s.toString();
			
			manageFab();
		}
	};
	
	
	private final View.OnClickListener mFabClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Finishing first keeps this screen off the back stack; the intent is still started
			// from this activity's context.
			finish();
			
			Intent intent = new Intent(UserInfoActivity.this, RegisterActivity.class);
			// RegisterActivity reads the names under these two keys.
			intent.putExtra("first_name", _strFirstName);
			intent.putExtra("last_name", _strLastName);
			startActivity(intent);
		}
	};
}
