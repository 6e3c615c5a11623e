/*
 * Writes a new user-chosen PIN into the first line of the key file of the door named in the
 * "nombre_puerta" extra. On submit it opens the file first and then checks the two inputs. It
 * places the PIN at indices 4 to 8 of the first line, padding a 4-digit PIN with a leading '0'. It
 * then recreates the file, copying the other lines after the edited one with CRLF endings. On
 * success it shows a confirmation, returns result code 4 and closes; a missing or short file, or
 * non-numeric input, ends in the error_conectar alert.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

public class CambiarPinUsuario extends Activity {
	private String nombre_puerta;
	private String pin;
    private String salto="\r\n";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cambiarpinusuario);
		nombre_puerta = getIntent().getExtras().getString("nombre_puerta");
		((BlueActioAplicacion) getApplication()).resize(this);
	}

	public void ejecutarCambiarPin(View v) {
		Resources r = this.getResources();
		File fichero= new File("/sdcard/llaves/"+nombre_puerta+".key");
		try{
			FileReader fr = new FileReader(fichero);
			BufferedReader br = new BufferedReader(fr);
		    // The file is read before the inputs are checked, so a missing file gives
		    // error_conectar even when the fields are empty.
		    String cad=br.readLine();
		    char[] res = cad.toCharArray();
		    pin="";
	        EditText et1=(EditText)findViewById(R.id.edit_nuevo_pin);
	        EditText et2=(EditText)findViewById(R.id.edit_confirmacion_pin);
	        String c1=et1.getText().toString();
	        String c2=et2.getText().toString();
	        if(c1.length()==0 || c2.length()==0)   
	        {
	        	((BlueActioAplicacion) getApplication()).alert(
	        			r.getString(R.string.error),r.getString(R.string.todos_campos), CambiarPinUsuario.this);
	        }	else 
	        	if(!c1.equals(c2)){
	        		((BlueActioAplicacion) getApplication())
	        		.alert(r.getString(R.string.error_pin),
	        				r.getString(R.string.error_pin_nuevo),
	        				CambiarPinUsuario.this);
	        	} else { 
	        		// Non-digit input makes parseInt throw, so the outer catch reports it as
	        		// error_conectar rather than a PIN message.
	        		int prueba=Integer.parseInt(c1);
	        		// Accepts 4 or 5 characters with a value from 0 to 99999; "-123" has four
	        		// characters but fails the lower bound.
	        		if(!(c1.length()==4 || c1.length()==5) || prueba>=100000 || prueba<=-1){
	        			((BlueActioAplicacion) getApplication())
	        			.alert(r.getString(R.string.error_pin),
	        					r.getString(R.string.pin_nuevo_4),
	        					CambiarPinUsuario.this);
	        		} else {
	        			pin = c1;
	        			char[] pinarray = pin.toCharArray();
	        			// Both branches fill the same five positions 4 to 8: "1234" writes '0' at
	        			// 4 and the digits at 5 to 8, while "12345" writes the digits at 4 to 8.
	        			// The first line therefore needs at least 9 characters.
	        			if ( pin.length() == 4)
		    		       	{
	        			res[4] = '0' ;
			    		    for(int i =0; i < pin.length(); i++)
			    		    {
		    		       res[i+5] = pinarray[i];		    		       	       
		    		        }
	        			cad= String.valueOf(res);
		    		       	} else {
			    		       	for(int i =0; i<pin.length();i++)
			    		    	{
			    		    	res[i+4] = pinarray[i];		    		       	       
			    		        }
	        					cad= String.valueOf(res);
		    	    		}
	        			
	        			File fichero1= new File("/sdcard/llaves/"+nombre_puerta+".key");
	        			// Delete and recreate leave an empty file; the remaining lines still come
	        			// from the reader opened earlier.
	        			if (fichero1.exists()) fichero1.delete();
	        			fichero1.createNewFile();
	        			FileOutputStream fos = new FileOutputStream(fichero1);
	        			// Writes the edited first line, then each line still left in the reader,
	        			// each followed by CRLF.
	        			while(cad!=null)
			    	    {
			    	    	byte[] buffer = cad.getBytes();
			    	    	fos.write(buffer);
			    	    	buffer = salto.getBytes();
			    	    	fos.write(buffer);
			    	    	cad=br.readLine();
			    	    }
			    		fos.close();
			    		((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.pin_cambiado), r.getString(R.string.pin_cambiado_ok), CambiarPinUsuario.this);
			    		setResult(4);
			    		finish();

	        			}
	        		}
	        	// Reached on every path that does not throw, including the validation alerts, so
	        	// the reader is closed there too.
	        	br.close();
			}catch(Exception e){			
				((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_conectar), CambiarPinUsuario.this);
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
