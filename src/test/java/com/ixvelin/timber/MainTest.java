/*
 * Robolectric tests that drive Main through its WebView, the PTCApp bridge object and the
 * WebView's chrome and page clients, and check what Main loads, serves, starts, saves and shows.
 * Each test launches a fresh Main through Start, calls the bridge or a client callback as the page
 * or the system would, and then reads the result back from shadows: started intents, toasts,
 * evaluated JavaScript, media store entries and the print manager. Work that the bridge hands to
 * its own threads is awaited with await. The off-screen bill view never loads by itself, so
 * pdfLoaded finishes its load and advances the clock past Main's delays.
 */
package com.ixvelin.timber;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import com.ixvelin.timber.stubs.ShadowPrintManager;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  static final String PNG="data:image/png;base64,iVBORw0K";  // the decoded bytes start a PNG file
  /**
   * The same Application that Main runs in, so the package manager, content resolver and shadows
   * set up here are the ones Main sees.
   */
  final Application app=RuntimeEnvironment.getApplication();

  /**
   * Gets the object Main registered under the name the page calls, PTCApp, and casts it so its
   * methods can be called directly.
   */
  static Main.Bridge bridge(Main m){ return (Main.Bridge)shadowOf(m.wv).getJavascriptInterface("PTCApp"); }
  static WebChromeClient chrome(Main m){ return shadowOf(m.wv).getWebChromeClient(); }
  static String toast(){ return ShadowToast.getTextOfLatestToast(); }
  static void idle(){ ShadowLooper.idleMainLooper(); }

  /** waits for the bridge's own threads, running what they post to the main thread */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 200 rounds of 10 ms, about two seconds, and idles the main looper each round so
    // that work posted from background threads runs. The final assert fails the test if the
    // condition never became true.
    for(int i=0;i<200&&!done.getAsBoolean();i++){ Thread.sleep(10); idle(); }
    assertTrue(done.getAsBoolean());
  }

  /** no WhatsApp or Drive: only the system's chooser resolves */
  void onlyChooser(){
    // With checkActivities on, starting an intent that nothing resolves throws instead of passing
    // silently, so only an intent aimed at the chooser registered below can start.
    shadowOf(app).checkActivities(true);
    ComponentName cn=new ComponentName("android","com.android.internal.app.ChooserActivity");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
    IntentFilter f=new IntentFilter(Intent.ACTION_CHOOSER); f.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn,f);
  }

  /** what the media store holds under that folder and name */
  List<Uri> saved(Uri table,String dir,String name){
    List<Uri> l=new ArrayList<>();
    // Matches on both display name and relative path. The result is empty when nothing was saved,
    // and it has more than one Uri if a name was saved twice instead of being overwritten.
    try(Cursor c=app.getContentResolver().query(table,new String[]{MediaStore.MediaColumns._ID},
        MediaStore.MediaColumns.DISPLAY_NAME+"=? AND "+MediaStore.MediaColumns.RELATIVE_PATH+"=?",new String[]{name,dir},null)){
      while(c.moveToNext()) l.add(ContentUris.withAppendedId(table,c.getLong(0)));
    }
    return l;
  }
  /**
   * The folder Main writes PDFs and backups to, as the tests expect it.
   */
  List<Uri> download(String name){ return saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI,"Download/Timber Calculator",name); }
  /**
   * ISO_8859_1 maps each byte to exactly one char, so binary headers such as the PNG and PDF
   * signatures compare byte for byte.
   */
  String read(Uri u) throws Exception { try(InputStream in=app.getContentResolver().openInputStream(u)){ return new String(in.readAllBytes(),ISO_8859_1); } }

  /** the off-screen bill view finishes its load, and Main's delays pass */
  static void pdfLoaded(Main m){ pdfLoaded(m,2000); }
  static void pdfLoaded(Main m,long ms){
    // Fires onPageFinished by hand with HOME as the URL, because the view never finishes a load by
    // itself. The idle then runs Main's delayed write; a shorter ms leaves that write pending.
    WebView p=m.pdfWv; shadowOf(p).getWebViewClient().onPageFinished(p,Main.HOME);
    ShadowLooper.idleMainLooper(ms,java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  @Test public void startLoadsThePageAndBridge() throws Exception {
    // Launched from the launcher intent, so this checks the normal start path.
    Main m=Start.launch();
    assertEquals(Main.HOME,shadowOf(m.wv).getLastLoadedUrl());
    // local() answers the WebView's request for HOME from the app's assets. Here it must be HTML
    // with the expected title.
    android.webkit.WebResourceResponse r=m.local(Start.request(Main.HOME,"GET"));
    assertEquals("text/html",r.getMimeType());
    assertTrue(new String(r.getData().readAllBytes(),UTF_8).contains("<title>Timber Calculator</title>"));
    // The user agent ends with the same version string the bridge reports, so the page can read
    // the app version from either.
    assertTrue(m.wv.getSettings().getUserAgentString().endsWith("TimberCalc/"+bridge(m).version()));
  }

  @Test public void pageCallsOnlyTheBridgeAndDefinesTheHooks() throws Exception {
    Main m=Start.launch();
    String page=new String(m.local(Start.request(Main.HOME,"GET")).getData().readAllBytes(),UTF_8);
    Matcher c=Pattern.compile("PTCApp\\.(\\w+)\\(").matcher(page);
    int n=0;
    while(c.find()){ n++;
      boolean js=false;
      // getMethods includes inherited public methods. A call passes only if some Bridge method of
      // that name carries @JavascriptInterface, because a method without it would not be callable
      // from the page.
      for(Method k:Main.Bridge.class.getMethods()) js|=k.getName().equals(c.group(1))&&k.isAnnotationPresent(android.webkit.JavascriptInterface.class);
      assertTrue(c.group(1),js);
    }
    // A lower bound of 15 makes sure the regex really matched calls, so the loop above is not
    // vacuously true.
    assertTrue(n>=15);
    // These are the two page functions Main calls by name: onPdfSaved after a save, and __ptcBack
    // on the back key.
    assertTrue(page.contains("function onPdfSaved(")&&page.contains("function __ptcBack("));
  }

  @Test public void localServesOwnAssetsOnly() {
    Main m=Start.launch();
    // Other asset types on the app's host are served too, with their own MIME type.
    assertEquals("image/png",m.local(Start.request("https://calc.example/logo.png","GET")).getMimeType());
    // A path containing ".." is refused with null, as are other hosts and non-GET methods. A null
    // response leaves the request to the WebView itself.
    assertNull(m.local(Start.request("https://calc.example/a/../index.html","GET")));
    assertNull(m.local(Start.request("https://other.example/index.html","GET")));
    assertNull(m.local(Start.request(Main.HOME,"POST")));
    // A missing asset on the app's own host gets a 404 response rather than null, so the request
    // does not go to the network.
    assertEquals(404,m.local(Start.request("https://calc.example/none.html","GET")).getStatusCode());
  }

  @Test public void ownLinksStayOthersOpenOutside() {
    Main m=Start.launch(); WebViewClient c=shadowOf(m.wv).getWebViewClient();
    // False lets the WebView load the app's own pages itself. True means Main took the URL and
    // started an ACTION_VIEW intent for it.
    assertFalse(c.shouldOverrideUrlLoading(m.wv,Start.request("https://calc.example/x.html","GET")));
    assertTrue(c.shouldOverrideUrlLoading(m.wv,Start.request("https://other.example/","GET")));
    Intent i=shadowOf(m).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW,i.getAction()); assertEquals("https://other.example/",i.getDataString());
  }

  @Test public void logoPickerHandsThePickedImageBack() {
    Main m=Start.launch(); List<Object> got=new ArrayList<>();
    // The first callback is left pending. Opening a second chooser answers the first with null,
    // which got records as its only element.
    assertTrue(chrome(m).onShowFileChooser(m.wv,got::add,null));
    assertTrue(chrome(m).onShowFileChooser(m.wv,v->got.add(v[0]),null));
    assertEquals(1,got.size()); assertNull(got.get(0));   // the first chooser is answered with null
    org.robolectric.shadows.ShadowActivity.IntentForResult r=shadowOf(m).getNextStartedActivityForResult();
    assertEquals(71,r.requestCode);
    assertEquals("image/*",((Intent)r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    Uri pic=Uri.parse("content://media/external/images/media/7");
    // The result goes to the pending callback, which is the second one. It receives the picked
    // Uri, so got holds null, then pic.
    m.onActivityResult(71,Activity.RESULT_OK,new Intent().setData(pic));
    assertEquals(pic,got.get(1));
  }

  /**
   * Records in done what Main does with the request, either "grant" plus the first granted
   * resource or "deny". The origin is HOME and the only resource asked for is audio capture.
   */
  static class Mic extends PermissionRequest {
    String done="";
    @Override public Uri getOrigin(){ return Uri.parse(Main.HOME); }
    @Override public String[] getResources(){ return new String[]{RESOURCE_AUDIO_CAPTURE}; }
    @Override public void grant(String[] r){ done="grant "+r[0]; }
    @Override public void deny(){ done="deny"; }
  }

  @Test public void micIsAskedForThenGrantedOrDenied() {
    // Runs once with the permission granted and once with it denied, each on a new Main. Main asks
    // for RECORD_AUDIO with request code 72 before it answers the page.
    for(int res:new int[]{PackageManager.PERMISSION_GRANTED,PackageManager.PERMISSION_DENIED}){
      Main m=Start.launch(); Mic r=new Mic();
      chrome(m).onPermissionRequest(r);
      assertEquals(72,shadowOf(m).getLastRequestedPermission().requestCode);
      m.onRequestPermissionsResult(72,new String[]{Manifest.permission.RECORD_AUDIO},new int[]{res});
      assertEquals(res==PackageManager.PERMISSION_GRANTED?"grant "+PermissionRequest.RESOURCE_AUDIO_CAPTURE:"deny",r.done);
    }
    // This toast comes from the second, denied run.
    assertEquals("🎤 Mic की अनुमति नहीं मिली",toast());
  }

  @Test public void alertAndConfirmInTheAppsDialog() {
    Main m=Start.launch();
    // The receivers do nothing; the test reads the outcome from getResult and wasCancelled.
    JsResult a=new JsResult(x->{}), c=new JsResult(x->{});
    assertTrue(chrome(m).onJsAlert(m.wv,Main.HOME,"hi",a));
    // The positive button confirms the alert. The negative button on the confirm dialog cancels
    // it.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
    assertTrue(a.getResult());
    assertTrue(chrome(m).onJsConfirm(m.wv,Main.HOME,"sure?",c));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle();
    assertTrue(shadowOf(c).wasCancelled());
  }

  @Test public void backGoesToThePageFirstAndRotationKeepsIt() {
    ActivityController<Main> ctl=Start.controller(); Main m=ctl.get();
    // Main asks the page first through evaluateJavascript. A reply of "1" means the page handled
    // back, so the activity stays open.
    m.onBackPressed(); shadowOf(m.wv).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(m.isFinishing());
    // Adds a history entry so the recreated activity has a page state other than HOME to restore.
    shadowOf(m.wv).pushEntryToHistory(Main.HOME+"#skip=bill");   // where the page has gone
    ctl.recreate(); Main m2=ctl.get();
    assertNotSame(m,m2); assertEquals(Main.HOME+"#skip=bill",shadowOf(m2.wv).getLastLoadedUrl());   // restored, HOME not loaded again
    // A reply of "0" means the page did not handle back, so Main finishes.
    m2.onBackPressed(); shadowOf(m2.wv).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertTrue(m2.isFinishing());
  }

  @Test public void minimizeGoesToPipOrToTheBack() {
    // With the picture-in-picture feature on, minimize enters PiP. The mode change is then passed
    // on to the page as toggle('pip',true).
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE,true);
    Main m=Start.launch(); bridge(m).minimize();
    assertTrue(m.isInPictureInPictureMode());
    m.onPictureInPictureModeChanged(true,new Configuration());
    assertTrue(shadowOf(m.wv).getLastEvaluatedJavascript().contains("toggle('pip',true)"));
    // Without the feature, a new Main falls back to moving its task to the back.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE,false);
    Main b=Start.launch(); bridge(b).minimize();
    assertTrue(shadowOf(b).isTaskMovedToBack());
  }

  @Test public void splitScreenRelaunchesAsHalfWindow() {
    // Each case is a screen size and the launch bounds expected for the half window. In landscape,
    // 800x400 gives the right half, 400,0,800,400. In portrait, 400x800 gives the bottom half,
    // 0,400,400,800.
    for(String[] c:new String[][]{{"w800dp-h400dp","400,0,800,400"},{"w400dp-h800dp","0,400,400,800"}}){
      RuntimeEnvironment.setQualifiers(c[0]);
      Main m=Start.launch(); shadowOf(m).setInMultiWindowMode(true);
      bridge(m).minimizeAt("bill");
      org.robolectric.shadows.ShadowActivity.IntentForResult r=shadowOf(m).getNextStartedActivityForResult();
      // The relaunch carries mode "half" and the requested view. The old activity finishes,
      // leaving only the half window.
      assertEquals("half",r.intent.getStringExtra(Main.EXTRA_MODE)); assertEquals("bill",r.intent.getStringExtra("ptc_view"));
      Rect b=ActivityOptions.fromBundle(r.options).getLaunchBounds();
      assertEquals(c[1],b.left+","+b.top+","+b.right+","+b.bottom);
      assertTrue(m.isFinishing());
    }
  }

  @Test public void halfStartOpensTheViewAndGoesToPip() {
    Intent i=new Intent(app,Main.class).putExtra(Main.EXTRA_MODE,"half").putExtra("ptc_view","bill");
    Main m=Robolectric.buildActivity(Main.class,i).setup().get();
    // A half start with view "bill" loads HOME with #skip=bill. Without a view it loads HOME with
    // a bare #skip.
    assertEquals(Main.HOME+"#skip=bill",shadowOf(m.wv).getLastLoadedUrl());
    assertEquals("half",bridge(m).mode());
    assertFalse(m.isInPictureInPictureMode());
    // Picture-in-picture comes only after a delay; the state is checked before and after idling
    // 1500 ms.
    ShadowLooper.idleMainLooper(1500,java.util.concurrent.TimeUnit.MILLISECONDS);
    assertTrue(m.isInPictureInPictureMode());
    Main bare=Robolectric.buildActivity(Main.class,new Intent(app,Main.class).putExtra(Main.EXTRA_MODE,"half")).setup().get();
    assertEquals(Main.HOME+"#skip",shadowOf(bare.wv).getLastLoadedUrl());
  }

  @Test public void sharePdfSavesTellsThePageAndSendsToWhatsApp() throws Exception {
    Main m=Start.launch();
    // The arguments are bill HTML, file name, phone number and caption.
    bridge(m).sharePdf("<h1>Bill</h1>","Bill A/B:1","98765 43210","cap");
    pdfLoaded(m);
    // The name "Bill A/B:1" becomes the file "Bill A-B-1.pdf": "/" and ":" each turn into "-", and
    // ".pdf" is added.
    List<Uri> s=download("Bill A-B-1.pdf");
    assertEquals(1,s.size()); assertTrue(read(s.get(0)).startsWith("%PDF"));
    assertEquals("window.onPdfSaved&&onPdfSaved('Bill A-B-1.pdf')",shadowOf(m.wv).getLastEvaluatedJavascript());
    Intent w=shadowOf(m).getNextStartedActivity();
    assertEquals("com.whatsapp",w.getPackage()); assertEquals("919876543210@s.whatsapp.net",w.getStringExtra("jid"));
    assertEquals("cap",w.getStringExtra(Intent.EXTRA_TEXT)); assertEquals(s.get(0),w.getParcelableExtra(Intent.EXTRA_STREAM));
    onlyChooser();
    bridge(m).sharePdf("<h1>Bill 2</h1>","Bill A/B:1","","");
    pdfLoaded(m);
    // Sharing again under the same name leaves the very same single entry, so the file is
    // overwritten, not duplicated. With an empty phone and only the chooser resolving, the share
    // goes through the chooser.
    assertEquals(s,download("Bill A-B-1.pdf"));
    assertEquals(Intent.ACTION_CHOOSER,shadowOf(m).getNextStartedActivity().getAction());
    bridge(m).sharePdf("<p>1</p>","first","",""); pdfLoaded(m,600);  // a second request comes while the first waits to write
    bridge(m).sharePdf("<p>2</p>","second","",""); pdfLoaded(m);
    // The newer request replaces the pending one: first.pdf is never written and second.pdf is.
    assertTrue(download("first.pdf").isEmpty()); assertEquals(1,download("second.pdf").size());
  }

  @Test public void tallBillGetsThePagesOfItsRule() throws Exception {
    Main m=Start.launch();
    // Each case is a content height and the page count expected at a page height of 1124. 2260 is
    // only 12 over two pages and still gives 2, 2300 is 52 over and gives 3, and exactly 1124
    // gives 1.
    int[][] cases={{2260,2},{2300,3},{1124,1}};
    for(int[] c:cases){
      WebView w=new WebView(m); ((FrameLayout)m.wv.getParent()).addView(w,0);
      // A fresh view is attached to the same parent and set as pdfWv. pdfSaveOnly makes writePdf
      // only save, so no share intent is started.
      m.pdfWv=w; m.pdfSaveOnly=true; m.writePdf(w,794,c[0],1124,"tall"+c[0],"","");
      String pdf=read(download("tall"+c[0]+".pdf").get(0));
      // The trailing space keeps "/Count 1" from matching "/Count 12". The count is the number of
      // pages Main finished.
      assertTrue(pdf,pdf.contains("/Count "+c[1]+" "));
    }
  }

  @Test public void savePdfOnlySavesAndShareLastSendsIt() throws Exception {
    Main m=Start.launch(); Main.Bridge b=bridge(m);
    // Before any PDF exists there is nothing to re-send, so the call returns false.
    assertFalse(b.shareLastPdf("",""));
    b.savePdf("<p>x</p>","only"); pdfLoaded(m);
    assertEquals(1,download("only.pdf").size());
    assertNull(shadowOf(m).getNextStartedActivity());
    b.sharePdf("<p>y</p>","next","",""); pdfLoaded(m);
    assertEquals(Intent.ACTION_SEND,shadowOf(m).getNextStartedActivity().getAction());
    // The call re-sends the last saved PDF with the new caption. idle() lets work posted to the
    // main looper run before the started intent is read.
    assertTrue(b.shareLastPdf("9876543210","again")); idle();
    Intent i=shadowOf(m).getNextStartedActivity();
    assertEquals(download("next.pdf").get(0),i.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("again",i.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void posterIsSavedAndShared() throws Exception {
    Main m=Start.launch(); Main.Bridge b=bridge(m);
    // Image saving reports through a toast from the bridge's own threads, so the test waits for
    // that toast.
    b.saveImage(PNG,"poster.png"); await(()->toast()!=null);
    Uri u=saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"Pictures/Timber Calculator","poster.png").get(0);
    // The file read back starts with the PNG signature.
    assertEquals("\u0089PNG\r\n",read(u));
    // true sends the image to the package com.whatsapp; false opens the chooser.
    b.shareImage(PNG,"wa.png",true); await(()->shadowOf(m).peekNextStartedActivity()!=null);
    assertEquals("com.whatsapp",shadowOf(m).getNextStartedActivity().getPackage());
    b.shareImage(PNG,"any.png",false); await(()->shadowOf(m).peekNextStartedActivity()!=null);
    assertEquals(Intent.ACTION_CHOOSER,shadowOf(m).getNextStartedActivity().getAction());
    // The reset clears the earlier toast so the await below waits for a new one.
    ShadowToast.reset();
    // This payload is expected to fail, which shows the not-saved toast.
    b.saveImage("data:image/png;base64,Q","bad.png"); await(()->toast()!=null);
    assertEquals("⚠️ सेव नहीं हुआ",toast());
  }

  @Test public void textPrintAndBackup() throws Exception {
    Main m=Start.launch(); Main.Bridge b=bridge(m);
    b.shareText("Bill","rows");
    // Shared text goes through a chooser whose inner intent carries the subject and text.
    Intent t=shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Bill",t.getStringExtra(Intent.EXTRA_SUBJECT)); assertEquals("rows",t.getStringExtra(Intent.EXTRA_TEXT));
    b.print("Bill A");
    ShadowPrintManager pm=Shadow.extract(m.getSystemService(PrintManager.class));
    // The stubbed print manager keeps the job name and attributes. Main asks for A4.
    assertEquals("Bill A",pm.jobName); assertEquals(PrintAttributes.MediaSize.ISO_A4,pm.attributes.getMediaSize());
    b.shareFile("backup.json","application/json","W10=",true);
    // The backup is written to Downloads, and its content reads back as "[]". With the flag true,
    // the send targets the package com.google.android.apps.docs.
    assertEquals("[]",read(download("backup.json").get(0)));
    assertEquals("com.google.android.apps.docs",shadowOf(m).getNextStartedActivity().getPackage());
    onlyChooser();
    b.shareFile("backup2.json","application/json","W10=",true);
    // When that package cannot be started, Main shows a toast and falls back to the chooser.
    assertEquals("Google Drive app नहीं मिली — कोई और app चुनें",toast());
    assertEquals(Intent.ACTION_CHOOSER,shadowOf(m).getNextStartedActivity().getAction());
  }

  @Test public void exitAndSpeak() {
    Main m=Start.launch(); Main.Bridge b=bridge(m);
    b.speak("कुल","hi-IN",1);
    // Speaking before the engine has reported init shows the TTS-not-ready toast instead.
    assertEquals("आवाज़ (TTS) तैयार नहीं — Settings → Text-to-speech देखें",toast());
    shadowOf(m.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    b.speak("कुल 5","hi",0.8f);
    assertEquals("कुल 5",shadowOf(m.tts).getLastSpokenText());
    assertEquals(TextToSpeech.QUEUE_FLUSH,shadowOf(m.tts).getQueueMode());
    // The language "hi" is given the region IN, so it becomes hi_IN, just as the earlier call
    // passed "hi-IN".
    assertEquals(new Locale("hi","IN"),shadowOf(m.tts).getCurrentLanguage());
    // The rate 0.8f is stored as 80, the rate times 100, in the engine's params bundle.
    assertEquals(80,((Bundle)ReflectionHelpers.getField(m.tts,"mParams")).getInt("rate"));
    b.exit();
    assertTrue(m.isFinishing());
  }
}
