/*
 * Checks the mail path end to end against a local GreenMail SMTP server. Each test starts the
 * server with one user and writes a three-byte temporary book. pressSend stores the address and
 * password, shares the book as a file clip, presses send, and waits for a toast starting with
 * "Send ". The tests then read the received message, or its absence, from GreenMail.
 */
package cn.com.galbero.obookpusher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
    private File book;

    @Before
    public void start() throws Exception {
        // MailSender layers its properties over the system properties, so this port reaches its
        // SMTP session.
        System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        // Creates the mailbox that the tests send to, with the password "secret".
        greenMail.setUser("reader@localhost", "reader", "secret");
        greenMail.start();
        // Its full name, random part included, is what the attachment's file name must equal.
        book = File.createTempFile("my book", ".epub");
        Files.write(book.toPath(), new byte[] {7, 8, 9});
    }

    @After
    public void stop() {
        greenMail.stop();
    }

    private MainActivity pressSend(String address, String password) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("mail_address", address).putString("mail_password", password).commit();
        MainActivity activity = MainActivityTest.share(null, ClipData.newRawUri("file", Uri.fromFile(book)));
        activity.findViewById(R.id.send_to_obookreader).performClick();
        // Both outcome toasts, "Send successed." and "Send failed", start with "Send ". "Begin
        // Send!" does not, so the wait goes on past it.
        Launcher.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Send "));
        return activity;
    }

    @Test
    public void settingsScreenStoresAddressAndPassword() {
        MailSettingActivity settings = Robolectric.buildActivity(MailSettingActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("mail_address")).setText("reader@localhost");
        ((EditTextPreference) settings.findPreference("mail_password")).setText("secret");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("reader@localhost", prefs.getString("mail_address", ""));
        assertEquals("secret", prefs.getString("mail_password", ""));
    }

    @Test
    public void sendsTheBookAsAttachment() throws Exception {
        pressSend("reader@localhost", "secret");
        assertTrue(ShadowToast.showedToast("Begin Send!"));
        assertEquals("Send successed.", ShadowToast.getTextOfLatestToast());
        // Index 0 is the only message, because JUnit makes a new test object, and so a new
        // GreenMail, for each test.
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("reader@localhost", mail.getAllRecipients()[0].toString());
        assertEquals("push you  a book", mail.getSubject());
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        // Part 0 is the body text, which MailSender places ahead of the attachment at part 1.
        assertEquals("hello world", parts.getBodyPart(0).getContent());
        BodyPart attachment = parts.getBodyPart(1);
        assertEquals(book.getName(), attachment.getFileName());
        assertArrayEquals(new byte[] {7, 8, 9}, attachment.getInputStream().readAllBytes());
    }

    @Test
    public void serverDownFailsAndEmptyPasswordOpensSettings() throws Exception {
        // With the server stopped the send fails, and the app shows "Send failed".
        greenMail.stop();
        pressSend("reader@localhost", "secret");
        assertEquals("Send failed", ShadowToast.getTextOfLatestToast());

        greenMail.start();
        // With an empty password the app opens the settings screen instead of sending, so
        // GreenMail receives nothing.
        MainActivity activity = pressSend("reader@localhost", "");
        assertEquals(MailSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
