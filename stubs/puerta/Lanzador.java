package puerta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Launcher, not a test: starts the app under Robolectric, which stands in for the phone (Bluetooth
 * on with an address, /sdcard present, one door stand-in in range), and prints what the screen
 * shows. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

	@Test
	public void lanzar() throws Exception {
		new File("/sdcard").mkdirs();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		shadowOf(bt).setAddress("00:1A:7D:DA:71:13");
		Puerta puerta = new Puerta("20:16:05:1A:2B:3C", "4f2a9", "000000012345").ponerEnRango();

		Context app = RuntimeEnvironment.getApplication();
		Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> clase = Class.forName(inicio.getComponent().getClassName()).asSubclass(Activity.class);
		Activity pantalla = Robolectric.buildActivity(clase, inicio).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Pantalla: " + pantalla.getTitle());
		ListView lista = pantalla.findViewById(android.R.id.list);
		for (int i = 0; i < lista.getChildCount(); i++) {
			TextView nombre = ((ViewGroup) lista.getChildAt(i)).findViewById(com.evrilio.EvrilioOpenDoor.R.id.text);
			System.out.println("  puerta: " + nombre.getText());
		}
		if (lista.getChildCount() == 0) System.out.println("  (ninguna puerta en /sdcard/llaves)");
		String etiqueta = puerta.etiqueta();
		System.out.println("Puerta en rango " + puerta.mac() + ": código AUK " + etiqueta.substring(0, 18)
				+ ", número de serie " + etiqueta.substring(18));
	}
}
