/*
 * Tests adding doors and handling their PINs against the simulated Bluetooth door. It covers the
 * typed-code add path and the checks the add and manual-code screens make before going further. It
 * also covers setting the first PIN on a factory door and fixing a key whose PIN differs from the
 * door's. The door's PIN and opening count, the key file and aux are what the tests inspect.
 */
package com.evrilio.EvrilioOpenDoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import puerta.Puerta;

@RunWith(RobolectricTestRunner.class)
public class PuertasBluetoothTest extends Telefono {

	private final Puerta garaje = new Puerta("20:16:05:1A:2B:3C", "4f2a9", "000000012345");

	@Test
	public void agregaUnaPuertaConElCodigoTecleado() throws Exception {
		main = arrancar();
		agregar(main, "Garaje", garaje);

		assertMensaje(R.string.puerta_add);
		assertEquals(Collections.singletonList("Garaje"), puertas(main));
		assertEquals(Collections.singletonList("Garaje"), aux());
		// This means characters 4 to 8 of the new key are 78560, even though no PIN was set on the
		// door in this test.
		assertTrue(llave("Garaje").startsWith(llave("Garaje").substring(0, 4) + "78560"));
	}

	@Test
	public void agregarRechazaLoQueLaPantallaComprueba() throws Exception {
		main = arrancar();
		pulsar(main, R.string.agregar_puerta);
		AgregarPuerta agregar = abrir(main);
		pulsar(agregar, R.string.insertar_codigo);
		// With no name, the manual-code screen is not reached and intro_nombre is shown.
		assertMensaje(R.string.intro_nombre);

		escribir(agregar, R.id.edit_nombre_puerta, "Garaje");
		pulsar(agregar, R.string.insertar_codigo);
		AgregarCodigoManual manual = abrir(agregar);
		pulsar(manual, R.string.aceptar);
		assertMensaje(R.string.intro_serie_auk);
		String etiqueta = garaje.etiqueta();
		// Character 7 of the label is swapped for x, so the manual screen answers error_op_auk and
		// stays open.
		escribir(manual, R.id.edit_aukmanual, etiqueta.substring(0, 7) + "x" + etiqueta.substring(8, 18));
		escribir(manual, R.id.edit_nroserie, etiqueta.substring(18));
		pulsar(manual, R.string.aceptar);
		assertMensaje(R.string.error_op_auk);
		assertFalse(manual.isFinishing());

		teclearCodigo(manual, garaje, agregar);
		devolver(agregar, main);
		pulsar(main, R.string.agregar_puerta);
		agregar = abrir(main);
		escribir(agregar, R.id.edit_nombre_puerta, "Garaje");
		pulsar(agregar, R.string.insertar_codigo);
		// The same name a second time: the code goes through, but the add screen answers
		// nombre_existe, stays open, and aux still holds a single Garaje.
		teclearCodigo(abrir(agregar), garaje, agregar);
		assertMensaje(R.string.nombre_existe);
		assertFalse(agregar.isFinishing());
		assertEquals(Collections.singletonList("Garaje"), aux());
	}

	/**
	 * Set by each test that starts the app; primerPin fills it in.
	 */
	private BlueActio main;

	/** Adds the factory door in range and taps its row: the door asks for its first PIN. */
	private PinConfiguracion primerPin() throws Exception {
		garaje.ponerEnRango();
		main = arrancar();
		agregar(main, "Garaje", garaje);
		fila(main, "Garaje").performClick();
		return abrir(main);
	}

	@Test
	public void unaPuertaDeFabricaPideSuPrimerPinYLuegoAbre() throws Exception {
		PinConfiguracion conf = primerPin();
		// Nothing is opened while the first PIN is still being asked for.
		assertEquals(0, garaje.aperturas());
		escribir(conf, R.id.edit_pin_nuevo_conf, "1357");
		escribir(conf, R.id.edit_confirmacion_pin_conf, "1357");
		esperarConexion();
		pulsar(conf, R.string.insertar_codigo);
		teclearCodigo(abrir(conf), garaje, conf);
		devolver(conf, main);

		// The typed 1357 is stored zero-padded to five digits, in the door and in the key.
		assertEquals("01357", garaje.pin());
		assertEquals("01357", llave("Garaje").substring(4, 9));
		assertMensaje(R.string.mensaje_pin);

		esperarConexion();
		fila(main, "Garaje").performClick();
		// With the PIN set, tapping the row opens the door; the opening is counted by polling.
		esperar(() -> garaje.aperturas() == 1);
	}

	@Test
	public void elPrimerPinSeCompruebaAntesDeIrALaPuerta() throws Exception {
		PinConfiguracion conf = primerPin();
		// Each row holds the new PIN, its confirmation and the name of the expected message. The
		// cases are an empty field, a mismatch and a three-digit PIN, and each is refused without
		// starting any activity.
		for (String[] pines : Arrays.asList(new String[] {"", "1357", "todos_campos"},
				new String[] {"1357", "2468", "error_pin_nuevo"}, new String[] {"123", "123", "pin_nuevo_4"})) {
			escribir(conf, R.id.edit_pin_nuevo_conf, pines[0]);
			escribir(conf, R.id.edit_confirmacion_pin_conf, pines[1]);
			pulsar(conf, R.string.insertar_codigo);
			// The message is looked up by its resource name, and that name doubles as the assert's
			// failure text.
			assertEquals(pines[2], app.getString(app.getResources().getIdentifier(pines[2], "string", app.getPackageName())), mensaje());
			assertEquals(null, shadowOf(conf).peekNextStartedActivityForResult());
		}
		assertEquals(null, garaje.pin());
	}

	@Test
	public void unPinEquivocadoEnLaLlaveSeCorrigeYLaPuertaAbre() throws Exception {
		// The door holds 24680, while agregar writes 78560 into the key, so tapping the row opens
		// CambiarPinUsuario.
		garaje.conPin("24680").ponerEnRango();
		main = arrancar();
		agregar(main, "Garaje", garaje);

		fila(main, "Garaje").performClick();
		CambiarPinUsuario cambiar = abrir(main);
		String antes = llave("Garaje");
		pulsar(cambiar, R.string.cambiar);
		assertMensaje(R.string.todos_campos);
		assertFalse(cambiar.isFinishing());
		// An empty form leaves the key file byte for byte as it was.
		assertEquals(antes, llave("Garaje"));
		escribir(cambiar, R.id.edit_nuevo_pin, "24680");
		escribir(cambiar, R.id.edit_confirmacion_pin, "24680");
		pulsar(cambiar, R.string.cambiar);
		devolver(cambiar, main);
		assertEquals("24680", llave("Garaje").substring(4, 9));
		assertMensaje(R.string.pin_cambiado_ok);

		esperarConexion();
		fila(main, "Garaje").performClick();
		esperar(() -> garaje.aperturas() == 1);
	}
}
