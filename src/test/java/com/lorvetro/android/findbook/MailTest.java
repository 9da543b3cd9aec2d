/*
 * Exercises the mail settings screen and the three ways the app sends mail: feedback, an uploaded
 * price comparison and the rack mail with an attachment. Each test saves settings through the UI
 * with saveSettings and opens the sending screen through the tabs. It then triggers the send,
 * waits for the result dialog and reads the delivered message from the GreenMail server held in
 * mail. received() takes the first message, so each test expects exactly one delivery, or none.
 */
package com.lorvetro.android.findbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The mail settings, and the three ways the app sends mail, against GreenMail. */
public class MailTest extends AppTest {
	private GreenMail mail;

	@Before
	public void startMail() throws Exception {
		// Reassigned before every test, so no test reads a server left over from another test.
		mail = StandIns.mail();
	}

	/**
	 * Opens the third tab and taps row 0 of its list. idle() lets the click start the settings
	 * screen before screen() is read, and the cast fails if another screen came up.
	 */
	private FindBookSettings settingsScreen() {
		tab(2);
		((ListView) screen().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		idle();
		return (FindBookSettings) screen();
	}

	private static void type(FindBookSettings settings, int field, String text) {
		((TextView) settings.findViewById(field)).setText(text);
	}

	/** Saves the mail settings through the settings screen. */
	private void saveSettings(String sender, String user, String password) {
		// Fills in the sender, user and password but not the SMTP host, which the screen fills in
		// from the sender's domain.
		FindBookSettings settings = settingsScreen();
		type(settings, R.id.editSend, sender);
		type(settings, R.id.editUser, user);
		type(settings, R.id.editPwd, password);
		settings.findViewById(R.id.saveSetting).performClick();
		back();
	}

	/**
	 * Mail bodies arrive with CRLF line ends and trailing whitespace; converting to \n and
	 * trimming lets tests compare against plain literals.
	 */
	private static String text(Object content) {
		return ((String) content).replace("\r\n", "\n").trim();
	}

	private MimeMessage received() {
		// Waits up to 10000 ms for at least one message, so a timeout fails here rather than as an
		// index error below.
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		return mail.getReceivedMessages()[0];
	}

	@Test
	public void settingsFillTheHostAndSaveOnlyWhenComplete() {
		start();
		FindBookSettings settings = settingsScreen();
		type(settings, R.id.editSend, "reader@163.com");
		// The SMTP host is derived from the address: smtp. followed by the domain after the @.
		assertEquals("smtp.163.com", ((TextView) settings.findViewById(R.id.editSmtp)).getText().toString());
		type(settings, R.id.editUser, "reader");
		settings.findViewById(R.id.saveSetting).performClick();
		// With the password still empty, saving only shows a toast, and mail_sender stays
		// unwritten.
		assertEquals("邮箱地址、SMTP地址、用户名、密码都不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("mail_sender", ""));
		type(settings, R.id.editPwd, "secret");
		settings.findViewById(R.id.saveSetting).performClick();
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		back();
		// Reopening the screen shows that all four values were saved, the derived host included.
		settings = settingsScreen();
		String[] shown = { "reader@163.com", "smtp.163.com", "reader", "secret" };
		int[] fields = { R.id.editSend, R.id.editSmtp, R.id.editUser, R.id.editPwd };
		for (int i = 0; i < fields.length; i++) {
			assertEquals(shown[i], ((TextView) settings.findViewById(fields[i])).getText().toString());
		}
	}

	private CommentEmailActivity feedbackScreen() {
		// Feedback is row 1 of the fourth tab's list.
		tab(3);
		((ListView) screen().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		idle();
		return (CommentEmailActivity) screen();
	}

	@Test
	public void feedbackGoesToTheDeveloper() throws Exception {
		start();
		saveSettings(StandIns.MAIL_ADDRESS, StandIns.MAIL_USER, StandIns.MAIL_PASSWORD);
		CommentEmailActivity feedback = feedbackScreen();
		feedback.findViewById(R.id.btn_emailmessage).performClick();
		// An empty message is refused with a toast.
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		((TextView) feedback.findViewById(R.id.shareemail_content)).setText("扫描很好用");
		feedback.findViewById(R.id.btn_emailmessage).performClick();
		// Sending runs in the background, and the dialog naming the recipient appears once it is
		// done.
		waitForDialog("已发送到 :feedback@mail.example");
		MimeMessage message = received();
		assertEquals("用户反馈信息", message.getSubject());
		// The From address is the saved sender, while the recipient is the fixed feedback address
		// whatever the settings hold.
		assertEquals("reader@163.com", message.getFrom()[0].toString());
		assertEquals("feedback@mail.example", message.getAllRecipients()[0].toString());
		assertEquals("扫描很好用", text(message.getContent()));
	}

	@Test
	public void wrongSettingsFailToSend() {
		start();
		// Only the password differs from the other tests, so the failure dialog and the empty
		// inbox come from the refused login.
		saveSettings(StandIns.MAIL_ADDRESS, StandIns.MAIL_USER, "wrong");
		CommentEmailActivity feedback = feedbackScreen();
		((TextView) feedback.findViewById(R.id.shareemail_content)).setText("扫描很好用");
		feedback.findViewById(R.id.btn_emailmessage).performClick();
		waitForDialog("发送失败，请检查发件邮件设置.");
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	public void comparisonIsUploaded() throws Exception {
		start();
		saveSettings(StandIns.MAIL_ADDRESS, StandIns.MAIL_USER, StandIns.MAIL_PASSWORD);
		tab(0);
		find("9787111200000");
		ListView rows = waitForScreen(BookInfoActivity.class).getListView();
		// With three shop prices, row 3 is the first action row after them, the upload.
		rows.performItemClick(null, 3, 3);
		idle();
		// The upload asks first with a warning about data use, and only the positive button sends.
		dialog("上传比价结果将消耗一定的流量").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog("已发送到 :feedback@mail.example");
		MimeMessage message = received();
		assertEquals("《Java编程入门》", message.getSubject());
		// The body holds the title and the ISBN, then one line per shop as name, price and link,
		// cheapest first: 30.00, 32.50, 33.10.
		assertEquals("书名：Java编程入门\nISBN:9787111200000\n\n查询网站信息：\n"
				+ "京东,￥30.00,http://book.360buy.com/1001.html\n"
				+ "当当,￥32.50,http://product.dangdang.com/product.aspx?product_id=1001\n"
				+ "卓越,￥33.10,http://www.amazon.cn/dp/1001", text(message.getContent()));
	}

	@Test
	public void rackMailCarriesTheExportedFiles() throws Exception {
		// The attachment picker below takes item 0, so the export folder is emptied first to make
		// the new export its only file.
		RackTest.mountStorage();
		// listFiles() returns null while the folder does not yet exist.
		for (File old : RackTest.EXPORTS.listFiles() == null ? new File[0] : RackTest.EXPORTS.listFiles()) {
			old.delete();
		}
		start();
		saveSettings(StandIns.MAIL_ADDRESS, StandIns.MAIL_USER, StandIns.MAIL_PASSWORD);
		tab(0);
		putOnRack("9787302012344");
		tab(1);
		BookListActivity rack = (BookListActivity) screen();
		File xls = RackTest.export(rack, 0);
		// Menu item 2 opens the send-mail screen.
		RackTest.menu(rack, 2);
		SendEmailActivity send = (SendEmailActivity) screen();
		send.findViewById(R.id.toSendEmail).performClick();
		// Without a recipient, the send is refused with a toast.
		assertEquals("发件人、收件人必须填写喔！", ShadowToast.getTextOfLatestToast());
		((TextView) send.findViewById(R.id.receive_person)).setText("friend@163.com");
		((TextView) send.findViewById(R.id.subject)).setText("我的书架");
		((TextView) send.findViewById(R.id.emailContent)).setText("书架见附件");
		send.findViewById(R.id.attchment).performClick();
		idle();
		// The picker dialog lists the export folder, so item 0 is the file just written; the
		// positive button then attaches it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		send.findViewById(R.id.toSendEmail).performClick();
		waitForDialog("已发送到 :friend@163.com");
		MimeMessage message = received();
		assertEquals("我的书架", message.getSubject());
		Multipart parts = (Multipart) message.getContent();
		// Two parts: the typed text, then the attachment, whose name and bytes must match the
		// exported file.
		assertEquals(2, parts.getCount());
		assertEquals("书架见附件", text(parts.getBodyPart(0).getContent()));
		assertEquals(xls.getName(), parts.getBodyPart(1).getFileName());
		ByteArrayOutputStream attached = new ByteArrayOutputStream();
		parts.getBodyPart(1).getDataHandler().writeTo(attached);
		assertArrayEquals(Files.readAllBytes(xls.toPath()), attached.toByteArray());
	}
}
