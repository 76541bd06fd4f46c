/*
 * Downloads a web page, rewrites its double-quoted src references to flat local file names,
 * fetches those resources, and zips the result into an .epub under the obookpusher directory on
 * external storage. saveHtml first rebuilds the work directory from the epubsrc assets. Its AQuery
 * callback then saves the page as content.html, copies the page title into content.opf and queues
 * every resource in needDownloads. That list is shared with each downloadPic callback: when the
 * last one empties it, buildEpub zips the directory and passes the epub path to the notifier,
 * while a failed page fetch passes an empty path instead.
 */
package cn.com.galbero.obookpusher;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlStorageHelper {
    private static final String TAG = "HtmlStorageHelper";
    private Context context;
    private AQuery aq;
    SavedFileNotifier notifier;
    /**
     * Stays shared book when the page has no title match; epubFile also names the output from it,
     * so it must be set before buildEpub runs.
     */
    private String title = "shared book";

    public HtmlStorageHelper(Context c, SavedFileNotifier ntfr){
        context = c;
        aq = new AQuery(context);
        notifier = ntfr;
        downloadPath = Environment.getExternalStorageDirectory() + "/obookpusher";
        File f = new File(downloadPath);
        if(!f.exists()){
            f.mkdirs();
        }
    }
    private String downloadPath;

    /**
     * Resource URLs still to fetch; saveHtml fills it completely before starting any download, so
     * it can only become empty in a download callback. A URL that occurs twice is queued twice and
     * each callback removes one copy.
     */
    List<String> needDownloads  = new ArrayList<>();

    /**
     * sf names the work subdirectory under downloadPath; clearing and then re-copying the template
     * gives each run a fresh content.opf and no images left from an earlier page.
     */
    public void saveHtml(final String url, final String sf) {
        final String dstDir = downloadPath +"/"+ sf;
        clearDir(new File(dstDir));
        initDir(dstDir);
        needDownloads.clear();
        Toast.makeText(context, "Begin download!", Toast.LENGTH_SHORT).show();
        Log.d(TAG,url);
        aq.ajax(url,String.class,new AjaxCallback<String>() {
            @Override
            public void callback(String url, String html, AjaxStatus status) {
                Log.d(TAG,url+"\n"+status.getMessage()+"\n"+": "+status.getCode());
                // Empty or missing page: report an empty path so the caller keeps sending
                // disabled, and build nothing.
                if(html == null || html.isEmpty()){
                    Toast.makeText(context, R.string.download_faile,Toast.LENGTH_SHORT).show();
                    notifier.savedFile("");
                    return;
                }
                File dir_file = new File(dstDir );
                if (!dir_file.exists()) {
                    dir_file.mkdir();
                }

                if(html==null){
                    html="NULL";
                }

                // Takes the first title element whose text has no '<', e.g. <title>My Book</title>
                // sets title to My Book, then writes it into the content.opf that initDir just
                // copied.
                Pattern ptn2 = Pattern.compile("<title>([^<]+)</title>");
                Matcher mtc2 = ptn2.matcher(html);
                if(mtc2.find()){
                    title = mtc2.group(1);
                    modifyTitle(dstDir);
                }
                Log.d(TAG,"TITLE: "+title);
                // The lookbehind and lookahead make group 0 only the value inside src="...", so
                // single-quoted or unquoted src values are left untouched.
                Pattern ptn =Pattern.compile("(?<=src=\")[^\"]+(?=\")");
                Matcher mtc = ptn.matcher( html);
                StringBuffer sb = new StringBuffer();
                while (mtc.find()) {
                    String picfile = mtc.group(0);
                    // Relative references are resolved against the page URL, e.g. img/a.png on a
                    // page under /book/ becomes /book/img/a.png on the same host; if resolution
                    // throws, the raw value is queued as is.
                    if (!picfile.startsWith("http://") && !picfile.startsWith("https://")) {
                        try {
                            picfile = new URL(new URL(url), picfile).toString();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG,"url "+picfile);
                    }
                    needDownloads.add(picfile);
                    // The reference becomes the same formatPath name that downloadPic saves the
                    // file under, so the local HTML points at the downloaded copy;
                    // quoteReplacement keeps any $ or \ in it literal.
                    mtc.appendReplacement(sb, Matcher.quoteReplacement(formatPath(picfile)));
               }
                mtc.appendTail(sb);
                html = sb.toString();
                writeHtml(sf, html);
                Toast.makeText(context, "html downloaded!" + url, Toast.LENGTH_SHORT).show();

                // With nothing to fetch the epub is built at once; otherwise the last downloadPic
                // callback builds it.
                if (needDownloads.isEmpty()) {
                    buildEpub(downloadPath + "/" + sf, epubFile());
                } else {
                    for (String picfile : needDownloads) {
                        downloadPic(sf, picfile);
                    }
                }
            }
        });
    }

    /**
     * Parses content.opf into a DOM, sets the text of every dc:title element to title, and writes
     * it back as indented UTF-8; any parse or write error is only printed, leaving the copied file
     * as it was.
     */
    private void modifyTitle(String dstDir) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            String contentFile = dstDir+"/content.opf";
            Document doc = dBuilder.parse("file://"+contentFile);
            NodeList nl = doc.getElementsByTagName("dc:title");
            int count = nl.getLength();
            for(int i = 0;i<count;++i){
                Node nd = nl.item(i);
                nd.setTextContent(title);
            }

            // write the document back to content.opf
            DOMSource source = new DOMSource(doc);
            PrintWriter pw = new PrintWriter(new FileOutputStream(contentFile));
            StreamResult result = new StreamResult(pw);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer tr = tf.newTransformer();
            tr.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.transform(source, result);
            pw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDir(String targetdir) {
        copyFilesFassets("epubsrc", targetdir);
    }

    /**
     * Recursively mirrors an asset path into dir: a path whose listing is non-empty is treated as
     * a directory and recursed into, and anything else is opened and streamed out in 4096-byte
     * chunks.
     */
    private  void copyFilesFassets(String assetDir,String dir) {
        try {
            String[] files = context.getAssets().list(assetDir);
            if(files.length>0) {
                File file = new File(dir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                for (String fileName : files) {
                    copyFilesFassets(assetDir + "/" + fileName, dir + "/" + fileName);
                }
            }else{
                InputStream is = context.getAssets().open(assetDir);
                FileOutputStream fos = new FileOutputStream(new File(dir));
                byte[] buffer = new byte[4096];
                int byteCount;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes everything inside file recursively but keeps file itself, so the directory still
     * exists for initDir.
     */
    private void clearDir(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] subfiles = file.listFiles();
                for (File f : subfiles) {
                    deleteFile(f);
                }
            }
        }
    }
    /**
     * Directories are emptied first because File.delete removes only empty directories.
     */
    private void deleteFile(File f) {
        if (f.isDirectory()) {
            clearDir(f);
        }
        f.delete();
    }

    /**
     * String.getBytes encodes with the platform default charset; write errors are only printed and
     * saveHtml carries on.
     */
    private void writeHtml(String sf, String html) {
        File htmlFile = new File(downloadPath+"/"+sf+"/content.html");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(htmlFile);
            fos.write(html.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves url under the same flat name that saveHtml wrote into the HTML. The callback does not
     * check status, so a failed resource still removes its entry and lets the epub be built.
     */
    private void downloadPic(final String sf,final String url) {
        final String  picName = downloadPath + "/" + sf + "/" + formatPath(url);
        Log.d(TAG,picName);
        final File picFile = new File(picName);
        aq.download(url,picFile,new AjaxCallback<File>(){
            @Override
            public void callback(String url, File file, AjaxStatus status) {
                needDownloads.remove(url);
                if(needDownloads.isEmpty()) {
                    Log.d(TAG,"need build epub");
                    Toast.makeText(context, "try build epub!" + url, Toast.LENGTH_SHORT).show();
                    buildEpub(downloadPath + "/" + sf, epubFile());
                }
            }
        });
    }

    /**
     * Replaces path separators in title so it stays a single file name, e.g. A/B gives A_B.epub
     * directly under downloadPath, outside the directory being zipped.
     */
    private String epubFile() {
        String name = title.replace("/", "_").replace("\\", "_");
        return downloadPath + "/" + name + ".epub";
    }

    /**
     * Passes each top-level entry of srcdir to ZipCompressor with an empty prefix, closes it, then
     * notifies the epub path; on any exception the notifier is never called.
     */
    private void buildEpub(String srcdir, String epub) {
        File file = new File(epub);
        try {
            ZipCompressor zc = new ZipCompressor(file);
            File dir = new File(srcdir);
            String[] files = dir.list();
            for(String f:files){
                zc.compress("",srcdir+"/"+f);
            }
            zc.close();
            Toast.makeText(context,"willl send mail!" + epub,Toast.LENGTH_SHORT).show();
            notifier.savedFile(epub);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens a path or URL into one file name: strips a leading ./ and turns separators, spaces,
     * quotes and : * ? < > | [ ] into _, e.g. ./pic/a b.jpg becomes pic_a_b.jpg; null or empty
     * input is returned unchanged.
     */
    private String formatPath(String path){
        if(path!=null&&path.length()>0){
            if(path.startsWith("./")) path=path.substring(2);
            path = path.replace("\\","_").replace("/", "_")
                    .replace(":", "_").replace("*", "_").replace("?", "_")
                    .replace("\"", "_").replace("<", "_").replace("|", "_")
                    .replace(">", "_").replace("[", "_").replace("]", "_")
                    . replace("'", "_").replace(" ", "_");

        }
        return path;
    }
}
