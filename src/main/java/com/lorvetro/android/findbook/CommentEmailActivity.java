/*
 * Feedback screen that mails the text typed in one field to the develop_email address from
 * resources. The send button checks the network and that the text is not blank, then hides the
 * keyboard and starts a SendingTask, whose constructor shows the progress dialog. Its background
 * step reads sender, post, user and pass from default shared preferences and sends with
 * MailSender, and the result text is shown in an alert. Dialogs and toasts are built on the parent
 * activity, and the back key goes to the parent BaseGroup.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.liucd.share.common.StringUtils;

@SuppressWarnings("deprecation")
public class CommentEmailActivity extends Activity {

	private EditText messages;
	private Button btn_sendMessage;
	/**
	 * Id passed to showDialog and dismissDialog for the sending progress dialog.
	 */
	private static final int DIALOG_SENDING = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.messagetoemail);
		
		messages = (EditText) findViewById(R.id.shareemail_content);
		btn_sendMessage=(Button) findViewById(R.id.btn_emailmessage);
		btn_sendMessage.setOnClickListener(sendMessage);
	}
	
	 @Override
	  protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	      case DIALOG_SENDING:
	        dialog = new ProgressDialog(this.getParent());  
	        ((ProgressDialog) dialog).setTitle(getString(R.string.title_about));
	        ((ProgressDialog) dialog).setIcon(R.drawable.launcher_icon);
	        ((ProgressDialog) dialog).setMessage("正在发送，请稍等...");
	        dialog.show();
	        break;
	    }

	    return dialog;
	  }
	
	public View.OnClickListener sendMessage = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		// Checks run in order: no network shows an alert, blank text shows a toast, and only
		// otherwise is mail sent.
		if (! Utils.haveInternet(getParent())) { // 判断网络连接是否正常
			new AlertDialog.Builder(getParent())
						.setTitle(getString(R.string.title_about))
						.setIcon(R.drawable.launcher_icon).setMessage("网络连接失败，请检查网络设置！")
						.setPositiveButton("确定", null).create().show();
		} else if (StringUtils.isBlank(messages.getText().toString())){
			Toast.makeText(getParent(), "说点什么吧", Toast.LENGTH_SHORT).show();
		} else {
			InputMethodManager imm = (InputMethodManager) v.getContext()
			  	.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			SendingTask task = new SendingTask(CommentEmailActivity.this.getParent());
			task.execute();
		 }
	  }
	};
	
	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back goes to the parent BaseGroup's onKeyDown and its result is returned; other keys use
        // default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return ((BaseGroup)getParent()).onKeyDown(keyCode,event);
        }else{
        	return super.onKeyDown(keyCode, event);
        }
    }

    public BaseGroup getCurrentParent(){
        return (BaseGroup)getParent();
    }
    
    class SendingTask extends AsyncTask<String, Integer, String> {
        /**
         * Building the task shows the progress dialog at once on the calling thread, before
         * execute starts the background work.
         */
        public SendingTask(Context context) {
        	CommentEmailActivity.this.showDialog(DIALOG_SENDING);
        }

        protected String doInBackground(String... contents) {
        	// Settings that are absent read as empty strings.
        	SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(CommentEmailActivity.this);
			String senderAdd = settings.getString(getResources().getString(
					R.string.mail_sender_key), "");
			String post = settings.getString(getResources().getString(
					R.string.mail_post_key), "");
			String user = settings.getString(getResources().getString(
					R.string.mail_user_key), "");
			String pass = settings.getString(getResources().getString(
					R.string.mail_pass_key), "");
			String target = getString(R.string.develop_email);
			String subject = "用户反馈信息";
			String content = messages.getText().toString();
			String s = "发送失败，请检查发件邮件设置.";
			
	        // Any exception while building or sending the mail returns the failure text; only a
	        // send that returns normally yields the text naming the target.
	        try {
	            MailSender sender = new MailSender(post, user, pass);
	            sender.sendMail(subject, content, senderAdd, target);
	        } catch (Exception e) {
	        	return s;
	        }
	        
	        s = "已发送到 :" + target ;
	        return s;
	    }

        /**
         * A cancelled send finishes the activity instead of showing a result.
         */
        protected void onCancelled() {
	    	CommentEmailActivity.this.finish();
        }

        protected void onPostExecute(String result) {
        	CommentEmailActivity.this.dismissDialog(DIALOG_SENDING);
			new AlertDialog.Builder(CommentEmailActivity.this.getParent())
					.setTitle(getString(R.string.title_about))
					.setIcon(R.drawable.launcher_icon).setMessage(result)
					.setNegativeButton("确定", null).show();
        }
    }
}
