package com.meldanor;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, sets up its toolbar and hands the
 * theme's colors to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private static final long AD_LOAD_DELAY = 1000L;

	private final Handler adHandler = new Handler();
	private boolean upShown;

	private final Runnable adLoadRunnable = new Runnable()
	{
		@Override public final void run()
		{
			onDelayedAdLoad();
		}
	};

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * Receives the theme's colorPrimary and colorAccent, -1 for none, once the screen is set up.
	 */
	protected abstract void onToolbarSwatchReady(int primaryColor, int accentColor);

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				upShown = isParentReachable();
				getSupportActionBar().setDisplayHomeAsUpEnabled(upShown);
			}
		}
	}

	@Override protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), ThemeUtils.resolveColor(this, R.attr.colorAccent));
	}

	@Override protected void onResume()
	{
		super.onResume();
		adHandler.postDelayed(adLoadRunnable, AD_LOAD_DELAY);
	}

	@Override protected void onPause()
	{
		adHandler.removeCallbacks(adLoadRunnable);
		super.onPause();
	}

	protected void setToolbarTitle(int titleId)
	{
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(titleId);
		}
	}

	/**
	 * Ends the subclass's menu creation.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated)
	{
		return true;
	}

	/**
	 * Called a moment after the screen resumes, to load ads.
	 */
	public void onDelayedAdLoad()
	{
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && upShown)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen has a parent to go up to.
	 */
	public static class ParentResolver
	{
		/**
		 * True when the screen's parent class names name another class of the app that exists.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			String[] classNames = activity.getParentClassNamesArray();
			if (classNames != null)
			{
				for (String name : classNames)
				{
					String className = activity.getPackageName() + "." + name;
					if (className.equals(activity.getClass().getName()))
					{
						continue;
					}
					try
					{
						Class.forName(className, false, activity.getClassLoader());
						return true;
					}
					catch (ClassNotFoundException e)
					{
						// Not a class of this app.
					}
				}
			}
			return false;
		}
	}
}
