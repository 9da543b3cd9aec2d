/*
 * Runs an email compose form with optional file attachments inside a parent group activity.
 * Tapping the attachment area lists .csv and .xls files from a download folder on external storage
 * in a multi-choice dialog; confirming stores their absolute paths in attFiles and shows their
 * names in listView. The send button checks connectivity and required fields, hides the keyboard
 * and starts SendingTask. That task reads mail settings from default shared preferences and the
 * form fields, sends through EmailHandle off the UI thread, then shows the result. attFiles is
 * shared between the picker and the task and stays null until a selection is confirmed.
 */
package com.lorvetro.android.findbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.liucd.share.common.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 发件活动。
 */
public class SendEmailActivity extends Activity {
	
	/** 发件人 */
	private EditText senderEditText;

	/** 收件人 */
	private EditText receivePersonEditText;

	/** 邮件主题 */
	private EditText subjectEditText;

	/** 邮件内容 */
	private EditText emailContentEditText;

	/** ListView */
	private ListView listView;

	/** 附件 */
	private LinearLayout attLayout;

	/** 发送按钮 */
	private Button toSendEmailButton;

	/** 进度对话框标识号 */
	private static final int DIALOG_SENDING = 1;

	/** 附件列表适配器 */
	private SimpleAdapter attachmentAdapter;

	/** 附件文件列表 */
	private String[] attFiles;

	/**
	 * 发送事件监听器实现。
	 */
	private View.OnClickListener sendOnClickListener = new View.OnClickListener() {

		// Checks run in order, network first and then required fields; either failure returns
		// before the keyboard is hidden or a send starts.
		public void onClick(View v) {
			
			// 是否联网
			if (!Utils.haveInternet(getParent())) {
				new AlertDialog.Builder(getParent()).setTitle(
						getString(R.string.title_about)).setIcon(
						R.drawable.launcher_icon).setMessage("网络连接失败，请检查网络设置！")
						.setPositiveButton("确定", null).create().show();
				return;

			} else if (StringUtils.isBlank(senderEditText.getText().toString()) || 
					StringUtils.isBlank(receivePersonEditText.getText().toString())) {
				// Only sender and recipient are required; subject, body and attachments may stay
				// empty.
				Toast.makeText(getParent(), "发件人、收件人必须填写喔！", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			
			// 收键盘
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the clicked view's window token to close the soft keyboard before the progress
			// dialog appears.
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			
			// 启动任务发送邮件
			SendingTask task = new SendingTask(getParent());
			// No parameters are passed, because doInBackground reads the form fields directly; the
			// constructor has already shown the progress dialog.
			task.execute();
		}
	};

	/**
	 * 添加附件事件处理实现。
	 */
	private View.OnClickListener attOnclickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// A null SD path is treated as no card being present.
			if(Utils.getSDPath() == null){
				Toast.makeText(getParent(), "未安装SD卡！", Toast.LENGTH_LONG).show();
			} else {
				// 取附件文件列表
				File fileDir = new File("/mnt/sdcard/bookradar_download");
				// The isDirectory check runs first, so listFiles is not called on a missing
				// folder, where it would return null.
				if (!fileDir.isDirectory() || fileDir.listFiles().length <= 0) {
					Toast.makeText(getParent(), "没有附件！", Toast.LENGTH_SHORT).show();
				} else {
					FilenameFilter filterExcel = new FilenameFilter() {

						public boolean accept(File dir, String filename) {
							// The extension is the text after the last dot, lowercased: "List.XLS"
							// gives "xls" and is accepted, while "a.txt" gives "txt" and is
							// rejected. A name without a dot is compared whole, since lastIndexOf
							// returns -1 and the substring starts at 0.
							String endName = filename.substring(filename
									.lastIndexOf(".") + 1);
							endName = endName.toLowerCase();
							
							if (endName.equals("csv") || endName.equals("xls")) {
								return true;
							}
							return false;
						}
					};
					final File[] files = fileDir.listFiles(filterExcel);

					// A folder that has files but none that match produces no dialog and no
					// message.
					if (files == null || files.length <= 0) {
						return;
					}

					// items and checkedItems run parallel to files, so the which index reported by
					// the dialog is also an index into files.
					final String[] items = new String[files.length];
					final boolean[] checkedItems = new boolean[files.length];
					for(int i = 0; i < files.length; i ++){
						items[i] = files[i].getName();
						checkedItems[i] = false;
					}
					// Holds the indexes that are currently ticked; as a set, it attaches each file
					// at most once. Each opening starts with nothing ticked, since this set and
					// checkedItems are created fresh.
					final Set<Integer> checkItems = new HashSet<Integer>();
					AlertDialog.Builder attachmentDialog = new AlertDialog.Builder(getParent());
					attachmentDialog.setTitle("选择附件：").setIcon(R.drawable.launcher_icon)
							.setMultiChoiceItems(items, checkedItems,
									new DialogInterface.OnMultiChoiceClickListener() {

										public void onClick(DialogInterface dialog, int which,
												boolean isChecked) {
											if(isChecked) {
												checkItems.add(which);
											} else {
												checkItems.remove(which);
											}
										}
									});

					attachmentDialog.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									List<Map<String, String>> attachmentData = new ArrayList<Map<String, String>>();
									// Each confirm rebuilds attFiles and the list from scratch and
									// replaces any earlier selection. The order follows the set's
									// iteration, not the dialog order. Confirming with nothing
									// ticked leaves an empty array and an empty list.
									attFiles = new String[checkItems.size()];
									int i = 0;
									for (int id : checkItems) {
										Map<String, String> map = new HashMap<String, String>();
										map.put("fileName", items[id]);
										attachmentData.add(map);
										
										attFiles[i] = files[id].getAbsolutePath();
										i++;
									}
									attachmentAdapter = new SimpleAdapter(SendEmailActivity.this, attachmentData,
											R.layout.isbnlistitem, new String[] { "fileName" },
											new int[] { R.id.list_title });
									listView.setAdapter(attachmentAdapter);
									attachmentAdapter.notifyDataSetChanged();
								}
							});

					// Cancel leaves attFiles and the shown list as they were.
					attachmentDialog.setNegativeButton(R.string.button_cancel, null);
					attachmentDialog.show();

				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendemail);

		// 获取布局实例
		senderEditText = (EditText) findViewById(R.id.send_person);
		// Prefills the sender field from the launching intent's "sender" extra when one is given.
		String sender = getIntent().getStringExtra("sender");
		if (sender != null && "" != sender) {
			senderEditText.setText(sender);
		}

		receivePersonEditText = (EditText) findViewById(R.id.receive_person);
		subjectEditText = (EditText) findViewById(R.id.subject);
		emailContentEditText = (EditText) findViewById(R.id.emailContent);

		attLayout = (LinearLayout) findViewById(R.id.attchment);
		// The whole attachment layout acts as the button that opens the file picker.
		attLayout.setOnClickListener(attOnclickListener);
		listView = (ListView) findViewById(R.id.emailAttentList);
		toSendEmailButton = (Button) findViewById(R.id.toSendEmail);

		toSendEmailButton.setOnClickListener(sendOnClickListener);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dia = null;
		ProgressDialog prgsDia = null;
		// Only DIALOG_SENDING builds a dialog, a progress dialog on the parent's context; any
		// other id gets null.
		switch (id) {
		case DIALOG_SENDING:
			prgsDia = new ProgressDialog(getParent());
			prgsDia.setTitle(getString(R.string.title_about));
			prgsDia.setIcon(R.drawable.launcher_icon);
			prgsDia.setMessage("正在发送，请稍等...");
			prgsDia.show();
			return prgsDia;
		default:
			break;
		}
		return dia;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is passed to the parent group.
			return ((BaseGroup) getParent()).onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 获取当前的视图。
	 * @return BaseGroup
	 */
	public BaseGroup getCurrentParent() {
		return (BaseGroup) getParent();
	}

	/**
	 * 发送邮件任务。
	 */
	class SendingTask extends AsyncTask<String, Integer, String> {

		/**
		 * The progress dialog is shown here, on the UI thread, so it is up before the background
		 * work starts.
		 */
		public SendingTask(Context context) {
			
			// 显示发送中
			showDialog(DIALOG_SENDING);
		}

		@Override
		protected String doInBackground(String... params) {
			
			// 获取配置信息
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SendEmailActivity.this);
			// Mail server, user, password and from address come from preferences keyed by string
			// resources, and a missing entry reads as an empty string. The on-screen sender field
			// is checked for blankness but is not what is passed as the from address.
			String senderAdd = settings.getString(SendEmailActivity.this
					.getResources().getString(
							R.string.mail_sender_key), "");
			String post = settings.getString(SendEmailActivity.this
					.getResources().getString(
							R.string.mail_post_key), "");
			String user = settings.getString(SendEmailActivity.this
					.getResources().getString(
							R.string.mail_user_key), "");
			String pass = settings.getString(SendEmailActivity.this
					.getResources().getString(
							R.string.mail_pass_key), "");
			
			// 邮件发送人、发送目标、主题等
			String target = receivePersonEditText.getText().toString().trim();
			String subject = subjectEditText.getText().toString().trim();

			// 获取邮件
			String content = emailContentEditText.getText().toString();
			// attFiles is passed as it stands and is null when no attachment was ever confirmed.
			EmailHandle sender = new EmailHandle(
					post, user, pass);

			boolean status = sender.sendEmail(senderAdd, target,
					subject, content, attFiles);

			// The boolean from sendEmail picks the message: false gives a settings hint, and true
			// names the trimmed recipient.
			if (!status) {
				return "发送失败，请检查发件邮件设置.";
			}
			return "已发送到 :" + target;
		}

		@Override
		protected void onCancelled() {
			// A cancelled send closes this screen.
			finish();
		}

		@Override
		protected void onPostExecute(String result) {
			
			// The progress dialog is dismissed before the result alert is shown on the parent's
			// context.
			dismissDialog(DIALOG_SENDING);
			new AlertDialog.Builder(getParent()).setTitle(getString(R.string.title_about)).setIcon(R.drawable.launcher_icon)
				.setMessage(result).setNegativeButton("确定", null).show();
		}
	}
}
