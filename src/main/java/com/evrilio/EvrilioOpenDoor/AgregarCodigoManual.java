/*
 * Collects a door's serial number and AUK code typed by the user, checks them, and hands them back
 * to the activity that started it. The starting intent must carry "nombre" and "titulo" extras,
 * which are shown as the heading and the window title. The entered values are first checked for
 * being present and for exact lengths. They are then passed, with part of the serial, to the
 * application's descifrar_auk. Only a result that passes the checks ends the activity with
 * RESULT_OK, and the raw values go back as "auk" and "nroserie" extras, which AgregarPuerta reads
 * under request code 0.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class AgregarCodigoManual extends Activity {	
	Context context;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.insertar_codigo_manual);
        
    	((BlueActioAplicacion) getApplication()).resize(this);
    	
    	// getExtras is used without a null check, so the activity must be started with extras, as
    	// AgregarPuerta.habilitarLecturaManual does.
    	final Bundle info = this.getIntent().getExtras();
		final String nombre = info.getString("nombre");
		final String titulo = info.getString("titulo");     
		
		this.setTitle(titulo);
		
		 final TextView et1 = (TextView) findViewById(R.id.titulo);
    	 et1.setText(nombre);  
     }
	
	/**
	* Valida el numero de serie y el codigo AUK introducidos y los devuelve a la actividad llamante
	*/
	public void ejecutarAgregarManual(View v){
		
		BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off, the method only calls verificar_bluetooth and returns, so the user
		// has to press again to have the code checked.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter=((BlueActioAplicacion) getApplication()).verificar_bluetooth(this);
		}
		else{
			final Resources r = this.getResources();
			final EditText et1 = (EditText) findViewById(R.id.edit_nroserie);   
			String nroserie= et1.getText().toString();
			final EditText et2 = (EditText) findViewById(R.id.edit_aukmanual);   
			   String auk= et2.getText().toString();
			
			if (nroserie.equals("") || auk.equals("")){
				((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.intro_serie_auk), this);  
			}
			else if (auk.length()!=18 || nroserie.length()!=12) {
				((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.intro_serie_auk), this);  
			}
			else{
				try {
					// For a 12-character serial, substring(7) passes its last five characters.
					String auk_descifrada= ((BlueActioAplicacion) getApplication()).descifrar_auk(auk, nroserie.substring(7));
		    		if (auk_descifrada.equals("error") || auk_descifrada.length()!=18 || auk_descifrada.contains(" ")) {
		    			((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_op_auk), this); 
		    		}
		    		else{
		    			
		    			Intent intent = getIntent();
		                 // The raw AUK goes back, not the decoded one, and the caller decodes it
		                 // again itself.
		                 intent.putExtra("auk", auk);
		                 intent.putExtra("nroserie", nroserie);                
		                 setResult(RESULT_OK, intent);
		                 finish();
		    		}
				} 
		    	catch(Exception e) {		    								
		    		Toast.makeText(getApplicationContext(), r.getString(R.string.error)+":"+e.getMessage().toString(), Toast.LENGTH_SHORT).show();								
		    	}
			}
		}
	}
	
	public void acercaDe(View v){	
		((BlueActioAplicacion) getApplication()).acercade(v, this);
	}
	public void organizarPuertas(View v){	
		((BlueActioAplicacion) getApplication()).organizarpuertas(v, this);
		finish();
	}
	public void nueva_puerta(View v){	
		((BlueActioAplicacion) getApplication()).agregarpuerta(v, this);	
		finish();
		}
}
