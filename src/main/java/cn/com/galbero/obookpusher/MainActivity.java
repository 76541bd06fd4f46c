/*
 * Takes text shared into the app, pulls the first http or https URL from it, and starts
 * HtmlStorageHelper, which calls savedFile back with the built epub path. Both action buttons stay
 * disabled until savedFile receives a non-empty path. That path is the file the mail button
 * attaches and the share button sends through the IWXAPI registered at startup. When no URL is
 * found, the path of the first ClipData item's URI is used directly as the file to send. Mail
 * settings come from default SharedPreferences, and mailing runs in SendMailTask off the UI
 * thread.
 */
package cn.com.galbero.obookpusher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity  implements SavedFileNotifier{

    private ClipboardManager clipboard = null;
    private static final String TAG="MainActivity";

    private ShareActionProvider actionProvider;
    private TextView textView;
    private Button send_to_obookreader;
    private Button share_to_wechat;
    /**
     * Path of the file to send; null until savedFile is called, and the buttons are enabled only
     * for a non-empty value.
     */
    private String savedFile = null;
    private static final String appid = "YOUR_WECHAT_APP_ID";
    private IWXAPI wxapi;
    private Context context=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        textView = findViewById(R.id.infoshow);
        send_to_obookreader = findViewById(R.id.send_to_obookreader);
        send_to_obookreader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToGalberoReader();
            }
        });
        share_to_wechat = findViewById(R.id.share_to_wechat);
        share_to_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeChat();
            }
        });
        // Kept disabled so the click handlers run only after a file path has arrived through
        // savedFile.
        send_to_obookreader.setEnabled(false);
        share_to_wechat.setEnabled(false);

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Registered on every create, before any share can be enabled.
        registerWXAPI();

        boolean processed = false;
        // All three type branches read EXTRA_TEXT in the same way, so any ACTION_SEND that has a
        // type goes through processUrl.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                intent.getStringExtra(Intent.EXTRA_TITLE);
                processed = processUrl(sharedText);
            }else if("image/*".equals(type)){
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                intent.getStringExtra(Intent.EXTRA_TITLE);
                processed = processUrl(sharedText);
            }
            else{
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                intent.getStringExtra(Intent.EXTRA_TITLE);
                processed = processUrl(sharedText);
            }
        }

        // Fallback for shares that carry content instead of a URL: the first item's URI path is
        // taken as a ready file and enables both buttons without any download; a clip with no URI
        // only shows its text.
        if(!processed){
            ClipData cd = intent.getClipData();
            if(cd != null){
                ClipData.Item citem = cd.getItemAt(0);
                Uri uri = citem.getUri();
                if(uri != null){
                    String path = uri.getPath();
                    textView.setText(path);
                    savedFile(path);
                }else {
                    textView.setText(cd.toString());
                }
            }
        }
    }

    /**
     * The character class excludes spaces, so from text made of a title, a space, the URL and more
     * words, group 1 is just the URL. Returns false when no http(s) URL is found, which lets the
     * ClipData fallback in onCreate run.
     */
    private boolean processUrl(String sharedText) {
        boolean ret=false;
        if (sharedText != null) {
                Pattern ptn2 = Pattern.compile("(http[s]?://[-a-zA-Z0-9.;/?:@&=+$_!~*']+).*$");
                Matcher mtc2 = ptn2.matcher(sharedText);
                if (mtc2.find()) {
                    String url = mtc2.group(1);
                    saveUrlToFile(url);
                    String willprocess = getString(R.string.willprocess);
                    textView.setText(willprocess+" ["+url+"]");
                    ret = true;
                }else{
                    textView.setText("send url=="+sharedText);
                }
        }
        return ret;
    }

    /**
     * Publishes the same instance through WXUtil.wxapi so code outside this activity can reach it.
     */
    private void registerWXAPI() {
        wxapi = WXAPIFactory.createWXAPI(this, appid,true);
        wxapi.registerApp(appid);
        WXUtil.wxapi = wxapi;
    }

    /**
     * Sends savedFile as a file message to a chat session, with the bare file name as title and
     * the full path as description; the transaction is the current time in milliseconds, so each
     * request gets a distinct id.
     */
    private void shareToWeChat() {
        String fileName = savedFile;
        WXFileObject fileObj = new WXFileObject();
        fileObj.filePath=fileName;
        WXMediaMessage msg = new WXMediaMessage(fileObj);
        File f= new File(fileName);
        f.getName();
        msg.title = f.getName();
        msg.description = fileName;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        wxapi.sendReq(req);
    }

    private void monitorClipboard() {
        if(clipboard == null) {
            clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                }
            });
        }
    }
    /**
     * Always uses the epubsrc work directory, so each new share wipes the previous build's files,
     * while the title-named epub outside that directory remains.
     */
    private void saveUrlToFile(String sharedText) {
        if(sharedText != null) {
            new HtmlStorageHelper(this,this).saveHtml(sharedText,"epubsrc");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, "title is");
        intent.putExtra(Intent.EXTRA_TEXT, "http://www.163.com");
        return intent;
    }
    /**
     * Does nothing while actionProvider is null.
     */
    private void setShareIntent(Intent shareIntent) {
        if (actionProvider != null) {
            actionProvider.setShareIntent(shareIntent);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens MailSettingActivity, the same screen sendToGalberoReader opens when mail settings
        // are missing.
        if (id == R.id.action_settings) {
            Intent myintent = new Intent(this, MailSettingActivity.class);
            startActivity(myintent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mails attachfile on a background thread. sendSuccessed is written in doInBackground and read
     * in onPostExecute, which AsyncTask runs afterwards on the UI thread. Any exception leaves it
     * false, and the toast then reports failure.
     */
    class SendMailTask extends AsyncTask<Integer,Integer,String>{
        private String smtpserver = "";
        private String username = "";
        private String password = "";
        private String mailto="";
        private String attachfile="";
        boolean sendSuccessed=false;

        SendMailTask(String server, String user, String pass, String mail_to, String attch){
            smtpserver = server;
            username = user;
            password = pass;
            mailto = mail_to;
            attachfile = attch;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Begin Send!", Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            Toast.makeText(context,"Send "+(sendSuccessed?"successed.":"failed"),Toast.LENGTH_SHORT).show();
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Integer... params) {
            MailSender mailSender = null;
            try {
                mailSender = new MailSender(smtpserver,username,password,mailto);
                String [] sendto = {mailto};
                mailSender.setTo(sendto);
                mailSender.setBody("hello world");
                mailSender.setSubject("push you  a book");
                mailSender.addAttachment(attachfile);
                sendSuccessed = mailSender.send();
                Log.d(TAG,"send mail "+sendSuccessed);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    @Override
    public void savedFile(String filename) {
        this.savedFile = filename;
        if(!savedFile.isEmpty()) {
            enableSend(true);
        }else{
            enableSend(false);
        }
    }

    private void enableSend(boolean enable){
        send_to_obookreader.setEnabled(enable);
        share_to_wechat.setEnabled(enable);
    }


    /**
     * Returns the part before the first @, e.g. name@host gives name; an address without @ gives
     * an empty string.
     */
    private String getUser(String mail){
        String ret = "";
        int pos = mail.indexOf("@");
        if(pos>=0){
            ret = mail.substring(0,pos);
        }
        return ret;
    }
    /**
     * Prefixes smtp. to the part after the first @, so name@host gives smtp.host and an address
     * without @ gives just smtp.
     */
    private String getServer(String mail){
        String ret="";
        int pos = mail.indexOf("@");
        if(pos>=0){
            ret = mail.substring(pos+1);
        }
        return "smtp."+ret;
    }

    /**
     * The configured address serves as the SMTP login, split by getUser and getServer, and as the
     * recipient. A missing address or password opens MailSettingActivity instead of mailing.
     */
    private void sendToGalberoReader() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String mailto = sharedPref.getString("mail_address","");
        String pass = sharedPref.getString("mail_password","");
        String user=getUser(mailto);
        String server = getServer(mailto);
        if(mailto.isEmpty() || pass.isEmpty()){
            Intent myintent = new Intent(this, MailSettingActivity.class);
            startActivity(myintent);
            return;
        }
        SendMailTask smt = new SendMailTask(server,user,pass,mailto,savedFile);
        smt.execute();
    }
}
