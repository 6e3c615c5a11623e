/*
 * Holds a URI and an optional title under the URI result type. The display text is assembled as
 * the title and then the URI through ParsedResult's maybeAppend.
 */
package com.google.zxing.client.android.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * A URI with an optional title.
 */
public final class URIParsedResult extends ParsedResult {

  private final String uri;
  private final String title;

  public URIParsedResult(String uri, String title) {
    super(ParsedResultType.URI);
    this.uri = uri;
    this.title = title;
  }

  public String getURI() {
    return uri;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public String getDisplayResult() {
    // 30 is only the builder's starting capacity; it grows for longer text.
    StringBuilder result = new StringBuilder(30);
    maybeAppend(title, result);
    maybeAppend(uri, result);
    return result.toString();
  }
}
