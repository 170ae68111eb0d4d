/*
 * Shows the app-info preference screen and turns taps into navigation: three keys open in-app
 * screens, one opens the store page through ACTION_VIEW, and one opens a mail composer through
 * ACTION_SENDTO.
 */
package com.norteren.mediapocket.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.utils.DebugLogger;

public class Appinfo extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Setting the theme
		String themeName = DebugLogger.getPreference("Theme", "2131623948", getApplicationContext());
		// parseInt throws on a non-numeric stored Theme value; its result is not used, and the
		// light style is always applied.
		Integer.parseInt(themeName);
		setTheme(R.style.Theme_Sherlock_Light);

		super.onCreate(savedInstanceState);

		// Loading prefs from the xml file
		addPreferencesFromResource(R.xml.settings_appinfo);

		Preference changeLogIntent = findPreference("changelogs_intent");
		Preference updateIntent = findPreference("update_intent");
		Preference feedbackIntent = findPreference("feedback_intent");
		Preference tutorialIntent = findPreference("tutorial_intent");
		Preference noticesIntent = findPreference("thirdparty_intent");

		// Listening for clicks on the prefs
		changeLogIntent.setOnPreferenceClickListener(this);
		updateIntent.setOnPreferenceClickListener(this);
		feedbackIntent.setOnPreferenceClickListener(this);
		tutorialIntent.setOnPreferenceClickListener(this);
		noticesIntent.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if(preference.getKey().equals("changelogs_intent"))
		{
			startActivity(new Intent(Appinfo.this, ChangeLogs.class));
		}

		else if(preference.getKey().equals("update_intent"))
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			// If no installed app handles ACTION_VIEW for this URI, startActivity throws
			// ActivityNotFoundException.
			i.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.norteren.mediapocket.app"));
			startActivity(i);
		}

		else if(preference.getKey().equals("feedback_intent"))
		{
			// ACTION_SENDTO with a mailto URI limits the chooser to mail apps; with none
			// installed, startActivity throws ActivityNotFoundException.
			Intent i = new Intent(Intent.ACTION_SENDTO);
			i.setData(Uri.parse("mailto:feedback@mediaapp.example"));

			startActivity(i);
		}

		else if(preference.getKey().equals("tutorial_intent"))
		{
			startActivity(new Intent(Appinfo.this, Guide.class));
		}

		else if(preference.getKey().equals("blog_intent"))
		{
			startActivity(new Intent(Appinfo.this, AppSettings.class));
		}

		else if(preference.getKey().equals("thirdparty_intent"))
		{
			startActivity(new Intent(Appinfo.this, Notices.class));
		}

		// Returns false for every key, including keys it does not match.
		return false;
	}
}
