/*
 * Checks that ISBNResultParser accepts only 13-digit EAN-13 reads that begin with 978 or 979, and
 * that URLTOResultParser splits a case-insensitive urlto prefix into an optional title and a URI.
 */
package com.google.zxing.client.android.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;

public class ResultParsersTest {

	/**
	 * Only the text and the format are set; the raw bytes and result points are null.
	 */
	private static Result leido(String texto, BarcodeFormat formato) {
		return new Result(texto, null, null, formato);
	}

	@Test
	public void unEan13Con978o979EsUnIsbn() {
		assertEquals("9780201633610", ISBNResultParser.parse(leido("9780201633610", BarcodeFormat.EAN_13)).getISBN());
		assertEquals("9791032305690", ISBNResultParser.parse(leido("9791032305690", BarcodeFormat.EAN_13)).getISBN());
		// The 841 prefix is neither 978 nor 979.
		assertNull(ISBNResultParser.parse(leido("8412345678905", BarcodeFormat.EAN_13)));
		// Twelve digits are too few.
		assertNull(ISBNResultParser.parse(leido("978020163361", BarcodeFormat.EAN_13)));
		// The same digits read as a QR code give null.
		assertNull(ISBNResultParser.parse(leido("9780201633610", BarcodeFormat.QR_CODE)));
	}

	@Test
	public void urltoDaLaUriYElTituloSiLoHay() {
		URIParsedResult r = URLTOResultParser.parse(leido("urlto:Portal:http://puertas.example/a", BarcodeFormat.QR_CODE));
		assertEquals("http://puertas.example/a", r.getURI());
		assertEquals("Portal", r.getTitle());
		// The uppercase prefix is accepted, and an empty title comes back as null.
		r = URLTOResultParser.parse(leido("URLTO::http://puertas.example/a", BarcodeFormat.QR_CODE));
		assertEquals("http://puertas.example/a", r.getURI());
		assertNull(r.getTitle());
		// With no colon after the title, there is no URI, so the result is null.
		assertNull(URLTOResultParser.parse(leido("urlto:sin-uri", BarcodeFormat.QR_CODE)));
		assertNull(URLTOResultParser.parse(leido("http://puertas.example/a", BarcodeFormat.QR_CODE)));
	}
}
