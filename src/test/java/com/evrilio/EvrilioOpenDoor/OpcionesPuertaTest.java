/*
 * Drives the door options through the app's real screens on the phone that Telefono sets up. The
 * tests cover adding by QR, setting the first PIN by QR, changing the PIN, reset, rename, delete
 * with confirmation, reordering by drag and the about dialog. Each step builds the next activity
 * with abrir and passes results back with devolver, from child to parent in back-stack order. The
 * simulated Puerta garaje and the key files under LLAVES are checked after each change.
 */
package com.evrilio.EvrilioOpenDoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.zxing.client.android.CaptureActivity;

import puerta.Puerta;

@RunWith(RobolectricTestRunner.class)
public class OpcionesPuertaTest extends Telefono {

	/**
	 * JUnit makes a new test object for each test, so every test starts with a fresh simulated
	 * door.
	 */
	private final Puerta garaje = new Puerta("20:16:05:1A:2B:3C", "4f2a9", "000000012345");

	private BlueActio main;
	private EditarPuerta editar;

	/** Adds the door (its PIN 24680, in range), opens its options by the row's arrow and taps boton. */
	private <T extends Activity> T opcion(int boton) throws Exception {
		garaje.conPin("24680").ponerEnRango();
		main = arrancar();
		agregar(main, "Garaje", garaje);
		// Child 1 of the row is taken as the arrow that leads to the door's options, not the row
		// itself.
		fila(main, "Garaje").getChildAt(1).performClick();
		editar = abrir(main);
		pulsar(editar, boton);
		// Deleting asks in a dialog instead of starting an activity, so there is nothing to build
		// and null is returned.
		return boton == R.string.borrar_puerta ? null : abrir(editar);
	}

	@Test
	public void agregaPorQrYConfiguraElPrimerPinPorQr() throws Exception {
		garaje.ponerEnRango();
		main = arrancar();
		pulsar(main, R.string.agregar_puerta);
		AgregarPuerta agregar = abrir(main);
		escribir(agregar, R.id.edit_nombre_puerta, "Garaje");
		pulsar(agregar, R.string.escanear_QR);
		// Only the first 10 characters of the label are scanned, so the add screen shows intro_QR
		// and stays open.
		escanear(agregar, garaje.etiqueta().substring(0, 10));
		assertMensaje(R.string.intro_QR);
		assertFalse(agregar.isFinishing());
		pulsar(agregar, R.string.escanear_QR);
		CaptureActivity captura = abrir(agregar);
		// A blank frame holds no code, so the capture screen keeps waiting for a later frame.
		fotograma(captura, null);
		assertFalse(captura.isFinishing());
		fotograma(captura, garaje.etiqueta());
		// Results go back in stack order: from the capture screen to the add screen, then from the
		// add screen to the main screen.
		devolver(captura, agregar);
		devolver(agregar, main);
		assertMensaje(R.string.puerta_add);
		assertEquals(Collections.singletonList("Garaje"), puertas(main));

		fila(main, "Garaje").performClick();
		PinConfiguracion conf = abrir(main);
		escribir(conf, R.id.edit_pin_nuevo_conf, "97531");
		escribir(conf, R.id.edit_confirmacion_pin_conf, "97531");
		// Before talking to the door again, the test waits until the previous Bluetooth connection
		// is over.
		esperarConexion();
		pulsar(conf, R.string.escanear_codigo);
		escanear(conf, garaje.etiqueta().substring(0, 10));
		assertMensaje(R.string.error_QR);
		pulsar(conf, R.string.escanear_codigo);
		escanear(conf, garaje.etiqueta());
		devolver(conf, main);
		assertEquals("97531", garaje.pin());
		// Characters 4 to 8 of the key file hold the five-digit PIN.
		assertEquals("97531", llave("Garaje").substring(4, 9));
	}

	@Test
	public void cambiaElPinDeLaPuertaYRechazaUnPinActualEquivocado() throws Exception {
		CambiarPinPuerta cambiar = opcion(R.string.cambiar_pin_puerta);

		escribir(cambiar, R.id.edit_pin_actual, "99999");
		escribir(cambiar, R.id.edit_pin_nuevo, "1122");
		escribir(cambiar, R.id.edit_confirmacion_pin, "1122");
		pulsar(cambiar, R.string.escanear_codigo);
		escanear(cambiar, garaje.etiqueta());
		// The current-PIN check comes back from the door later, so the test polls for
		// error_pin_actual; the door keeps 24680.
		esperar(() -> app.getString(R.string.error_pin_actual).equals(mensaje()));
		assertEquals("24680", garaje.pin());

		escribir(cambiar, R.id.edit_pin_actual, "24680");
		esperarConexion();
		pulsar(cambiar, R.string.escanear_codigo);
		escanear(cambiar, garaje.etiqueta());
		devolver(cambiar, editar);
		devolver(editar, main);
		// The four-digit 1122 is stored zero-padded as 01122, both in the door and in the key
		// file.
		assertEquals("01122", garaje.pin());
		assertEquals("01122", llave("Garaje").substring(4, 9));
		assertMensaje(R.string.mensaje_pin);
	}

	@Test
	public void resetDejaLaPuertaComoDeFabrica() throws Exception {
		ResetPuerta reset = opcion(R.string.reset_puerta);
		escribir(reset, R.id.edit_pin_actual, "24680");
		pulsar(reset, R.string.escanear_codigo);
		escanear(reset, garaje.etiqueta());

		// Reset finishes on its own once the door answers, which leaves the door with no PIN.
		esperar(reset::isFinishing);
		assertMensaje(R.string.reset_exito);
		assertNull(garaje.pin());
		devolver(reset, editar);
		devolver(editar, main);
		assertMensaje(R.string.mensaje_reset);
	}

	@Test
	public void renombraLaPuertaYExigeUnNombre() throws Exception {
		CambiarNombre renombrar = opcion(R.string.cambiar_nombre_puerta);
		assertEquals("Garaje", ((TextView) renombrar.findViewById(R.id.edit_nombre_anterior)).getText().toString());

		// An empty new name is refused with nombre_obligatorio.
		pulsar(renombrar, R.string.cambiar);
		assertMensaje(R.string.nombre_obligatorio);
		assertFalse(renombrar.isFinishing());

		// Casa.key now exists, so renaming to Casa fails with error_renomrar followed by the old
		// name, and the empty Casa.key keeps length 0.
		llaves(null, "Casa.key");
		escribir(renombrar, R.id.edit_nombre_nuevo, "Casa");
		pulsar(renombrar, R.string.cambiar);
		assertEquals(app.getString(R.string.error_renomrar) + " Garaje", mensaje());
		assertFalse(renombrar.isFinishing());
		assertEquals(0, new File(LLAVES, "Casa.key").length());

		escribir(renombrar, R.id.edit_nombre_nuevo, "Portal");
		pulsar(renombrar, R.string.cambiar);
		devolver(renombrar, editar);
		devolver(editar, main);
		assertMensaje(R.string.puerta_renombrada);
		assertEquals(Collections.singletonList("Portal"), puertas(main));
		// A successful rename also updates the order in aux and removes Garaje.key.
		assertEquals(Collections.singletonList("Portal"), aux());
		assertFalse(new File(LLAVES, "Garaje.key").exists());
	}

	@Test
	public void borraLaPuertaSoloSiSeConfirma() throws Exception {
		opcion(R.string.borrar_puerta);
		// The negative button cancels the delete: the options screen stays open and the key stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(editar.isFinishing());
		assertTrue(new File(LLAVES, "Garaje.key").exists());

		// Broadcasts are cleared first, so index 0 below is the one the deletion sends: a widget
		// update addressed to MyWidget.
		shadowOf(app).clearBroadcastIntents();
		pulsar(editar, R.string.borrar_puerta);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		devolver(editar, main);
		assertTitulo(R.string.puerta_borrada);
		assertFalse(new File(LLAVES, "Garaje.key").exists());
		assertEquals(Collections.emptyList(), aux());
		assertEquals(Collections.emptyList(), puertas(main));
		Intent aviso = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, aviso.getAction());
		assertEquals(MyWidget.class.getName(), aviso.getComponent().getClassName());
	}

	/**
	 * Sends a down event at the centre of visible row fila, then a move and an up at xFinal on the
	 * centre of row filaFinal. An xFinal outside 0 to the width makes the release count as off the
	 * edge.
	 */
	private static void arrastrar(ListView lista, int fila, float xFinal, int filaFinal) {
		View desde = lista.getChildAt(fila);
		View hasta = lista.getChildAt(filaFinal);
		long t = SystemClock.uptimeMillis();
		float x = lista.getWidth() / 2f;
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, (desde.getTop() + desde.getBottom()) / 2f, 0));
		float y = (hasta.getTop() + hasta.getBottom()) / 2f;
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, xFinal, y, 0));
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, xFinal, y, 0));
		idle();
	}

	@Test
	public void organizaArrastrandoYGuardaElOrden() throws Exception {
		llaves(Arrays.asList("Casa", "Oficina", "Trastero"), "Casa.key", "Oficina.key", "Trastero.key");
		main = arrancar();
		pulsar(main, R.string.organizar);
		Lista organizar = abrir(main);
		ListView lista = organizar.getListView();
		idle();

		// Dropping row 0 on row 2 turns [Casa, Oficina, Trastero] into [Oficina, Trastero, Casa].
		// Releasing row 0 at x -20 then removes Oficina, which leaves [Trastero, Casa].
		arrastrar(lista, 0, lista.getWidth() / 2f, 2);
		arrastrar(lista, 0, -20, 0);
		pulsar(organizar, R.string.guardar);
		devolver(organizar, main);

		assertTitulo(R.string.puertas_organizadas);
		assertEquals(Arrays.asList("Trastero", "Casa"), aux());
		assertEquals(Arrays.asList("Trastero", "Casa"), puertas(main));
	}

	@Test
	public void acercaDeAbreLaWebYLlama() throws Exception {
		main = arrancar();
		pulsar(main, R.string.acerca_de);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertTitulo(R.string.acerca);

		dialogo.findViewById(R.id.web).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.puertas.example/"), web.getData());

		// The negative button starts a call intent with a tel URI, not a dismissal only.
		dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Intent llamada = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel", llamada.getData().getScheme());
	}
}
