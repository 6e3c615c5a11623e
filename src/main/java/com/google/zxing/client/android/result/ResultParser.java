package com.google.zxing.client.android.result;

/**
 * Base of the parsers in this package: each reads a scanned Result into a ParsedResult, or gives
 * null when the Result is not of its kind.
 */
public abstract class ResultParser {
}
