/*
 * Data and control pass through shared fields: cambiarPin checks the two PIN fields, stores the
 * PIN in pincambiar and opens either the QR scanner (request 3) or manual entry (request 5).
 * onActivityResult takes the AUK code and serial number from the result into the global_ fields.
 * ejecutarCambioPinConfiguracion then checks their lengths, decodes the AUK through the
 * application and passes the resulting signature with the PIN to open with the mode "CONF". Every
 * failure ends in an alert dialog instead of an exception.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sets the first PIN of a door still in its factory state. It checks the new PIN, reads the AUK
 * code and serial number by QR or by hand, and then sends the change over Bluetooth.
 */
public class PinConfiguracion extends Activity {

	private BluetoothAdapter mBluetoothAdapter;
	private String nombreLlave;
	/**
	 * Replaced by the checked five-digit PIN in cambiarPin before any scan or manual entry starts.
	 */
	String pincambiar = "7856";
	private String global_nroserie = "";
	private String global_codigoauk = "";
	static final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	String firma;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_configuracion);
		mBluetoothAdapter=((BlueActioAplicacion) this.getApplication()).verificar_bluetooth(this);
		Intent intent = getIntent();
		// The launching intent must carry extras with "nombre_puerta"; without any extras
		// getExtras returns null and this line throws.
		nombreLlave = intent.getExtras().getString("nombre_puerta");
		((BlueActioAplicacion)getApplication()).resize(this);
	}

	public void escanearCodigoPin2(View v) {
		cambiarPin(false);
	}

	public void habilitarLecturaManualPinConf(View v) {
		cambiarPin(true);
	}

	/**
	 * opcion true opens manual entry of the AUK and serial; false opens the QR scanner.
	 */
	public void cambiarPin(Boolean opcion){

		Resources r = getResources();
		EditText et3 = (EditText) findViewById(R.id.edit_pin_nuevo_conf);
		EditText et4 = (EditText) findViewById(R.id.edit_confirmacion_pin_conf);
		String pin_1 = et3.getText().toString();
		String pin_2 = et4.getText().toString();
		if (!pin_1.equals("") && !pin_2.equals("")) {
			try {
				// Text that is not a number throws NumberFormatException, which the outer catch
				// shows as the pin_nuevo_4 alert.
				int int_pin_1 =  Integer.parseInt(pin_1);
				int int_pin_2 =  Integer.parseInt(pin_2);
				if ((pin_1.length() == 4 || pin_1.length() == 5) && (int_pin_1 < 100000) && (pin_2.length() == 4 || pin_2.length() == 5) && (int_pin_2 < 100000)) {
					if (pin_1.trim().equals(pin_2.trim())) {
						// Four-digit PINs get a leading zero, so "1234" is sent as "01234" and the
						// stored PIN always has five characters.
						if(pin_1.length() == 4)
							pin_1="0"+pin_1;
						pincambiar = pin_1;

						try {
							if(opcion)
							{
								Intent intent = new Intent(getBaseContext(), AgregarCodigoManual.class);
								intent.putExtra("nombre", r.getString(R.string.pin));
								intent.putExtra("titulo",r.getString(R.string.label_agregarcodigomanual));
								// Request codes 5 and 3 are the ones onActivityResult checks to
								// tell the manual result from the scanned one.
								startActivityForResult(intent, 5);
							}
							else {
								Intent intent = new Intent(getBaseContext(), CaptureActivity.class);
								startActivityForResult(intent, 3);
							}
						}catch(Exception e) {
							Toast.makeText(getApplicationContext(),
									"Error:" + e.getMessage().toString(),
									Toast.LENGTH_SHORT).show();
						}
					} else
						((BlueActioAplicacion)getApplication()).alert( r.getString(R.string.error_pin), r.getString(R.string.error_pin_nuevo), PinConfiguracion.this);

				} else
					((BlueActioAplicacion)getApplication()).alert( r.getString(R.string.error_pin), r.getString(R.string.pin_nuevo_4),PinConfiguracion.this);
			} catch (Exception e) {
				((BlueActioAplicacion)getApplication()).alert( r.getString(R.string.error_pin), r.getString(R.string.pin_nuevo_4),PinConfiguracion.this);
			}
		}
		else ((BlueActioAplicacion)getApplication()).alert( r.getString(R.string.datos_incorrectos), r.getString(R.string.todos_campos),PinConfiguracion.this);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String codigo_auk = "";
		String numero_serie = "";
		if (resultCode == RESULT_OK && requestCode == 3) {
			String msg = data.getStringExtra("returnedData");
			// The scanned text holds the 18-character AUK code followed by the serial number. A
			// shorter text leaves both empty, and ejecutarCambioPinConfiguracion shows error_QR.
			if (msg != null && msg.length() >= 18) {
				codigo_auk = msg.substring(0, 18);
				numero_serie = msg.substring(18);
			}
		}
		else if (resultCode == RESULT_OK && requestCode == 5) {
			codigo_auk=data.getStringExtra("auk");
			numero_serie = data.getStringExtra("nroserie");
		}
		// Any RESULT_OK goes on to the check, so a scan that yields no usable text still shows the
		// error_QR alert; a cancelled result changes nothing.
		if (resultCode == RESULT_OK) {
			global_nroserie = numero_serie;
			global_codigoauk = codigo_auk;
			ejecutarCambioPinConfiguracion();
		}
	}
	public void ejecutarCambioPinConfiguracion() {

		/*Codigo AUK lo descifra y comprueba que no sea nulo
		 * Si todo se lee correctamente realiza la conexion bluetooth y el envio de datos
		 */
		Resources r = getResources();
		// The AUK must have 18 characters and the serial 12; substring(7) passes the serial's last
		// five characters, so "ABCDEFGHIJKL" gives "HIJKL".
		if (!global_codigoauk.equals("") && !global_nroserie.equals("") && global_codigoauk.length() == 18 && global_nroserie.length() == 12) {
			String resultado=((BlueActioAplicacion) PinConfiguracion.this.getApplication()).descifrar_auk(global_codigoauk, global_nroserie.substring(7));
			// The decoded text must be 18 characters with no spaces and not "error"; its last five
			// characters, from index 13, become the signature.
			if (!resultado.equals("error") && resultado.length() == 18&&!resultado.contains(" ")) {
				firma = resultado.substring(13);
				((BlueActioAplicacion) PinConfiguracion.this.getApplication()).open(2, "CONF", nombreLlave, firma, pincambiar, this, "PinConfiguracion");
			}
			else
				((BlueActioAplicacion) PinConfiguracion.this.getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_QR), this);
		} else {
			((BlueActioAplicacion) PinConfiguracion.this.getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_QR), this);
		}
	}

	public void acercaDe(View v){
		BlueActioAplicacion codigoGlobal = (BlueActioAplicacion)getApplication();
		codigoGlobal.acercade(v, PinConfiguracion.this);
	}

	/**
	 * Like nueva_puerta, it hands navigation to the application and then closes this screen, while
	 * acercaDe keeps it open.
	 */
	public void organizarPuertas(View v){
		BlueActioAplicacion codigoGlobal = (BlueActioAplicacion)getApplication();
		codigoGlobal.organizarpuertas(v, PinConfiguracion.this);
		finish();
	}

	public void nueva_puerta(View v){
		BlueActioAplicacion codigoGlobal = (BlueActioAplicacion)getApplication();
		codigoGlobal.agregarpuerta(v, PinConfiguracion.this);
		finish();
	}
}
