/*
 * Changes the PIN stored in a door in two steps that share state through fields. codigoPin checks
 * the current PIN, new PIN and confirmation, pads them to five digits, writes the current PIN into
 * the key file and keeps the new one in pincambiar. It then starts either the QR scanner (request
 * 2) or manual code entry (request 4). onActivityResult pulls an 18-character code and a serial
 * number from the result, stores them in the global fields and calls ejecutarCambioPin. That
 * method decodes the code and passes the door name, signature and new PIN to the application's
 * open call, so codigoPin must run before any result arrives.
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
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

public class CambiarPinPuerta  extends Activity{
	
	private BluetoothAdapter mBluetoothAdapter;
	private String nombreLlave;
    /**
     * Holds a fixed default until codigoPin replaces it with the padded new PIN, which happens
     * before any scan is started.
     */
    private String pincambiar = "7856";
    /**
     * Line terminator added after every line when the key file is rewritten.
     */
    private String salto="\r\n";
    /**
     * Both global fields are set in onActivityResult and read by ejecutarCambioPin.
     */
    private String global_nroserie = "";
    private String global_codigoauk = "";
    static final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Last five characters of the decoded 18-character code: substring(13) keeps indices 13 to 17.
	 */
	private String firma;

	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.cambiar_pin_puerta);
		this.mBluetoothAdapter = ((BlueActioAplicacion) this.getApplication()).verificar_bluetooth(CambiarPinPuerta.this);
	    Intent intent=getIntent();
	    nombreLlave=intent.getExtras().getString("nombre_puerta");
	    TextView titulo=(TextView) findViewById(R.id.titulo);
	    // Adds the door name to whatever title text the layout already has.
	    titulo.setText(titulo.getText() + " "+nombreLlave);
	    ((BlueActioAplicacion)getApplication()).resize(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    try{
	    	String codigo_auk = "";
	        String numero_serie = "";
	        // The scanned text is split into an 18-character code and the serial number that
	        // follows it; a 30-character scan gives 18 + 12. A text shorter than 18 throws, and
	        // the catch shows it as an alert.
	        if(resultCode == RESULT_OK && requestCode==2) { //lector qr
	            String msg = data.getStringExtra("returnedData");
	            codigo_auk = msg.substring(0, 18);
	            numero_serie = msg.substring(18);
	        }else if(resultCode == RESULT_OK && requestCode==4) { // manual
	        	codigo_auk = data.getStringExtra("auk");
	        	numero_serie = data.getStringExtra("nroserie");
	        }
	        // Any RESULT_OK reaches ejecutarCambioPin; for an unexpected request code both values
	        // stay empty, and that method rejects them with error_QR.
	        if(resultCode == RESULT_OK) {
	        	global_nroserie = numero_serie;
	    	    global_codigoauk = codigo_auk;
	    	    ejecutarCambioPin();
	        }
	    }catch(Exception e){
	    	((BlueActioAplicacion)getApplication()).alert("Excepcion",e.getMessage(), CambiarPinPuerta.this);
	    }
	}
	
	public void escanearCodigoPin(View v){
		// true starts the QR scanner, false starts manual entry; both go through the same PIN
		// checks.
		codigoPin(true);
	}

	public void habilitarLecturaManualPin(View v){
		codigoPin(false);
	}
	
	public void codigoPin(Boolean opcion) {
		Resources r = this.getResources();
	    EditText et1 = (EditText) findViewById(R.id.edit_pin_actual);
	    EditText et3 = (EditText) findViewById(R.id.edit_pin_nuevo);
	    EditText et4 = (EditText) findViewById(R.id.edit_confirmacion_pin);
	    String pin_actual = et1.getText().toString();
	    String pin_nuevo = et3.getText().toString();
	    String confirm = et4.getText().toString();
        // All three fields are required before any numeric check.
        if(pin_actual.equals("") || pin_nuevo.equals("") || confirm.equals(""))
        {
            ((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.datos_incorrectos), r.getString(R.string.todos_campos), CambiarPinPuerta.this);
        }else{
        	try{
                // Non-numeric input makes parseInt throw; the outer catch reports it as
                // pin_actual_4, and the inner catch below does the same for the new PIN with
                // error_op.
                int int_pin_actual = Integer.parseInt(pin_actual);
            	// The PIN must have 4 or 5 characters; every 5-digit value is already below
            	// 100000.
            	if((pin_actual.length()==4 || pin_actual.length()==5) && int_pin_actual<100000)
            	{
        			try{
        			    int int_pin_nuevo= Integer.parseInt(pin_nuevo);            	
                    	if((pin_nuevo.length()==4 || pin_nuevo.length()==5) && int_pin_nuevo<100000)
                    	{
                    		if(pin_nuevo.equals(confirm))
                    		{
                    			// A 4-digit PIN gets a leading zero so both PINs are always five
                    			// characters, e.g. "1234" becomes "01234".
                    			if(pin_actual.length()==4)
                    			{
                    				pin_actual = "0"+pin_actual;
                    			}
                    			
                    			if(pin_nuevo.length()==4)
                    			{
                    				pin_nuevo = "0"+pin_nuevo;
                    			}                  			
                    			pincambiar = pin_nuevo;
                    	  		// The current PIN is written to the key file before the scan or
                    	  		// manual screen opens, even if the user later cancels.
                    	  		escribir_pin_actual_fichero(pin_actual);
                    	  		try {
                    	  			if (opcion) {
                    	  				Intent intent = new Intent(getBaseContext(),CaptureActivity.class);
                    	  				startActivityForResult(intent, 2);
                    	  			} else {
                    	  				Intent intent = new Intent(getBaseContext(),AgregarCodigoManual.class);
                    	  				intent.putExtra("nombre", r.getString(R.string.cambiar_pin_puerta));
                    	  				intent.putExtra("titulo", r.getString(R.string.label_agregarcodigomanual));
                    	  				startActivityForResult(intent, 4);
                    	  			}
                    	  	    } catch (Exception e) {
                    	  		    // Only a failure to launch the scanner or entry screen reaches
                    	  		    // this toast.
                    	  		    Toast.makeText(getApplicationContext(), r.getString(R.string.error) + ": "+ e.getMessage().toString(),Toast.LENGTH_SHORT).show();
                    	  		}
                    		}else{                   	
                    			((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error_pin), r.getString(R.string.error_pin_nuevo), CambiarPinPuerta.this);
                    		}
                    	} else {
                    		((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error_pin), r.getString(R.string.pin_nuevo_4), CambiarPinPuerta.this);
                    	}
                		}catch(Exception e){
                			((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error_pin), r.getString(R.string.error_op), CambiarPinPuerta.this);
                		}   	
            	} else {        		
            		((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error_pin), r.getString(R.string.pin_actual_4), CambiarPinPuerta.this);
            	}
            	}catch(Exception e){
        			((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error_pin), r.getString(R.string.pin_actual_4), CambiarPinPuerta.this);
            	}
        }
    }
	
	/**
	 * Reads the first line of the door's key file and overwrites its characters from index 4 with
	 * the PIN; a 5-character PIN fills indices 4 to 8, e.g. "ABCDxxxxxZZ" with "01234" becomes
	 * "ABCD01234ZZ". The first line must have at least 4 + pin length characters, or the array
	 * write throws and an error_conectar alert appears; an empty file gives a null line and the
	 * same alert.
	 */
	public void escribir_pin_actual_fichero(String pin)
	{
		Resources r = this.getResources();
		File fichero= new File("/sdcard/llaves/"+nombreLlave+".key");
		try{
			FileReader fr = new FileReader(fichero);
			BufferedReader br = new BufferedReader(fr);
		    String cad=br.readLine();
		    char[] res= cad.toCharArray();
		    char[] pinarray = pin.toCharArray();
		    for(int i =0; i<pin.length();i++)
		    {
		       res[i+4] = pinarray[i];
		       	       
		    }
		    cad= String.valueOf(res);
    	    File fichero1= new File("/sdcard/llaves/"+nombreLlave+".key");
    	    // The file is deleted and recreated empty; the lines after the first are still read
    	    // through the reader opened before the delete.
    	    if (fichero1.exists()) fichero1.delete();
    	    fichero1.createNewFile();
			FileOutputStream fos = new FileOutputStream(fichero1);
    	    // Writes the edited first line, then copies each remaining line, ending every line
    	    // with CRLF.
    	    while(cad!=null)
    	    { 
    	    	byte[] buffer = cad.getBytes();
    	    	fos.write(buffer);
    	    	buffer = salto.getBytes();
    	    	fos.write(buffer);
    	    	cad=br.readLine();
    	    }
    	    fos.close();
    	    br.close();
			}catch(Exception e){
				((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_conectar), CambiarPinPuerta.this);
			}
	}
    
	public void ejecutarCambioPin(){
		Resources r = this.getResources();
    	// Requires exactly 18 characters of code and 12 of serial number; anything else shows
    	// error_QR.
    	if(!global_codigoauk.equals("") && !global_nroserie.equals("") && global_codigoauk.length()==18 && global_nroserie.length()==12)
    	{
    		// Passes the code and the serial number's last five characters (substring(7) of 12) to
    		// the application's decoder.
    		String resultado = ((BlueActioAplicacion)getApplication()).descifrar_auk(global_codigoauk,global_nroserie.substring(7));       
    		// The decoded value must not be "error", must be 18 characters and must contain no
    		// space.
    		if(!resultado.equals("error") && resultado.length()==18 && !resultado.contains(" ")){  
    			firma = resultado.substring(13);
                ((BlueActioAplicacion)getApplication()).open(1, "CONF", nombreLlave,firma, pincambiar,CambiarPinPuerta.this, "CambiarPinPuerta");           	
            	}else{
            		((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_QR), CambiarPinPuerta.this);
            		}
    	}else{
            ((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_QR), CambiarPinPuerta.this);
    		}
        	
	}
	
	public void acercaDe(View v){
		((BlueActioAplicacion)getApplication()).acercade(v,this);
	}

	public void organizarPuertas(View v){
	    ((BlueActioAplicacion)getApplication()).organizarpuertas(v,this);
	    finish();
	}

	public void nueva_puerta(View v){
	    ((BlueActioAplicacion)getApplication()).agregarpuerta(v,this);
	    finish();
	}
}
