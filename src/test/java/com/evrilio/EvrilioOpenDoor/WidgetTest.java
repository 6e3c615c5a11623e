/*
 * Tests the home-screen widget. It is created on Robolectric's AppWidgetManager, and every tap
 * starts UpdateWidgetService, which the test then builds and runs itself. The widget shows one
 * door name, steps through the aux order in a circle with izq and drch, and the abrir button opens
 * the door it shows.
 */
package com.evrilio.EvrilioOpenDoor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import puerta.Puerta;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends Telefono {

	private ShadowAppWidgetManager pantallaDeInicio;
	private int widget;

	/** Runs the service that the widget started last, as the system does. */
	private void servicio() throws InterruptedException {
		esperar(() -> shadowOf(app).peekNextStartedService() != null);
		Intent orden = shadowOf(app).getNextStartedService();
		// Runs the captured intent through onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(UpdateWidgetService.class, orden).create().startCommand(0, 1);
		idle();
	}

	private String muestra() {
		return ((TextView) pantallaDeInicio.getViewFor(widget).findViewById(R.id.text)).getText().toString();
	}

	private void pulsar(int boton) throws InterruptedException {
		pantallaDeInicio.getViewFor(widget).findViewById(boton).performClick();
		servicio();
	}

	private void ponerWidget() throws InterruptedException {
		pantallaDeInicio = shadowOf(AppWidgetManager.getInstance(app));
		widget = pantallaDeInicio.createWidget(MyWidget.class, R.layout.widget_layout);
		servicio();
	}

	@Test
	public void sinPuertasLoDice() throws Exception {
		ponerWidget();
		assertEquals(app.getString(R.string.no_hay_puertas), muestra());
	}

	@Test
	public void recorreLasPuertasEnCirculoYAbreLaQueMuestra() throws Exception {
		Puerta garaje = new Puerta("20:16:05:1A:2B:3C", "4f2a9", "000000012345").conPin("78560").ponerEnRango();
		BlueActio main = arrancar();
		agregar(main, "Garaje", garaje);
		// Casa and Oficina are empty key files added after Garaje, and aux is set to Garaje, Casa,
		// Oficina.
		llaves(Arrays.asList("Garaje", "Casa", "Oficina"), "Casa.key", "Oficina.key");

		ponerWidget();
		assertEquals("Garaje", muestra());
		// From the first door, izq wraps to the last one, Oficina. Two drch taps from Garaje pass
		// Casa and reach Oficina, and one more wraps back to Garaje.
		pulsar(R.id.izq);
		assertEquals("Oficina", muestra());
		pulsar(R.id.drch);
		assertEquals("Garaje", muestra());
		pulsar(R.id.drch);
		pulsar(R.id.drch);
		assertEquals("Oficina", muestra());
		pulsar(R.id.drch);
		assertEquals("Garaje", muestra());

		pulsar(R.id.abrir);
		esperar(() -> garaje.aperturas() == 1);
		// Besides the opening count, the app shows the puerta_abriendo toast.
		esperar(() -> app.getString(R.string.puerta_abriendo).equals(ShadowToast.getTextOfLatestToast()));
	}
}
