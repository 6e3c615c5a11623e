/*
 * Parses "urlto:" or "URLTO:" text into a URIParsedResult. The title is the text before the next
 * colon and the uri is the rest; the result is null when the prefix or that colon is missing.
 */
package com.google.zxing.client.android.result;

import com.google.zxing.Result;

/**
 * <p>Parses results of the form "urlto:[title]:uri" (or "URLTO:...").</p>
 */
 final class URLTOResultParser {

  private URLTOResultParser() {
    // do nothing
  }

  public static URIParsedResult parse(Result result) {
	    URIParsedResult resultado = null;
	    String rawText = result.getText();
	    if (rawText != null &&(rawText.startsWith("urlto:") || rawText.startsWith("URLTO:"))) {
				String title = null;
				// The search starts at index 6 to skip the prefix's own colon, so "urlto:ab:cd"
				// gives title "ab" and uri "cd", while "urlto::cd" leaves the title null.
				int titleEnd = rawText.indexOf(':', 6);
				if (titleEnd >= 0) {
					if (titleEnd > 6) {
						title = rawText.substring(6, titleEnd);
					}
					final String uri = rawText.substring(titleEnd + 1);
					resultado = new URIParsedResult(uri, title);
				}
				
			}
	    
	    return resultado;
	  }
  }
