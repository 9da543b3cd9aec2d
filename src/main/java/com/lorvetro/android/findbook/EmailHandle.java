/*
 * Builds on MailSender.createMessage. The message gets a multipart body with the UTF-8 text first
 * and then one part per file. It is sent with Transport.send, which signs in through the session's
 * authenticator.
 */
package com.lorvetro.android.findbook;

import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail with files attached, through the same authenticated SMTP as MailSender.
 */
public class EmailHandle extends MailSender {

	public EmailHandle(String host, String user, String pass) {
		super(host, user, pass);
	}

	/**
	 * Attaches each file of attFiles (none when null). Returns false when sending failed.
	 */
	public boolean sendEmail(String from, String to, String subject, String content,
			String[] attFiles) {
		try {
			MimeMessage message = createMessage(subject, from, to);
			Multipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(content, "UTF-8");
			multipart.addBodyPart(text);
			// attachFile reads each path. A missing or unreadable file throws, so nothing is sent
			// and false is returned.
			if (attFiles != null) {
				for (String file : attFiles) {
					MimeBodyPart attachment = new MimeBodyPart();
					attachment.attachFile(file);
					multipart.addBodyPart(attachment);
				}
			}
			message.setContent(multipart);
			Transport.send(message);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
