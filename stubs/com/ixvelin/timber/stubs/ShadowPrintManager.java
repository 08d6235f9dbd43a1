// Stand-in for the print service, which Robolectric lacks: it takes the print job and keeps its name and attributes.
package com.ixvelin.timber.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  public String jobName; public PrintAttributes attributes;

  /**
   * Only records the job; unlike the real print service, it never calls the adapter.
   */
  @Implementation protected PrintJob print(String name,PrintDocumentAdapter a,PrintAttributes attrs){
    jobName=name; attributes=attrs; return null;
  }
}
