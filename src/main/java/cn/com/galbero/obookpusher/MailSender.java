/*
 * Builds and sends one authenticated SMTP mail. The constructor fixes the server, login and
 * sender, the setters fill in recipients, subject and body, and addAttachment appends files to a
 * multipart held by the object. send then builds the message with the body text as its first part
 * and reports success as true. Any MessagingException is printed and reported as false.
 */
package cn.com.galbero.obookpusher;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender {
    private String host;
    private String user;
    private String password;
    private String from;
    private String[] to = {};
    private String subject = "";
    private String body = "";
    /**
     * Holds the attachments from every addAttachment call. send inserts its text part at index 0
     * of this same object, ahead of the attachments.
     */
    private Multipart multipart = new MimeMultipart();

    public MailSender(String host, String user, String password, String from) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.from = from;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void addAttachment(String path) throws IOException, MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        // attachFile takes the attachment's file name from path, and the receiver sees that name.
        part.attachFile(path);
        multipart.addBodyPart(part);
    }

    public boolean send() {
        // JavaMail's own system properties (mail.smtp.port, ...) stay in force
        Properties props = new Properties(System.getProperties());
        props.put("mail.smtp.host", host);
        // With auth set to true, Transport.send(msg, user, password) logs in with these
        // credentials.
        props.put("mail.smtp.auth", "true");
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(from));
            // The recipients are joined with commas and parsed as one address list, so {"a@x",
            // "b@y"} becomes "a@x,b@y" and gives two addresses. A malformed address throws
            // AddressException, which is a MessagingException, so send returns false.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(TextUtils.join(",", to)));
            msg.setSubject(subject);
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body);
            // Index 0 puts the body text before any attachments that were added earlier.
            multipart.addBodyPart(text, 0);
            msg.setContent(multipart);
            Transport.send(msg, user, password);
            return true;
        } catch (MessagingException e) {
            e.printStackTrace();
            return false;
        }
    }
}
