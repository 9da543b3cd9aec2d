/*
 * Activity screen for editing the outgoing-mail settings: sender address, SMTP host, user name and
 * password, stored in the default SharedPreferences under keys taken from string resources.
 * onCreate fills each field with its saved value when one exists. Typing a sender address fills in
 * the SMTP field when the domain is found in the map from Utils.getSmtpMap. The save button checks
 * that all four fields are non-empty, hides the keyboard and commits them together. The Back key
 * is passed to the hosting BaseGroup.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Map;

/**
 * 设置界面
 */
public class FindBookSettings extends Activity {

	private EditText sendText;
	
	private EditText smtpText;
	
	private EditText userText;
	
	private EditText pwdText;
	
	private Button saveButton;
	
	/**
	 * Keyed by the part of the sender address after '@', and the value is written into the SMTP
	 * field.
	 */
	private final Map<String, String> smtpMap = Utils.getSmtpMap();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailsetting);

		//初始化已有设置信息
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String senderAdd = settings.getString(getResources().getString(R.string.mail_sender_key) , "");
		String post = settings.getString(getResources().getString(R.string.mail_post_key) , "");
		String user = settings.getString(getResources().getString(R.string.mail_user_key) , "");
		String pass = settings.getString(getResources().getString(R.string.mail_pass_key) , "");
		sendText = (EditText) findViewById(R.id.editSend);
		// Empty stored values leave the field as the layout defines it.
		if (senderAdd != null && !"".equals(senderAdd)) {
			sendText.setText(senderAdd);
		}
		//发件邮箱地址变化时，按域名自动填写SMTP地址
		sendText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					String address = s.toString();
					address = address.substring(address.indexOf("@") + 1);
					String map = smtpMap.get(address);
					// Unknown domains leave the SMTP field as it is, so a hand-entered host is
					// kept.
					if (map != null) {
						smtpText.setText(map);
					}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		smtpText = (EditText) findViewById(R.id.editSmtp);
		if (post != null && !"".equals(post)) {
			smtpText.setText(post);
		}
		userText = (EditText) findViewById(R.id.editUser);
		if (user != null && !"".equals(user)) {
			userText.setText(user);
		}
		pwdText = (EditText) findViewById(R.id.editPwd);
		if (pass != null && !"".equals(pass)) {
			pwdText.setText(pass);
		}
		saveButton = (Button) findViewById(R.id.saveSetting);
		saveButton.setOnClickListener(saveSet);
	}
	
	public View.OnClickListener saveSet = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String sender = sendText.getText().toString().trim();
			String smtp = smtpText.getText().toString().trim();
			String userName = userText.getText().toString().trim();
			String password = pwdText.getText().toString().trim();
			// Because of the trim, entries made only of whitespace count as empty.
			if (sender == null || sender.equals("") || smtp == null || smtp.equals("") || userName == null || userName.equals("") 
					|| password == null || password.equals("")) {
				// The toast uses the parent activity as its context because this screen runs
				// inside a group activity.
				Toast.makeText(getParent(), "邮箱地址、SMTP地址、用户名、密码都不能为空", Toast.LENGTH_SHORT).show();
			} else {
				InputMethodManager imm=(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		  		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FindBookSettings.this);
				SharedPreferences.Editor ed = settings.edit();
				ed.putString(getResources().getString(R.string.mail_sender_key), sender);
				ed.putString(getResources().getString(R.string.mail_post_key), smtp);
				ed.putString(getResources().getString(R.string.mail_user_key), userName);
				ed.putString(getResources().getString(R.string.mail_pass_key), password);
				// commit writes all four keys in one synchronous step.
				ed.commit();
				Toast.makeText(getParent(), "设置成功", Toast.LENGTH_SHORT).show();
			}
		}
		
	}; 
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back goes to the hosting group so it can handle navigation between its child screens,
	    // and other keys keep the default behavior.
	    return keyCode == KeyEvent.KEYCODE_BACK ? getCurrentParent().onKeyDown(keyCode, event) :
	        super.onKeyDown(keyCode, event);
	  }
	  /**
	   * Requires this activity to be hosted by a BaseGroup, otherwise the cast throws.
	   */
	  public BaseGroup getCurrentParent() {
		    return (BaseGroup) getParent();
		  }
	  
}
