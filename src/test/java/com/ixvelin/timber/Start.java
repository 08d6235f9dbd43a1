/*
 * Shared helpers for the tests, plus one runnable check. controller builds Main from the package's
 * launch intent and takes it through setup, as a launcher start would. request fakes a WebView
 * request that varies only by URL and method. The start test prints the loaded URL, what local()
 * serves for it and the bridge's version.
 */
package com.ixvelin.timber;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: opens Main in Robolectric as the launcher does and prints what it shows.
 * Run with {@code mvn -B -q test -Dtest=Start}; {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static ActivityController<Main> controller(){
    Application app=RuntimeEnvironment.getApplication();
    // setup() runs Main through create, start and resume, so its views and WebView exist when a
    // test reads them.
    return Robolectric.buildActivity(Main.class,app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
  }
  static Main launch(){ return controller().get(); }

  static WebResourceRequest request(String url,String method){
    return new WebResourceRequest(){
      public Uri getUrl(){ return Uri.parse(url); }
      // Always a main-frame request with no redirect, no gesture and no headers, so Main's
      // handlers can decide only by URL and method.
      public boolean isForMainFrame(){ return true; }
      public boolean isRedirect(){ return false; }
      public boolean hasGesture(){ return false; }
      public String getMethod(){ return method; }
      public Map<String,String> getRequestHeaders(){ return Map.of(); }
    };
  }

  @Test public void start() throws Exception {
    Main m=launch();
    String url=shadowOf(m.wv).getLastLoadedUrl();
    WebResourceResponse r=m.local(request(url,"GET"));
    byte[] page=r.getData().readAllBytes();
    System.out.println("URL loaded: "+url);
    System.out.println("local() serves: "+r.getMimeType()+", "+page.length+" bytes, title \""
        +new String(page,UTF_8).replaceAll("(?s).*<title>(.*?)</title>.*","$1")+"\"");
    System.out.println("version(): "+((Main.Bridge)shadowOf(m.wv).getJavascriptInterface("PTCApp")).version());
  }
}
