/*
 * Resets a door's lock in three steps. First the user types the door's current PIN, which is
 * written into the door's key file. Next a code is read by QR scan (request 3) or typed in a
 * manual-entry screen (request 5). Finally onActivityResult stores that code's auk part and serial
 * number in the global fields and calls ejecutarReset. ejecutarReset decrypts the auk through the
 * application object and sends a RESET order with the derived signature. nombreLlave, taken from
 * the launching intent, names both the key file and the target door.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class ResetPuerta extends Activity {
	private BluetoothAdapter mBluetoothAdapter;
	private String nombreLlave;
	private String firma;
	/**
	 * Empty until a result arrives; ejecutarReset rejects empty or wrongly sized values with an
	 * alert.
	 */
	private String global_nroserie = "";
	private String global_codigoauk = "";
	/**
	 * CRLF written after every line, including the last, when the key file is rewritten.
	 */
	private String salto = "\r\n";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_puerta);

		// Verificamos si el bluetooth esta encendido
		mBluetoothAdapter = ((BlueActioAplicacion) getApplication())
				.verificar_bluetooth(this);

		// obtenemos los parametros, nombre de la puerta que fue transferida por
		// el intent
		Intent intent = getIntent();
		// The launching intent must carry "nombre_puerta"; the value becomes the key file name and
		// the door passed to open.
		nombreLlave = intent.getExtras().getString("nombre_puerta");

		TextView titulo = (TextView) findViewById(R.id.titulo);
		titulo.setText(titulo.getText() + " " + nombreLlave);

		((BlueActioAplicacion) getApplication()).resize(this);

	}

	// handle the results from the QR scanner or the manual entry activity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {

			String codigo_auk = "";
			String numero_serie = "";

			// con la libreria ZXING
			if ((resultCode == RESULT_OK) && (requestCode == 3)) {

				String msg = data.getStringExtra("returnedData");

				// The QR payload is split by position: the first 18 characters are the auk and the
				// rest is the serial, so a 30-character payload yields an 18-character auk and a
				// 12-character serial. A payload shorter than 18 throws and ends in the alert
				// below.
				codigo_auk = msg.substring(0, 18);
				numero_serie = msg.substring(18);

			} else if ((resultCode == RESULT_OK) && (requestCode == 5)) {
				codigo_auk = data.getStringExtra("auk");
				numero_serie = data.getStringExtra("nroserie");

			}

			// A successful result with any other request code leaves both values empty, so
			// ejecutarReset shows its error alert.
			if (resultCode == RESULT_OK) {
				global_nroserie = numero_serie;
				global_codigoauk = codigo_auk;
				ejecutarReset();
			}

		} catch (Exception ex) {
			((BlueActioAplicacion) getApplication()).alert("Excepcion",
					ex.getMessage(), this);
		}

	}

	public void escanearCodigoPin(View v) {
		codigoPin(true);
	}

	public void habilitarLecturaManualPin(View v) {
		codigoPin(false);
	}

	/**
	 * opcion true opens the QR scanner; false opens manual entry. Neither opens unless the PIN
	 * passes validation and the file write does not throw.
	 */
	public void codigoPin(Boolean opcion) {

		Resources resources = getResources();
		// validamos que se llenen todo los datos que se necesitan para llavear
		EditText editPinActual = (EditText) findViewById(R.id.edit_pin_actual);

		String pin_actual = editPinActual.getText().toString();

		if (!pin_actual.equals("")) {
			int int_pin_actual = 0;
			try {
				// Non-digit input makes parseInt throw, and the outer catch shows the same PIN
				// alert as a bad length.
				int_pin_actual = Integer.parseInt(pin_actual);

				// Accepts 4 or 5 digits with a value from 1 to 99999. "0000" parses to 0 and is
				// rejected, and "-123" is rejected as negative.
				if ((pin_actual.length() == 4 || pin_actual.length() == 5)
						&& int_pin_actual < 100000 && int_pin_actual > 0) {
					try {
						if (pin_actual.length() == 4) {
							// Pads to five characters, e.g. "1234" becomes "01234", so the file
							// always receives five PIN characters.
							pin_actual = "0" + pin_actual;
						}

						// The PIN is saved before the code is read, so it stays in the file even
						// if the scan is cancelled.
						escribir_pin_actual_fichero(pin_actual);

						Intent intent;

						if (opcion) {
							intent = new Intent(getBaseContext(),
									CaptureActivity.class);
							startActivityForResult(intent, 3);
						} else {
							intent = new Intent(getBaseContext(),
									AgregarCodigoManual.class);
							intent.putExtra("nombre",
									resources.getString(R.string.reset_puerta));
							intent.putExtra("titulo",
									resources.getString(R.string.label_resetmanual));
							startActivityForResult(intent, 5);
						}

					} catch (Exception e) {
						((BlueActioAplicacion) getApplication()).alert(
								resources.getString(R.string.error_pin),
								resources.getString(R.string.error_op), this);
					}

				} else {
					((BlueActioAplicacion) getApplication()).alert(
							resources.getString(R.string.error_pin),
							resources.getString(R.string.pin_actual_4), this);

				}

			} catch (Exception e) {
				((BlueActioAplicacion) getApplication()).alert(
						resources.getString(R.string.error_pin),
						resources.getString(R.string.pin_actual_4), this);
			}

		} else {

			((BlueActioAplicacion) getApplication()).alert(
					resources.getString(R.string.datos_incorrectos),
					resources.getString(R.string.todos_campos), this);

		}
	}

	public void escribir_pin_actual_fichero(String pin) {
		String cad;
		Resources resources = getResources();
		// Reescribimos el fichero de la llave con el PIN actual
		File fichero;

		try {
			fichero = ficheroLlave();

			FileReader fr = new FileReader(fichero);
			BufferedReader br = new BufferedReader(fr);
			// grabamos el PIN en la primera linea, a partir de la posicion 4
			cad = br.readLine();
			// The first line must have at least 4 + PIN length characters or the copy throws. For
			// example, "abcdXXXXXyz" with "01234" becomes "abcd01234yz".
			char[] res = cad.toCharArray();
			char[] pinarray = pin.toCharArray();

			for (int i = 0; i < pin.length(); i++) {
				res[i + 4] = pinarray[i];
			}

			cad = String.valueOf(res);

			// recreamos el fichero para reescribirlo
			File fichero1 = ficheroLlave();
			// The remaining lines are still read from the reader opened before the delete and are
			// written after the modified first line.
			if (fichero1.exists())
				fichero1.delete();

			fichero1.createNewFile();

			FileOutputStream fos = new FileOutputStream(fichero1);

			while (cad != null) {
				byte[] buffer = cad.getBytes();
				fos.write(buffer);

				buffer = salto.getBytes();
				fos.write(buffer);

				cad = br.readLine();
			}
			fos.close();
			br.close();

		} catch (Exception e) {
			((BlueActioAplicacion) getApplication()).alert(
					resources.getString(R.string.error),
					resources.getString(R.string.error_conectar), this);
		}
	}

	/**
	 * Builds the key file path under /sdcard/llaves. The canonical-path check rejects names that
	 * resolve outside that folder, e.g. "../x", by throwing IOException.
	 */
	private File ficheroLlave() throws IOException {
		File base = new File("/sdcard/llaves");
		File fichero = new File(base, nombreLlave + ".key");
		String rutaBase = base.getCanonicalPath() + File.separator;
		if (!fichero.getCanonicalPath().startsWith(rutaBase)) {
			throw new IOException("Nombre de llave no valido");
		}
		return fichero;
	}

	public void ejecutarReset() {
		Resources resources = getResources();
		// The auk must be 18 characters and the serial 12. substring(7) then passes the serial's
		// last five characters to descifrar_auk.
		if (!global_codigoauk.equals("") && !global_nroserie.equals("")
				&& global_codigoauk.length() == 18
				&& global_nroserie.length() == 12) {
			String resultado = ((BlueActioAplicacion) getApplication())
					.descifrar_auk(global_codigoauk,
							global_nroserie.substring(7));

			// The decrypted text must be 18 characters, without spaces and not "error". firma
			// takes its last five characters, indexes 13 to 17.
			if (!resultado.equals("error") && resultado.length() == 18
					&& !resultado.contains(" ")) {
				firma = resultado.substring(13);

				((BlueActioAplicacion) getApplication()).open(1, "RESET",
						nombreLlave, firma, "07856", this, "ResetPuerta");

			} else {
				((BlueActioAplicacion) getApplication()).alert(
						resources.getString(R.string.error),
						resources.getString(R.string.error_QR), this);
			}

		} else {
			((BlueActioAplicacion) getApplication()).alert(
					resources.getString(R.string.error),
					resources.getString(R.string.error_QR), this);
		}

	}

	public void acercaDe(View v) {
		((BlueActioAplicacion) getApplication()).acercade(v, this);
	}

	public void organizarPuertas(View v) {
		((BlueActioAplicacion) getApplication()).organizarpuertas(v, this);
		// Closes this screen after handing off to the door-organizing screen.
		finish();
	}

	public void nueva_puerta(View v) {
		((BlueActioAplicacion) getApplication()).agregarpuerta(v, this);
		finish();
	}

}
