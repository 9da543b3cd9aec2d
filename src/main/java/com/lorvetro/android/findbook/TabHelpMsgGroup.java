/*
 * Loads the shared tab layout, assigns the flipper BaseGroup draws into, and opens the help screen
 * as this tab's first screen, under the id helpMsg.
 */
package com.lorvetro.android.findbook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ViewFlipper;

/**
 * Hosts the screens of one tab; the first is HelpsActivity.
 */
public class TabHelpMsgGroup extends BaseGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content);
		containerFlipper = (ViewFlipper) findViewById(R.tab.content);
		switchActivity("helpMsg", new Intent(this, HelpsActivity.class), -1, -1);
	}
}
