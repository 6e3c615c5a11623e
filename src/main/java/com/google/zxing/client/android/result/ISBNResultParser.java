/*
 * Accepts a decoded barcode as an ISBN only when it is EAN-13 text of 13 characters starting with
 * 978 or 979; otherwise it returns null.
 */
package com.google.zxing.client.android.result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class ISBNResultParser extends ResultParser {

  private ISBNResultParser() {
    // do nothing
  }

  public static ISBNParsedResult parse(Result result) {
    ISBNParsedResult resultado = null;
	  BarcodeFormat format = result.getBarcodeFormat();
	    if (BarcodeFormat.EAN_13.equals(format)) {
	      String rawText = result.getText();
	      if (rawText != null) { 
	    	  // "9780306406157" passes, while a 13-digit code starting with 400 returns null.
	    	  if (rawText.length() == 13 && (rawText.startsWith("978") || rawText.startsWith("979"))){
	    	      resultado=new ISBNParsedResult(rawText);}
	      
	      }
	    }
	    return resultado;
  }

  
}
