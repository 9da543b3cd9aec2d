/*
 * Keeps SMTP settings and an authenticator that answers with the user and password given to the
 * constructor. createMessage builds a message with a UTF-8 subject, the sender, one or more TO
 * addresses and the current date. sendMail adds a UTF-8 text body and sends it. EmailHandle reuses
 * createMessage to build multipart mail.
 */
package com.lorvetro.android.findbook;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mail through an SMTP host that asks for the user's name and password.
 */
public class MailSender {
	/**
	 * Only the host and auth flag are set, so the session uses JavaMail's defaults for port and
	 * transport security.
	 */
	private Properties props = new Properties();
	private Authenticator authenticator;

	public MailSender(String host, final String user, final String pass) {
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.auth", "true");
		authenticator = new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, pass);
			}
		};
	}

	/**
	 * recipients holds one address, or several separated by commas. Throws when the mail is not
	 * accepted.
	 */
	public void sendMail(String subject, String body, String sender, String recipients)
			throws Exception {
		MimeMessage message = createMessage(subject, sender, recipients);
		message.setText(body, "UTF-8");
		Transport.send(message);
	}

	/**
	 * Package-private so subclasses can add their own body. Session.getInstance builds a new
	 * session from props and the authenticator for every message.
	 */
	MimeMessage createMessage(String subject, String sender, String recipients)
			throws MessagingException {
		MimeMessage message = new MimeMessage(Session.getInstance(props, authenticator));
		message.setFrom(new InternetAddress(sender));
		// InternetAddress.parse splits on commas, so two comma-separated addresses become two TO
		// recipients. A malformed list throws AddressException before anything is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date());
		return message;
	}
}
