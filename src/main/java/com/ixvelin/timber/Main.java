package com.ixvelin.timber;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PictureInPictureParams;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Main extends Activity {
  static final String HOME="https://calc.example/", HOST="calc.example", BG="#5a3a1c";
  static final String EXTRA_MODE="ptc_mode"; // mode flag: "half" = chhoti window, "full" = badī window
  WebView wv; TextToSpeech tts; boolean ttsOk=false; ValueCallback<Uri[]> fileCb; boolean pdfSaveOnly=false; Uri lastPdf=null; String lastPdfName="";
  WebView pdfWv;
  String winMode="full";

  Uri savePng(String dataUrl, String name){
    try{
      // Everything up to and including the first comma (the data-URL header) is skipped. With no
      // comma, indexOf gives -1, so the whole string is decoded.
      byte[] b=android.util.Base64.decode(dataUrl.substring(dataUrl.indexOf(',')+1), android.util.Base64.DEFAULT);
      ContentValues v=new ContentValues(); v.put(MediaStore.Images.Media.DISPLAY_NAME,name); v.put(MediaStore.Images.Media.MIME_TYPE,"image/png");
      // RELATIVE_PATH only exists from API 29, so older versions save to the default Pictures
      // location.
      if(Build.VERSION.SDK_INT>=29) v.put(MediaStore.Images.Media.RELATIVE_PATH,"Pictures/Timber Calculator");
      Uri u=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,v);
      if(u==null) return null;
      try(OutputStream os=getContentResolver().openOutputStream(u)){ os.write(b); }
      return u;
    }catch(Exception e){ return null; }
  }

  // ── bill ko PDF kar ke share kartā hai: HTML ko ek alag WebView me render kar ke A4 pages banata hai,
  //    Download/Timber Calculator me save, fir WhatsApp par directly khulne kī koshish (jid=number se),
  //    na ho to chooser ──
  void makePdf(String html, String name, String mob, String cap){
    if(Build.VERSION.SDK_INT<29){ toast("⚠️ इस फ़ोन में PDF नहीं बनती — संदेश भेजें"); return; }
    toast("📄 बिल की PDF बन रही है…");
    final float density=getResources().getDisplayMetrics().density;
    // W is 794 dp in px. H0 keeps the 595:842 A4 ratio, so at density 1 W=794 and H0=1124.
    final int W=Math.round(794*density), H0=Math.round(W*842f/595); // A4 @96dpi = 794px chaudai; page ki oonchai A4 ratio se
    FrameLayout fl=(FrameLayout) wv.getParent();
    // Only one offscreen render view exists at a time. A new request tears down the previous one.
    if(pdfWv!=null){ fl.removeView(pdfWv); pdfWv.destroy(); }
    pdfWv=new WebView(this);
    pdfWv.setBackgroundColor(Color.WHITE);
    pdfWv.getSettings().setJavaScriptEnabled(false);
    pdfWv.getSettings().setTextZoom(100);
    pdfWv.getSettings().setUseWideViewPort(false);
    pdfWv.getSettings().setLoadWithOverviewMode(false);
    pdfWv.setInitialScale(Math.round(100*density));
    // The render view must be attached to get a real layout. Index 0 puts it under the main
    // WebView, so it is laid out but covered.
    fl.addView(pdfWv,0,new FrameLayout.LayoutParams(W,H0)); // main WebView ke peeche, dikhta nahi
    pdfWv.setWebViewClient(new WebViewClient(){
      boolean done=false;
      @Override public void onPageFinished(WebView w,String u){
        // onPageFinished can fire more than once for one load. The flag makes sure writePdf runs
        // only once for each render WebView.
        if(done) return; done=true;
        w.postDelayed(()->{
          // The final height is the content height converted to px, plus 4, and never less than
          // one page (H0). The second delay gives the resized view time to lay out before it is
          // drawn.
          int H=Math.max(H0,Math.round(w.getContentHeight()*density)+4);
          w.setLayoutParams(new FrameLayout.LayoutParams(W,H));
          w.postDelayed(()->writePdf(w,W,H,H0,name,mob,cap),700);
        },500);
      }
    });
    pdfWv.loadDataWithBaseURL(HOME, html,"text/html","utf-8",null);
  }

  // Download/Timber Calculator me isi naam wali PDF dhoondhta hai
  Uri findPdf(String name){
    Cursor c=null;
    // The trailing % also matches stored paths that end with a slash. The first row found is
    // returned, and any query error gives null.
    try{ c=getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Downloads._ID},
      MediaStore.Downloads.DISPLAY_NAME+"=? AND "+MediaStore.Downloads.RELATIVE_PATH+" LIKE ?",
      new String[]{name,"Download/Timber Calculator%"},null);
      if(c!=null&&c.moveToFirst()) return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,c.getLong(0));
    }catch(Exception e){} finally{ if(c!=null) c.close(); }
    return null;
  }

  void writePdf(WebView w,int W,int H,int H0,String name,String mob,String cap){
    // WebView ko H0 oonche tukdon me bitmap par draw kar ke har tukda ek 595x842pt page par scale hota hai
    // A newer request has already removed and destroyed this render view (see makePdf).
    if(w!=pdfWv) return;
    String fn=name.replaceAll("[\\\\/:*?\"<>|]+","-")+".pdf";
    Uri u=null; android.graphics.pdf.PdfDocument doc=null; Bitmap pb=null;
    try{
      w.measure(View.MeasureSpec.makeMeasureSpec(W,View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H,View.MeasureSpec.EXACTLY));
      w.layout(0,0,W,H);
      doc=new android.graphics.pdf.PdfDocument();
      int npg=(int)Math.ceil(H/(double)H0);
      // Page count is the ceiling of H/H0, but a last slice under 40px is dropped rather than
      // given its own page. At density 1, H0 is 1124: H=2260 gives ceil(2.01)=3 pages, and the
      // 12px left over drops it to 2.
      if(npg>1 && H-(npg-1)*H0<40) npg--; // 40px se chhota bacha hissa alag page nahi banta
      // The bitmap width is capped at 1270px and everything is scaled by csc. At density 2.625,
      // W=2084, so CW=1270 and csc is about 0.609. Each page then scales by 595/CW, which is about
      // 0.469.
      final int CW=Math.min(W,1270); float csc=(float)CW/W; // bitmap ki chaudai 1270px tak seemit
      pb=Bitmap.createBitmap(CW,Math.round(H0*csc),Bitmap.Config.ARGB_8888);
      Canvas sc=new Canvas(pb); Paint fp=new Paint(Paint.FILTER_BITMAP_FLAG);
      for(int p=0;p<npg;p++){
        pb.eraseColor(Color.WHITE);
        // Shift the view up by p*H0 and clip to that one slice, so the shared bitmap only ever
        // holds page p. The bitmap is wiped white first because it is reused for every page.
        sc.save(); sc.scale(csc,csc); sc.translate(0,-p*H0); sc.clipRect(0,p*H0,W,(p+1)*H0);
        w.draw(sc); sc.restore();
        android.graphics.pdf.PdfDocument.Page pg=doc.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(595,842,p+1).create());
        Canvas c=pg.getCanvas();
        c.drawColor(Color.WHITE); float s=595f/CW; c.scale(s,s);
        c.drawBitmap(pb,0,0,fp);
        doc.finishPage(pg);
      }
      pb.recycle();
      ContentValues v=new ContentValues();
      v.put(MediaStore.Downloads.DISPLAY_NAME,fn); v.put(MediaStore.Downloads.MIME_TYPE,"application/pdf");
      v.put(MediaStore.Downloads.RELATIVE_PATH,"Download/Timber Calculator");
      // "wt" truncates the existing file before writing. If that open fails, ex is cleared and a
      // new entry is inserted instead.
      Uri ex=findPdf(fn);
      // same naam wali file ho to usi ko overwrite karo; na ho sake to nayi file banao
      if(ex!=null) try(OutputStream os=getContentResolver().openOutputStream(ex,"wt")){ doc.writeTo(os); }catch(Exception q){ ex=null; }
      if(ex!=null) u=ex;
      else {
        u=getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,v);
        if(u!=null) try(OutputStream os=getContentResolver().openOutputStream(u)){ doc.writeTo(os); }
      }
      doc.close();
    }catch(Exception e){ toast("⚠️ PDF: "+e.getMessage()); u=null; if(pb!=null) pb.recycle(); if(doc!=null) try{ doc.close(); }catch(Exception x){} }
    ((FrameLayout)w.getParent()).removeView(w); w.destroy(); pdfWv=null;
    // On failure, the save-only flag is reset so the next PDF request shares as usual.
    if(u==null){ pdfSaveOnly=false; return; }
    lastPdf=u; lastPdfName=fn;
    toast("✅ PDF सेव: Download/Timber Calculator/"+fn);
    // Backslashes and single quotes are removed so the name can sit inside the single-quoted JS
    // string below.
    String jn=fn.replace("\\","").replace("'","");
    wv.post(()->wv.evaluateJavascript("window.onPdfSaved&&onPdfSaved('"+jn+"')",null));
    if(pdfSaveOnly){ pdfSaveOnly=false; return; } // sirf "PDF डाउनलोड" tha — share chooser nahi
    sendUri(u,mob,cap);
  }

  // PDF ko sidha WhatsApp me bhejta hai (number ho to jid se us chat me) — na mile to chooser
  void sendUri(Uri u,String mob,String cap){
    Intent s=new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM,u);
    if(cap!=null&&!cap.isEmpty()) s.putExtra(Intent.EXTRA_TEXT,cap);
    s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Only digits are kept. A 10-digit number gets "91" put in front, making 12 digits, which
    // passes the jid check below.
    String num=mob==null?"":mob.replaceAll("\\D","");
    if(num.length()==10) num="91"+num;
    String[] waPkgs={"com.whatsapp","com.whatsapp.w4b"};
    // startActivity throws when the package is not installed. The package and jid are then cleared
    // so the next package, or the chooser, gets a plain intent.
    for(String pk:waPkgs){ try{ s.setPackage(pk); if(num.length()>=12) s.putExtra("jid",num+"@s.whatsapp.net"); startActivity(s); return; }catch(Exception e){ s.setPackage(null); s.removeExtra("jid"); } }
    try{ startActivity(Intent.createChooser(s,"📄 बिल PDF भेजें")); }catch(Exception e){ toast("Share app नहीं मिला"); }
  }

  /**
   * Safe to call from any thread. Bridge calls and the savePng threads use it.
   */
  void toast(String m){ runOnUiThread(()->android.widget.Toast.makeText(this,m,android.widget.Toast.LENGTH_LONG).show()); }

  // ── poora screen (immersive) mode ──
  void goFull(){
    // camera notch/punch-hole tak content dikhao
    if(Build.VERSION.SDK_INT>=28){
      android.view.WindowManager.LayoutParams lp=getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode=android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);
    }
    if(Build.VERSION.SDK_INT>=30){
      // status/nav bar chhupe rahein, swipe par kuch der dikhein
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController c=getWindow().getInsetsController();
      if(c!=null){ c.hide(WindowInsets.Type.statusBars()|WindowInsets.Type.navigationBars()); c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
    } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  // ── activity ko naye mode me nayi task ke roop me dobara kholta hai: "half" = screen ka aadha hissa, warna poora screen ──
  void relaunch(String newMode,String view){
    Intent i=new Intent(this,Main.class).putExtra(EXTRA_MODE,newMode).putExtra("ptc_view",view==null?"":view)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    ActivityOptions ao=ActivityOptions.makeBasic();
    if("half".equals(newMode)){
      Rect scr=new Rect();
      if(Build.VERSION.SDK_INT>=30) scr.set(getWindowManager().getMaximumWindowMetrics().getBounds());
      else{ DisplayMetrics dm=new DisplayMetrics(); getWindowManager().getDefaultDisplay().getRealMetrics(dm); scr.set(0,0,dm.widthPixels,dm.heightPixels); }
      int w=scr.width(),h=scr.height();
      // For example, a 2400x1080 landscape screen gives Rect(1200,0,2400,1080).
      Rect b=(w>h)?new Rect(w/2,0,w,h) : new Rect(0,h/2,w,h); // landscape me daayan aadha, portrait me neeche ka aadha
      ao.setLaunchBounds(b);
    } else {
      Rect r=new Rect();
      if(Build.VERSION.SDK_INT>=30) r.set(getWindowManager().getMaximumWindowMetrics().getBounds());
      else{ DisplayMetrics dm=new DisplayMetrics(); getWindowManager().getDefaultDisplay().getRealMetrics(dm); r.set(0,0,dm.widthPixels,dm.heightPixels); }
      ao.setLaunchBounds(r);
    }
    // The current task is removed first. NEW_TASK|MULTIPLE_TASK then forces the intent into a
    // separate new task.
    finishAndRemoveTask();
    startActivity(i,ao.toBundle());
    overridePendingTransition(0,0);
  }
  boolean notFull(){
    // Before API 30 there are no window metrics to compare, so this is always false there.
    if(!multi()||Build.VERSION.SDK_INT<30) return false;
    Rect a=getWindowManager().getCurrentWindowMetrics().getBounds(), m=getWindowManager().getMaximumWindowMetrics().getBounds();
    // The window counts as not full below 95% of the maximum width or 90% of the maximum height.
    return a.width()<m.width()*0.95 || a.height()<m.height()*0.9;
  }
  boolean multi(){ return isInMultiWindowMode()&&!isInPictureInPictureMode(); } // PiP ko multi-window nahi maante

  // "कम करें" → multi-window me full/half mode badlo
  void goMini(String view){ if(multi()){ relaunch("half".equals(winMode)?"full":"half",view); return; }
    // warna PiP me jao
    try{ if(Build.VERSION.SDK_INT>=26 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
      if(enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(10,16)).build())) return;
    }catch(Exception e){}
    moveTaskToBack(true); }        // PiP na ho sake to app peeche bhej do
  void goMiniPip(){ try{ if(Build.VERSION.SDK_INT>=26) enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(10,16)).build()); }catch(Exception e){} }

  // page ko PiP state batao (html par 'pip' class)
  @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig){
    super.onPictureInPictureModeChanged(inPip,newConfig);
    if(wv!=null) wv.evaluateJavascript("document.documentElement.classList.toggle('pip',"+inPip+")",null);
    // Leaving PiP restores immersive mode.
    if(!inPip) goFull(); // PiP se waapas → fir poora screen
  }
  @Override public void onWindowFocusChanged(boolean focused){ super.onWindowFocusChanged(focused); if(focused && !multi()) goFull(); }

  // apne host ki GET requests app ke assets/www se serve hoti hain
  WebResourceResponse local(WebResourceRequest req){
    Uri u=req.getUrl();
    // Returning null lets the WebView fetch other hosts and non-GET requests normally.
    if(!HOST.equals(u.getHost())||!"GET".equals(req.getMethod())) return null;
    // A path ending in "/" maps to its index.html. The leading "/" is then cut to form an asset
    // path.
    String p=u.getPath()==null?"/":u.getPath(); if(p.endsWith("/")) p+="index.html";
    p=p.substring(1); if(p.contains("..")) return null; // sirf assets/www ke andar
    try{
      InputStream in=getAssets().open("www/"+p);
      // The type comes from the extension only. Anything not listed is sent as octet-stream.
      String mime= p.endsWith(".html")?"text/html": p.endsWith(".png")?"image/png": p.endsWith(".jpg")?"image/jpeg": p.endsWith(".txt")?"text/plain":"application/octet-stream";
      WebResourceResponse r=new WebResourceResponse(mime,"utf-8",in);
      java.util.Map<String,String>h=new java.util.HashMap<>(); h.put("Cache-Control","no-cache"); r.setResponseHeaders(h);
      return r;
    }catch(Exception e){ return new WebResourceResponse("text/plain","utf-8",404,"Not Found",null,null); }
  }

  @Override protected void onCreate(Bundle s){
    super.onCreate(s);
    String mode=getIntent().getStringExtra(EXTRA_MODE);
    winMode = "half".equals(mode)?"half":"full"; // "half" ke alawa sab "full"
    // Only a fresh launch with no mode extra can relaunch. The relaunch carries mode "full", so
    // this branch cannot loop.
    if (s==null && mode==null && notFull()){ relaunch("full",""); return; } // split-screen me pehli baar khule to poore screen me dobara kholo
    boolean half="half".equals(mode);
    getWindow().setStatusBarColor(Color.parseColor(BG)); getWindow().setNavigationBarColor(Color.parseColor(BG));
    FrameLayout fl=new FrameLayout(this);
    // This must run before the first WebView is created, or only the visible part is drawn and PDF
    // pages beyond it come out blank.
    WebView.enableSlowWholeDocumentDraw(); // poora document draw ho (PDF ke liye)
    wv=new WebView(this); wv.setBackgroundColor(Color.parseColor("#fbf6ee"));
    fl.addView(wv,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(fl);
    // keyboard/notch jitni padding
    fl.setOnApplyWindowInsetsListener((v,ins)->{ if(Build.VERSION.SDK_INT>=30){ Insets ii=ins.getInsets(WindowInsets.Type.ime()|WindowInsets.Type.displayCutout()); v.setPadding(ii.left,ii.top,ii.right,ii.bottom); } else v.setPadding(ins.getSystemWindowInsetLeft(),ins.getSystemWindowInsetTop(),ins.getSystemWindowInsetRight(),ins.getSystemWindowInsetBottom()); return ins; });
    fl.setBackgroundColor(Color.parseColor(BG)); // padding wali jagah BG rang dikhe
    // ttsOk turns true only when the engine reports SUCCESS. speak() checks it before every use.
    tts=new TextToSpeech(this,st->ttsOk=(st==TextToSpeech.SUCCESS));
    if(!multi()) goFull();
    WebSettings ws=wv.getSettings();
    ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setAllowFileAccess(false); ws.setSupportMultipleWindows(false); ws.setTextZoom(100);
    ws.setUserAgentString(ws.getUserAgentString()+" TimberCalc/1.19.1"); // page app ko pehchan sake
    wv.setOverScrollMode(View.OVER_SCROLL_NEVER); // kinare ka overscroll glow band
    wv.addJavascriptInterface(new Bridge(),"PTCApp");
    wv.setWebViewClient(new WebViewClient(){
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
        Uri u=r.getUrl(); if(HOST.equals(u.getHost())) return false;           // hamari khud ki asset/links — WebView me hī
        try{ startActivity(new Intent(Intent.ACTION_VIEW,u)); }catch(Exception e){ toast("यह link नहीं खुला"); }
        return true;                                                          // baaki links bahar ki app me
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r){ return local(r); }
    });
    wv.setWebChromeClient(new WebChromeClient(){
      // logo ke liye sirf image picker kholo
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p){
        // A pending chooser callback is answered with null before being replaced, so the earlier
        // request still completes.
        if(fileCb!=null) fileCb.onReceiveValue(null); fileCb=cb;
        Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*");
        // Request code 71 is matched in onActivityResult.
        try{ startActivityForResult(Intent.createChooser(i,"Logo"),71); return true; }
        catch(Exception e){ fileCb=null; toast("फ़ोटो चुनने वाला app नहीं मिला"); return false; }
      }
      @Override public void onPermissionRequest(PermissionRequest r){
        // The mic request is parked in micReq until request code 72 comes back in
        // onRequestPermissionsResult.
        runOnUiThread(()->{ if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED) r.grant(r.getResources()); else{ micReq=r; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},72); } });
      }
      // page ke alert()/confirm() app ke apne dialog me
      @Override public boolean onJsAlert(WebView v,String u,String m,JsResult r){ new android.app.AlertDialog.Builder(Main.this).setTitle("🪵 Timber Calculator").setMessage(m).setCancelable(false).setPositiveButton("OK",(d,w)->r.confirm()).show(); return true; }
      @Override public boolean onJsConfirm(WebView v,String u,String m,JsResult r){ new android.app.AlertDialog.Builder(Main.this).setTitle("🪵 Timber Calculator").setMessage(m).setCancelable(true).setOnCancelListener(d->r.cancel()).setNegativeButton("रद्द / Cancel",(d,w)->r.cancel()).setPositiveButton("हाँ / OK",(d,w)->r.confirm()).show(); return true; }
    });
    String dv=getIntent().getStringExtra("ptc_view"); // relaunch ke baad kaunsa view khule
    if(s!=null) wv.restoreState(s); // rotation / background se lautne par purani state
    else {
      // A requested view goes in as "#skip=<view>". Half mode with no view uses a bare "#skip".
      String f=""; if(dv!=null&&!dv.isEmpty()) f="#skip="+dv; else if(half) f="#skip";
      wv.loadUrl(HOME+f);
    }
    // half mode me thodi der baad PiP
    if(half) wv.postDelayed(()->{ if(!multi()) goMiniPip(); },1500);
  }

  private PermissionRequest micReq;
  /**
   * evaluateJavascript hands back the result as a string, so only "1" means the page handled back.
   */
  @Override public void onBackPressed(){ if(wv==null){super.onBackPressed();return;} wv.evaluateJavascript("(window.__ptcBack&&window.__ptcBack())?1:0",v->{ if(!"1".equals(v)) finish(); }); } // pehle page ka __ptcBack, wo na sambhale to band karo
  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res){ if(code==72&&micReq!=null){ if(res.length>0&&res[0]==PackageManager.PERMISSION_GRANTED) micReq.grant(micReq.getResources()); else { micReq.deny(); toast("🎤 Mic की अनुमति नहीं मिली"); } micReq=null; return; } super.onRequestPermissionsResult(code,perms,res); }
  @Override protected void onActivityResult(int req,int res,Intent it){
    if(req==71&&fileCb!=null){ Uri[] r=WebChromeClient.FileChooserParams.parseResult(res,it); fileCb.onReceiveValue(r); fileCb=null; return; }
    super.onActivityResult(req,res,it);
  }
  @Override protected void onResume(){ super.onResume(); if(wv!=null) wv.onResume(); if(!multi() && !isInPictureInPictureMode()) goFull(); }
  // PiP me WebView chalta rahe — tab pause mat karo
  @Override protected void onPause(){ if(wv!=null && !isInPictureInPictureMode()) wv.onPause(); super.onPause(); }
  @Override protected void onDestroy(){ if(tts!=null)tts.shutdown(); super.onDestroy(); }
  @Override protected void onSaveInstanceState(Bundle b){ super.onSaveInstanceState(b); wv.saveState(b); }

  /**
   * JavaScript interface methods are called off the UI thread, so anything touching views or
   * starting activities is posted with runOnUiThread.
   */
  public class Bridge {
    /**
     * This matches the version suffix added to the user agent. Keep both in step.
     */
    @JavascriptInterface public String version(){ return "1.19.1"; }

    @JavascriptInterface public void shareText(String subject,String text){
      runOnUiThread(()->{ Intent s=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT,subject).putExtra(Intent.EXTRA_TEXT,text); try{ startActivity(Intent.createChooser(s,"📤 भेजें / Share")); }catch(Exception e){ toast("Share app नहीं मिला"); } });
    }

    @JavascriptInterface public void saveImage(String dataUrl,String name){
      // The decode and MediaStore write run on a new thread, and only the toast goes to the UI
      // thread.
      new Thread(()->{ Uri u=savePng(dataUrl,name); toast(u!=null?"✅ Gallery में सेव: Pictures/Timber Calculator":"⚠️ सेव नहीं हुआ"); }).start();
    }

    @JavascriptInterface public void shareImage(String dataUrl,String name,boolean wa){
      new Thread(()->{ Uri u=savePng(dataUrl,name); runOnUiThread(()->{
        if(u==null){ toast("⚠️ Poster नहीं बना"); return; }
        Intent s=new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,u); s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(wa){ for(String pk:new String[]{"com.whatsapp","com.whatsapp.w4b"}){ try{ s.setPackage(pk); startActivity(s); return; }catch(Exception e){ s.setPackage(null); } } }
        try{ startActivity(Intent.createChooser(s,"📤 Poster भेजें")); }catch(Exception e){ toast("Share app नहीं मिला"); }
      });}).start();
    }

    @JavascriptInterface public void print(String jobName){
      runOnUiThread(()->{ try{ PrintManager pm=(PrintManager)getSystemService(PRINT_SERVICE);
        pm.print(jobName, wv.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
      }catch(Exception e){ toast("⚠️ Print: "+e.getMessage()); } });
    }

    // ── bill HTML ko PDF bana ke share karo ──
    @JavascriptInterface public void sharePdf(String html,String name,String mob,String cap){
      runOnUiThread(()->makePdf(html,name,mob,cap));
    }

    // sirf save karo — share chooser nahi
    @JavascriptInterface public void savePdf(String html,String name){
      // The flag is read and cleared in writePdf after saving, and then sharing is skipped.
      runOnUiThread(()->{ pdfSaveOnly=true; makePdf(html,name,"",""); });
    }
    // aakhri bani PDF dobara bhejo
    @JavascriptInterface public boolean shareLastPdf(String mob,String cap){
      // Returns false when no PDF has been saved in this activity instance.
      if(lastPdf==null) return false;
      runOnUiThread(()->sendUri(lastPdf,mob,cap));
      return true;
    }
    @JavascriptInterface public boolean canPdf(){ return Build.VERSION.SDK_INT>=29; }

    // base64 file ko Download/Timber Calculator me save kar ke share karo (viaDrive = pehle Google Drive app)
    @JavascriptInterface public void shareFile(String name,String mime,String b64,boolean viaDrive){
      try{ byte[] b=android.util.Base64.decode(b64,android.util.Base64.DEFAULT); String fn=name.replaceAll("[\\\\/:*?\"<>|]","-"); if(Build.VERSION.SDK_INT<29){ toast("⚠️ यह सुविधा Android 10+ पर चलती है"); return; }
        ContentValues v=new ContentValues(); v.put(MediaStore.Downloads.DISPLAY_NAME,fn); v.put(MediaStore.Downloads.MIME_TYPE,mime); v.put(MediaStore.Downloads.RELATIVE_PATH,"Download/Timber Calculator");
        Uri u=getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,v); try(OutputStream os=getContentResolver().openOutputStream(u)){ os.write(b); }
        runOnUiThread(()->{ Intent s=new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM,u).putExtra(Intent.EXTRA_TITLE,fn); s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          // If the package named in drive is missing, this falls through to the chooser after the
          // toast.
          if(viaDrive){ Intent drive=new Intent(s); drive.setPackage("com.google.android.apps.docs"); try{ startActivity(drive); return; }catch(Exception e){ toast("Google Drive app नहीं मिली — कोई और app चुनें"); } } else toast("✅ सेव: Download/Timber Calculator");
          try{ startActivity(Intent.createChooser(s,"☁️ बैकअप भेजें / Send backup")); }catch(Exception e){ toast("Share app नहीं मिला"); } });
      }catch(Exception e){ toast("⚠️ बैकअप नहीं बना: "+e.getMessage()); }
    }
    @JavascriptInterface public void exit(){ runOnUiThread(()->finishAndRemoveTask()); }
    @JavascriptInterface public void minimize(){ runOnUiThread(()->goMini("")); }
    @JavascriptInterface public void minimizeAt(String view){ runOnUiThread(()->goMini(view)); } // view = relaunch ke baad kaunsa view khule
    @JavascriptInterface public String mode(){ return winMode; }                 // "full" ya "half"

    // ── lang jaise "hi-IN"; country na ho to "IN" ──
    @JavascriptInterface public void speak(String text,String lang,float rate){
      runOnUiThread(()->{ if(!ttsOk){ toast("आवाज़ (TTS) तैयार नहीं — Settings → Text-to-speech देखें"); return; }
        // "hi-IN" gives Locale("hi","IN"), and a bare "hi" also gets "IN". stop() and QUEUE_FLUSH
        // drop any speech still playing.
        tts.stop(); String[] L=lang.split("-"); tts.setLanguage(new Locale(L[0],L.length>1?L[1]:"IN"));
        tts.setSpeechRate(rate); tts.speak(text,TextToSpeech.QUEUE_FLUSH,null,"t"); });
    }
  }
}
