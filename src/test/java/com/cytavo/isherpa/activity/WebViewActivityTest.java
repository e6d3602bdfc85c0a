package com.cytavo.isherpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alrelix.constant.LoginManager;
import com.alrelix.database.NoteDatabase;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.UserInfo;
import com.cytavo.isherpa.R;
import com.cytavo.isherpa.TestSupport;
import com.cytavo.isherpa.dialog.PromotionDialog;
import com.facebook.share.widget.ShareDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** WebViewActivity as the app's browser. Robolectric's WebView loads nothing: a test drives its clients as a page load would. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Uses the port that TestSupport's server listens on, so URLs built from it reach that server.
     */
    public static final String BASE = "http://127.0.0.1:" + TestSupport.PORT;
    /**
     * Kept so that a test can stop the server partway through and see how the upload path reacts.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    /** A member as a finished login leaves them. */
    public static void member(String id, String grade) {
        // Only the id and grade are set. The user goes both into NoteDatabase and onto
        // LoginManager with the logged-in flag, so database lookups and the session both see a
        // member.
        UserInfo user = new UserInfo();
        user.userid = id;
        user.grade_code = grade;
        NoteDatabase.getInstance(RuntimeEnvironment.getApplication()).insertUser(user);
        LoginManager.getInstance().setUserInfo(user);
        LoginManager.getInstance().setLoggedIn(true);
    }

    /** Main's study trace button opens the browser with the intent Main builds. */
    static WebViewActivity openStudyTrace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        // Clicking btn_qna makes Main record a started activity. Its intent is then used to build
        // the WebViewActivity, as Android would.
        main.findViewById(R.id.btn_qna).performClick();
        // getNextStartedActivity consumes the recorded intent, so each call to openStudyTrace
        // needs its own click.
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.web_WebView);
    }

    static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /** What WebView does for a page that loads: a history entry, then the client's callbacks. */
    static void load(WebView web, String url) {
        // The entry is pushed by hand so that getUrl and back navigation treat this page as the
        // current one.
        shadowOf(web).pushEntryToHistory(url);
        client(web).onPageStarted(web, url, null);
        client(web).onPageFinished(web, url);
    }

    /** A call from the page's script, on a thread of its own as on a device (the JavaBridge thread). */
    static <T> T fromPage(Callable<T> call) throws Exception {
        // FutureTask lets the caller block in get until the bridge call returns. A failure inside
        // the call comes back wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        T result = task.get();
        // waitFor is called after the result arrives, so that work the bridge posts to the main
        // thread can take effect before the test checks it.
        TestSupport.waitFor(() -> true);
        return result;
    }

    static Callable<Object> calling(Runnable r) {
        // Adapts a void bridge call to fromPage; the resulting Callable yields null.
        return Executors.callable(r);
    }

    static WebViewActivity.JsBridge bridge(WebViewActivity wv) {
        // The bridge is looked up by its JavaScript name, android, which is the name the page
        // script calls it by. The cast fails if another object is registered under that name.
        return (WebViewActivity.JsBridge) shadowOf(web(wv)).getJavascriptInterface("android");
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_toptitle)).getText().toString();
    }

    static int shown(Activity a, int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE as an int, which the tests compare against those
        // constants.
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void titleBarFollowsPageAndBackWalksHistory() throws Exception {
        WebViewActivity wv = openStudyTrace();
        WebView web = web(wv);
        // The list URL is a static field of ServerApi. It is both the first page the screen loads
        // and the page that back should return to.
        String list = ServerApi.studyTraceListUrl;
        assertEquals(list, shadowOf(web).getLastLoadedUrl());
        load(web, list);
        // The title is set in onPageFinished. The list page gives study_mark and shows the
        // settings icon; the view page below gives detail_view and hides the icon.
        assertEquals(wv.getString(R.string.study_mark), title(wv));
        assertEquals(View.VISIBLE, shown(wv, R.id.icon_study_setting));

        String view = BASE + "/Mobile/Sibung3/Wview/studyTrace/View.aspx?idx=1&userId=";
        assertFalse(client(web).shouldOverrideUrlLoading(web, view)); // a link of the page: the WebView follows it
        // a page elsewhere opens in the browser, outside the page's bridge
        assertTrue(client(web).shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
        // The outside URL leaves as a started activity with the URL as its data, which is how the
        // test tells that it left the WebView.
        assertEquals("http://elsewhere.example/page", shadowOf(wv).getNextStartedActivity().getDataString());
        load(web, view);
        assertEquals(wv.getString(R.string.detail_view), title(wv));
        assertEquals(View.GONE, shown(wv, R.id.icon_study_setting));
        // The history holds the list page and then the view page, so the back icon goes back
        // inside the WebView instead of closing the screen.
        wv.findViewById(R.id.icon_back).performClick();
        assertEquals(list, web.getUrl());
        // The title only changes in onPageFinished, so after going back the test calls it for the
        // list page.
        client(web).onPageFinished(web, list);
        assertEquals(wv.getString(R.string.study_mark), title(wv));

        // a guest: the page asks who is logged in; "my posts" asks for a login
        assertEquals("N", fromPage(() -> bridge(wv).mf_CertificationYn()));
        assertEquals("", fromPage(() -> bridge(wv).mf_CertificationUser()));
        wv.findViewById(R.id.icon_study_setting).performClick();
        // btn_type4 in the sort dialog is the my-posts choice. For a guest it opens a login prompt
        // instead of a reload, so the last loaded URL is still the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_type4).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals(wv.getString(R.string.login_dialog), message.getText().toString());
        assertEquals(list, shadowOf(web).getLastLoadedUrl());

        // The WebView is back at its first history entry, so the back key closes the screen.
        wv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(wv.isFinishing());
    }

    @Test
    public void eventPopupOpensEventPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits for a PromotionDialog among all the dialogs shown, not just the latest
        // one, so that another dialog on screen cannot hide it.
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof PromotionDialog));
        Dialog promotion = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PromotionDialog).findFirst().get();
        promotion.findViewById(R.id.btn_move).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The type extra selects how WebViewActivity treats the page; Event gives the event title
        // once the page loads.
        assertEquals("Event", intent.getStringExtra("type"));
        WebViewActivity wv = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String event = BASE + "/Mobile/Sibung3/Wview/EventNew/Event.aspx?idx=ev01";
        // ev01 is the event id that the promotion is expected to carry, appended to the event page
        // path.
        assertEquals(event, shadowOf(web(wv)).getLastLoadedUrl());
        load(web(wv), event);
        assertEquals(wv.getString(R.string.event), title(wv));
        wv.findViewById(R.id.icon_back).performClick(); // no page to go back to: the screen closes
        assertTrue(wv.isFinishing());
    }

    @Test
    public void writeAndSubmitWithPhotos() throws Exception {
        member("kim01", "M1");
        WebViewActivity wv = openStudyTrace();
        WebView web = web(wv);
        // Appending the user id gives the member's own list. The write button acts on this page.
        load(web, ServerApi.studyTraceListUrl + "kim01");
        wv.findViewById(R.id.btn_study_write).performClick();
        // The write button does not navigate by itself. It calls the page's mf_Write through a
        // javascript: URL, and the test then loads the Write page that function opens.
        assertEquals("javascript:mf_Write()", shadowOf(web).getLastLoadedUrl());
        load(web, BASE + "/Mobile/Sibung3/Wview/studyTrace/Write.aspx?userId=kim01"); // where the page's mf_Write goes
        assertEquals(wv.getString(R.string.write), title(wv));
        // On the Write page the title bar changes: the complete button shows and the back icon is
        // gone.
        assertEquals(View.VISIBLE, shown(wv, R.id.btn_write_complete));
        assertEquals(View.GONE, shown(wv, R.id.icon_back));

        // from the gallery, which hands back a content uri
        fromPage(calling(() -> bridge(wv).mf_FileAttach()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gellery).performClick();
        // The pick request is captured so that its result can be delivered to the same request.
        ShadowActivity.IntentForResult pick = shadowOf(wv).getNextStartedActivityForResult();
        File picture = new File(wv.getCacheDir(), "gallery.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // A 40 by 30 PNG in the cache dir becomes the bytes the content resolver returns for
            // the gallery uri.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri galleryUri = Uri.parse("content://media/external/images/media/42");
        shadowOf(wv.getContentResolver()).registerInputStream(galleryUri, new FileInputStream(picture));
        // RESULT_OK with the uri starts the upload. The page is then told the server's file name
        // through mf_FileAttachCallback.
        shadowOf(wv).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryUri));
        String first = attached(web, "javascript:mf_Write()");
        // The uploaded file is read back from the server's upload folder. A width of 40 shows that
        // an image already within 500 is sent at its own size.
        assertEquals(40, ImageIO.read(new URL(BASE + "/Mobile/Sibung3/Files/upload/" + first)).getWidth());

        // from the camera, which writes a sideways 1000x600 shot where the FileProvider uri points
        fromPage(calling(() -> bridge(wv).mf_FileAttach()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(wv).getNextStartedActivityForResult();
        // The camera intent carries EXTRA_OUTPUT, a uri under the app's FileProvider authority,
        // which is where the camera writes its shot.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cytavo.isherpa.provider", output.getAuthority());
        // The file behind that uri is expected in the external files dir temp, named after the
        // uri's last segment, so the test writes the shot there itself.
        File shotFile = new File(wv.getExternalFilesDir("temp"), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(shotFile)) {
            Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(shotFile.getAbsolutePath());
        // An EXIF orientation of rotate-90 marks the stored 1000 by 600 frame as sideways, so it
        // has to be turned upright before upload.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // The last URL is remembered so that attached waits for a new callback instead of reading
        // the gallery one again.
        String before = shadowOf(web).getLastLoadedUrl();
        // The camera returns no data intent; the activity reads the file that EXTRA_OUTPUT pointed
        // at.
        shadowOf(wv).receiveResult(shot.intent, Activity.RESULT_OK, null);
        String second = attached(web, before);
        // Turning 1000x600 upright gives 600x1000. The long side of 1000 is over the 500 limit, so
        // both sides are halved to 300x500.
        BufferedImage uploaded = ImageIO.read(new URL(BASE + "/Mobile/Sibung3/Files/upload/" + second));
        assertEquals(300, uploaded.getWidth()); // upright, and halved to fit 500
        assertEquals(500, uploaded.getHeight());

        // with the server gone the page is still told that nothing was attached
        server.stop();
        fromPage(calling(() -> bridge(wv).mf_FileAttach()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gellery).performClick();
        pick = shadowOf(wv).getNextStartedActivityForResult();
        // The earlier stream has already been read to its end, so a fresh one is registered for
        // the same uri.
        shadowOf(wv.getContentResolver()).registerInputStream(galleryUri, new FileInputStream(picture));
        shadowOf(wv).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryUri));
        // The failure callback passes N and an empty name. The test polls for it because it
        // arrives only after the failed upload attempt.
        TestSupport.waitFor(() -> "javascript:mf_FileAttachCallback('N','')".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(wv.getString(R.string.add_pic_fail), ShadowToast.getTextOfLatestToast());

        wv.findViewById(R.id.btn_write_complete).performClick();
        // Finishing the write hands off to the page's mf_StudyTraceInsert through a javascript:
        // URL.
        assertEquals("javascript:mf_StudyTraceInsert()", shadowOf(web).getLastLoadedUrl());
    }

    /** Waits for the upload's answer to the page and gives the file name it was told. */
    private static String attached(WebView web, String before) {
        // Waits for any change to the last loaded URL, then requires it to be a success callback.
        // A failure callback fails the match, with that URL as the message.
        TestSupport.waitFor(() -> !before.equals(shadowOf(web).getLastLoadedUrl()));
        // The group captures the quoted file name up to the closing quote; because of the +, an
        // empty name does not match.
        Matcher m = Pattern.compile("javascript:mf_FileAttachCallback\\('Y','([^']+)'\\)").matcher(shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl(), m.matches());
        return m.group(1);
    }

    @Test
    public void memberSortsBridgeAnswersLinksOpenOutside() throws Exception {
        member("kim01", "M1");
        WebViewActivity wv = openStudyTrace();
        WebView web = web(wv);
        load(web, ServerApi.studyTraceListUrl + "kim01");
        wv.findViewById(R.id.icon_study_setting).performClick();
        // btn_type2 reloads the member's list with SearchType=Like appended, and btn_type4 with
        // SearchType=MyContent. For a guest, btn_type4 gave a login prompt instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_type2).performClick();
        assertEquals(ServerApi.studyTraceListUrl + "kim01&SearchType=Like", shadowOf(web).getLastLoadedUrl());
        wv.findViewById(R.id.icon_study_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_type4).performClick();
        assertEquals(ServerApi.studyTraceListUrl + "kim01&SearchType=MyContent", shadowOf(web).getLastLoadedUrl());
        // As a logged-in member, the bridge answers Y and the user's id.
        assertEquals("Y", fromPage(() -> bridge(wv).mf_CertificationYn()));
        assertEquals("kim01", fromPage(() -> bridge(wv).mf_CertificationUser()));

        String share = BASE + "/Mobile/Sibung3/Wview/studyTrace/View.aspx?idx=2";
        // mf_copyUrl puts the URL on the clipboard as its first item and confirms with a toast.
        fromPage(calling(() -> bridge(wv).mf_copyUrl(share)));
        ClipboardManager clipboard = (ClipboardManager) wv.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(share, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(wv.getString(R.string.toast_text_clipboard_adress), ShadowToast.getTextOfLatestToast());

        // mf_WebBrowser opens the URL outside the app as a started activity carrying it as data.
        fromPage(calling(() -> bridge(wv).mf_WebBrowser("http://example.org/a")));
        assertEquals("http://example.org/a", shadowOf(wv).getNextStartedActivity().getDataString());
        // An intent: URL is parsed into an Intent. Its scheme= part replaces intent in the data
        // string asserted below, and package= sets the target package.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end"));
        Intent app = shadowOf(wv).getNextStartedActivity();
        assertEquals("zxing://scan/", app.getDataString());
        assertEquals("com.google.zxing.client.android", app.getPackage());
        // An https link to another host is also opened outside instead of in the WebView.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "https://blog.naver.com/someone/1"));
        assertEquals("https://blog.naver.com/someone/1", shadowOf(wv).getNextStartedActivity().getDataString());

        String tenDays = ServerApi.tenDaysExperienceUrl + "kim01";
        // PageMove finishes this screen and starts another WebViewActivity with the URL as
        // intro_page. The second argument is the type and the third is the title it shows.
        fromPage(calling(() -> bridge(wv).PageMove(tenDays, "FreeLearning", "무료학습")));
        assertTrue(wv.isFinishing());
        Intent moved = shadowOf(wv).getNextStartedActivity();
        assertEquals(tenDays, moved.getStringExtra("intro_page"));
        WebViewActivity next = Robolectric.buildActivity(WebViewActivity.class, moved).setup().get();
        assertEquals("무료학습", title(next));
        // app_back from the page finishes the screen that PageMove opened.
        fromPage(calling(() -> bridge(next).app_back()));
        assertTrue(next.isFinishing());

        // a page that names no type: a plain page
        WebViewActivity plain = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("intro_page", tenDays).putExtra("title", "무료학습")).setup().get();
        // With no type extra, the title extra stays after the page loads instead of being replaced
        // by a page-based title.
        load(web(plain), tenDays);
        assertEquals("무료학습", title(plain));
    }

    @Test
    public void shareToFacebook() throws Exception {
        WebViewActivity wv = openStudyTrace();
        // With no Facebook app package installed, shareFaceBook only shows the not_install toast.
        fromPage(calling(() -> bridge(wv).shareFaceBook("노트", "같이 봐요", BASE + "/a", BASE + "/b.png")));
        assertEquals(wv.getString(R.string.not_install), ShadowToast.getTextOfLatestToast());

        PackageInfo facebook = new PackageInfo();
        // Registering the Facebook app's package name in the shadow package manager is enough for
        // the bridge to go on to the share dialog.
        facebook.packageName = "com.facebook.katana";
        shadowOf(wv.getPackageManager()).installPackage(facebook);
        fromPage(calling(() -> bridge(wv).shareFaceBook("노트", "같이 봐요", BASE + "/a", BASE + "/b.png")));
        // ShareDialog.lastShared is read to see the content built from the title, link and image
        // URL. The second argument, the description, is not checked.
        assertEquals("노트", ShareDialog.lastShared.getContentTitle());
        assertEquals(BASE + "/a", ShareDialog.lastShared.getContentUrl().toString());
        assertEquals(BASE + "/b.png", ShareDialog.lastShared.getImageUrl().toString());
    }

    @Test
    public void popupOpensOverPageAndCloses() throws Exception {
        WebViewActivity wv = openStudyTrace();
        WebView web = web(wv);
        load(web, ServerApi.studyTraceListUrl);
        // New windows are handled by the chrome client. onCreateWindow receives a WebViewTransport
        // inside a Message, which is how WebView hands over a new window.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ViewGroup overlay = wv.findViewById(R.id.mainAdChildLayout);
        ViewGroup windows = wv.findViewById(R.id.mainBrowserLayout);
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // Returning true means the client supplied a window. The pop-up is set on the transport
        // and added as the first child of mainBrowserLayout, and the overlay layout is made
        // visible.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertSame(popup, windows.getChildAt(0));

        // it fails to load: the bundled error page, whose link refresh://back closes the window
        shadowOf(popup).getWebViewClient().onReceivedError(popup, -2, "net::ERR_NAME_NOT_RESOLVED", "http://nowhere.invalid/");
        // On error the pop-up loads the bundled asset page instead of the URL that failed.
        assertEquals("file:///android_asset/connection_error.html", shadowOf(popup).getLastLoadedUrl());
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "refresh://back"));
        // The main looper is idled for two seconds so that delayed work runs: the overlay hides
        // and the pop-up is told to run window.close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals("javascript:window.close()", shadowOf(popup).getLastLoadedUrl());
        // onCloseWindow is called by hand, as the WebView would call it after window.close, and it
        // removes the pop-up from the layout.
        chrome.onCloseWindow(popup);
        assertEquals(0, windows.getChildCount());

        // back with a pop-up open closes the pop-up, not the page
        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport()));
        // A second pop-up is open, so the back key closes that pop-up and leaves the screen open.
        wv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertFalse(wv.isFinishing());

        boolean[] confirmed = new boolean[1];
        // onJsAlert shows the message in a native AlertDialog. The JsResult's receiver records the
        // confirm in confirmed[0].
        chrome.onJsAlert(web, ServerApi.studyTraceListUrl, "제목을 입력해 주세요.", new JsResult(r -> confirmed[0] = true));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("제목을 입력해 주세요.", shadowOf(alert).getMessage().toString());
        // Pressing OK must confirm the JsResult; otherwise the page script would stay blocked on
        // its alert.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the effects of the click that were posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }
}
