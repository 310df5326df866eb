/*
 * Template for the app's screens. onCreate sets the layout, colours the status bar and configures
 * the action bar's Up arrow from the abstract hooks, and onPostCreate reports the theme colours.
 * onStart and onStop schedule and cancel the delayed ad load on a Handler. Up navigation asks
 * ParentHelper for the first parent class name that resolves to a declared activity of this
 * package.
 */
package com.mivorio.dev781143.app1047138;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the action bar from the hooks its
 * subclasses fill in, navigates Up to a parent screen, and asks for the ads some time after start.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	// How long after onStart the screen is asked to load its ads.
	static final long AD_LOAD_DELAY_MILLISECS = 2000;

	/**
	 * Tells whether a screen can go Up to one of its parents: a parent is reachable when its class
	 * is an activity of this app.
	 */
	static class ParentHelper
	{
		// The flavour names the look of the parent screens; this app has only the "material" one.
		boolean isReachable(Activity activity, String flavour)
		{
			// The flavour argument is not consulted; the answer is only whether findParent
			// resolves any entry.
			return findParent(activity) != null;
		}

		ComponentName findParent(Activity activity)
		{
			if (!(activity instanceof MivorioActivity))
				return null;

			String[] parents = ((MivorioActivity)activity).getParentClassNamesArray();
			if (parents == null)
				return null;

			for (String className : parents)
			{
				// A ComponentName built from the activity pairs the activity's own package with
				// the class name, so getActivityInfo succeeds only for activities declared in this
				// package's manifest.
				ComponentName parent = new ComponentName(activity, className);
				try
				{
					// The lookup is only a probe: its result is discarded, and success alone
					// decides.
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not an activity of this app: the next name is tried.
				}
			}
			return null;
		}
	}

	private static final ParentHelper parentHelper = new ParentHelper();

	/**
	 * Created with the instance, so it posts to the looper of the thread that constructs the
	 * activity.
	 */
	private final Handler adHandler = new Handler();

	private final Runnable adLoader = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	// Fully qualified class names of the screens that Up leads to, the first reachable one wins.
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isParentReachable();

	// Sets the screen's layout; called by onCreate.
	protected abstract void setContentView();

	/**
	 * Called once the toolbar's colours are known. -1 means no palette colour, so the screen uses
	 * its theme's colours.
	 */
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
	}

	// Called AD_LOAD_DELAY_MILLISECS after start; the screens load their ads here, the base has none.
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		if (getHandleCustomWindowColor())
			getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			else
				actionBar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// There is no palette here: the toolbar keeps the theme's colours.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Each start posts one delayed load; onStop removes it, so the post never piles up across
		// restarts.
		adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLISECS);
	}

	@Override
	protected void onStop()
	{
		// Removed before super.onStop: a screen stopped within AD_LOAD_DELAY_MILLISECS of starting
		// never loads its ads until it starts again.
		adHandler.removeCallbacks(adLoader);

		super.onStop();
	}

	protected void setToolbarTitle(int resId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	// Finishes a screen's options menu; the base adds no items of its own.
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);

		// A detail screen goes back to the screen that opened it; any other goes to its parent.
		if (isDetailActivity())
		{
			finish();
			return true;
		}

		// The parent search runs only when isParentReachable says so. When it is skipped or finds
		// nothing, false leaves the home press unhandled.
		ComponentName parent = isParentReachable() ? parentHelper.findParent(this) : null;
		if (parent == null)
			return false;

		Intent up = new Intent().setComponent(parent);
		// CLEAR_TOP with SINGLE_TOP reuses a parent already in the task, handing it the intent
		// through onNewIntent and removing the screens above it, instead of stacking a new parent.
		up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(up);
		finish();
		return true;
	}
}
