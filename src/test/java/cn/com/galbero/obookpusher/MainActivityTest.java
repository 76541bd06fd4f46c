/*
 * Tests MainActivity's share handling against a local HTTP server started before each test on a
 * free port. The server serves one page with a relative picture and a root-relative picture, plus
 * the two picture bodies. Any other path gets a 404, and every requested path is recorded. share,
 * info and sendEnabled are helpers, also used by MailTest, that start the activity with a send
 * intent, read the info text, and read the state of the two buttons, which must agree.
 */
package cn.com.galbero.obookpusher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Picture bodies that the epub entries must match byte for byte.
     */
    static final byte[] PIC_A = {1, 2, 3};
    static final byte[] PIC_B = {4, 5, 6};
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private String site;

    @Before
    public void servePage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for site.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        String page = "<html><head><title>My Page</title></head><body>"
                + "<img src=\"img/a.png\"><img src=\"/b.png?v=$1\"></body></html>";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // img/a.png resolves against /site/page.html to /site/img/a.png. /b.png keeps its
            // path, because getPath leaves out the query.
            byte[] body = path.equals("/site/page.html") ? page.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/site/img/a.png") ? PIC_A : path.equals("/b.png") ? PIC_B : null;
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static MainActivity share(String text, ClipData clip) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        intent.setClipData(clip);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String info(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.infoshow)).getText().toString();
    }

    static boolean sendEnabled(MainActivity activity) {
        boolean send = activity.findViewById(R.id.send_to_obookreader).isEnabled();
        // Both buttons must be enabled or disabled together.
        assertEquals(send, activity.findViewById(R.id.share_to_wechat).isEnabled());
        return send;
    }

    @Test
    public void startShowsMainScreenAndMenuOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("", info(activity));
        assertFalse(sendEnabled(activity));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(MailSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedPageBecomesEpubWithItsPictures() throws Exception {
        String url = site + "/site/page.html";
        MainActivity activity = share(url + " shared from my browser", null);
        assertEquals(activity.getString(R.string.willprocess) + " [" + url + "]", info(activity));
        // The download runs in the background, and the buttons turn on once the epub is written.
        Launcher.idleUntil(() -> sendEnabled(activity));
        assertTrue(sendEnabled(activity));

        // The book is named after the page title and saved under obookpusher in external storage.
        try (ZipFile epub = new ZipFile(new File(Environment.getExternalStorageDirectory(), "obookpusher/My Page.epub"))) {
            assertEquals("application/epub+zip", read(epub, "mimetype"));
            assertTrue(read(epub, "META-INF/container.xml").contains("full-path=\"content.opf\""));
            assertTrue(read(epub, "content.opf").contains("<dc:title>My Page</dc:title>"));
            String a = "http___127.0.0.1_" + server.getAddress().getPort() + "_site_img_a.png";
            String b = "http___127.0.0.1_" + server.getAddress().getPort() + "_b.png_v=$1";
            String html = read(epub, "content.html");
            assertTrue(html, html.contains("<img src=\"" + a + "\"><img src=\"" + b + "\">"));
            assertArrayEquals(PIC_A, epub.getInputStream(epub.getEntry(a)).readAllBytes());
            assertArrayEquals(PIC_B, epub.getInputStream(epub.getEntry(b)).readAllBytes());
        }
    }

    private static String read(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void textWithoutUrlOrMissingPageSavesNoBook() throws Exception {
        MainActivity activity = share("no address here", null);
        // Text with no URL is echoed after "send url==", and the server gets no request.
        assertEquals("send url==no address here", info(activity));
        assertTrue(requests.isEmpty());

        // The 404 must make the app toast the download failure and keep both buttons disabled.
        activity = share(site + "/missing.html", null);
        String failed = activity.getString(R.string.download_faile);
        Launcher.idleUntil(() -> ShadowToast.showedToast(failed));
        assertTrue(ShadowToast.showedToast(failed));
        assertFalse(sendEnabled(activity));
    }

    @Test
    public void sharedFileBecomesTheBookAndPlainClipIsShown() {
        // A file URI clip counts as a ready book: its path is shown and sending is enabled without
        // any download.
        MainActivity activity = share(null, ClipData.newRawUri("file", Uri.fromFile(new File("/sdcard/book.epub"))));
        assertEquals("/sdcard/book.epub", info(activity));
        assertTrue(sendEnabled(activity));

        ClipData clip = ClipData.newPlainText("clip", "some words");
        activity = share(null, clip);
        // A clip that is not a file URI is shown through ClipData.toString and gives no book.
        assertEquals(clip.toString(), info(activity));
        assertFalse(sendEnabled(activity));
    }

    @Test
    public void shareToWeChatHandsTheBookToWeChat() {
        MainActivity activity = share(null, ClipData.newRawUri("file", Uri.fromFile(new File("/sdcard/book.epub"))));
        activity.findViewById(R.id.share_to_wechat).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The request reaches the WeChat package as an intent, with the book path as filePath and
        // description and the file name as title.
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("/sdcard/book.epub", sent.getStringExtra("filePath"));
        assertEquals("book.epub", sent.getStringExtra("title"));
        assertEquals("/sdcard/book.epub", sent.getStringExtra("description"));
    }
}
