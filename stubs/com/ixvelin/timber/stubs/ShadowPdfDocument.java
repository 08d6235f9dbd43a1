// Stand-in for the phone's PDF renderer: Robolectric's PdfDocument has no natives. These five let the app's own
// PdfDocument code run; writeTo gives a small valid PDF with one empty page per finished page, at that page's size.
package com.ixvelin.timber.stubs;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  @RealObject PdfDocument real;

  /**
   * Every document gets the same fixed handle 1, where the real PdfDocument gets a separate native
   * document for each.
   */
  @Implementation protected long nativeCreateDocument(){ return 1; }
  // a canvas that Robolectric's canvas registry knows; Page.finish releases it
  @Implementation protected static long nativeStartPage(long doc,int w,int h,int l,int t,int r,int b){ return new Canvas().getNativeCanvasWrapper(); }
  @Implementation protected void nativeFinishPage(long doc){}
  @Implementation protected void nativeClose(long doc){}

  /**
   * Only the page sizes are written out. Nothing drawn on a page's canvas reaches the output,
   * unlike the real PdfDocument, which writes the drawn content.
   */
  @Implementation protected void nativeWriteTo(long doc,OutputStream out,byte[] chunk) throws IOException {
    List<PdfDocument.PageInfo> pages=real.getPages();
    StringBuilder b=new StringBuilder("%PDF-1.4\n"), kids=new StringBuilder();
    List<Integer> at=new ArrayList<>();
    for(int i=0;i<pages.size();i++) kids.append(3+i).append(" 0 R ");
    obj(b,at,"<< /Type /Catalog /Pages 2 0 R >>");
    obj(b,at,"<< /Type /Pages /Kids ["+kids+"] /Count "+pages.size()+" >>");
    for(PdfDocument.PageInfo p:pages) obj(b,at,"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "+p.getPageWidth()+" "+p.getPageHeight()+"] >>");
    int xref=b.length();
    b.append("xref\n0 ").append(at.size()+1).append("\n0000000000 65535 f \n");
    for(int o:at) b.append(String.format("%010d 00000 n \n",o));
    b.append("trailer\n<< /Size ").append(at.size()+1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    out.write(b.toString().getBytes(StandardCharsets.US_ASCII));
  }

  static void obj(StringBuilder b,List<Integer> at,String body){
    at.add(b.length()); b.append(at.size()).append(" 0 obj\n").append(body).append("\nendobj\n");
  }
}
