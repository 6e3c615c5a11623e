package com.evrilio.EvrilioOpenDoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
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

		for (String f : new String[] {"Casa.key", "Oficina.key", "notas.txt"}) new File(LLAVES, f).createNewFile();
		List<String> listadas = puertas(arrancar());
		Collections.sort(listadas);
		assertEquals(Arrays.asList("Casa", "Oficina"), listadas);
	}

	@Test
	public void conAuxListaEnSuOrdenYSoloLasLlavesQueExisten() throws Exception {
		LLAVES.mkdirs();
		for (String f : new String[] {"Casa.key", "Oficina.key", "Trastero.key"}) new File(LLAVES, f).createNewFile();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(LLAVES, "aux")))) {
			out.writeObject(new ArrayList<String>(Arrays.asList("Oficina", "Borrada", "Casa")));
		}
		assertEquals(Arrays.asList("Oficina", "Casa"), puertas(arrancar()));
	}
}
