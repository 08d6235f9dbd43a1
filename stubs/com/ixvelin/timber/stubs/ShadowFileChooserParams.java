// Stand-in for the WebView's file-chooser result parser, which Robolectric leaves to a WebView provider it lacks:
// an OK result's data Uri becomes the array, anything else null.
package com.ixvelin.timber.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation protected static Uri[] parseResult(int resultCode,Intent data){
    return resultCode==Activity.RESULT_OK&&data!=null&&data.getData()!=null ? new Uri[]{data.getData()} : null;
  }
}
