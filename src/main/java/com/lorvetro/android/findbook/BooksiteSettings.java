/*
 * Settings screen whose entries come wholly from the chosebookite_settings preference XML, saved
 * by PreferenceActivity to default shared preferences.
 */
package com.lorvetro.android.findbook;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BooksiteSettings extends PreferenceActivity {
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.chosebookite_settings);
	 }
	 
}
