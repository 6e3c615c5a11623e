/*
 * Checks the start screen as reached from the launcher intent: its title, that the key folder gets
 * created, and which doors it lists. Only files ending in .key count as doors, and they are listed
 * without the extension. When aux exists, its order is used and only names that also have a key
 * file are shown.
 */
package com.evrilio.EvrilioOpenDoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest extends Telefono {

	@Test
	public void arrancaDesdeElManifiestoYListaLasLlaves() throws Exception {
		BlueActio main = arrancar();
		assertEquals(app.getString(R.string.label_home), main.getTitle());
		assertTrue(LLAVES.isDirectory());
		assertEquals(Collections.emptyList(), puertas(main));

		llaves(null, "Casa.key", "Oficina.key", "notas.txt");
		List<String> listadas = puertas(arrancar());
		// Without aux no order is asserted, so the names are sorted before comparing.
		Collections.sort(listadas);
		assertEquals(Arrays.asList("Casa", "Oficina"), listadas);
	}

	@Test
	public void conAuxListaEnSuOrdenYSoloLasLlavesQueExisten() throws Exception {
		llaves(Arrays.asList("Oficina", "Borrada", "Casa"), "Casa.key", "Oficina.key", "Trastero.key");
		// Borrada has no key file, and Trastero has a key but is not in aux, so both are left out.
		assertEquals(Arrays.asList("Oficina", "Casa"), puertas(arrancar()));
	}
}
