/*
 * Loads the shared tab layout, assigns the flipper before anything is shown, and starts
 * ReturnMessageActivity under the id returnMsg with no animation.
 */
package com.lorvetro.android.findbook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ViewFlipper;

/**
 * Hosts the screens of one tab; the first is ReturnMessageActivity.
 */
public class TabReturnMsgGroup extends BaseGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content);
		containerFlipper = (ViewFlipper) findViewById(R.tab.content);
		switchActivity("returnMsg", new Intent(this, ReturnMessageActivity.class), -1, -1);
	}
}
