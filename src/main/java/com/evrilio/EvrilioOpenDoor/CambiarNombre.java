/*
 * Renames a stored door key, taking the current name from the launching intent's "nombre_puerta"
 * extra and showing it. On submit, ejecutarCambioNombre renames /sdcard/llaves/<old>.key to
 * <new>.key, then loads the serialized name list from /sdcard/llaves/aux, swaps the old name for
 * the new one and writes the list back. On success it returns result code 2 and closes. Each
 * failure is reported through the application's alert dialog. The remaining handlers pass
 * navigation to the application and close this screen.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class CambiarNombre extends Activity{
	String nombreLlave;
	
	public void onCreate(Bundle savedInstanceState)
	{
		try{
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.cambiar_nombre);
			((BlueActioAplicacion)getApplication()).resize(this);
		    Intent intent=getIntent();
		    // If the intent carries no extras, getExtras() is null and the NullPointerException
		    // ends up in the catch below as an alert.
		    nombreLlave=intent.getExtras().getString("nombre_puerta");
            TextView nombre_viejo = (TextView)findViewById(R.id.edit_nombre_anterior);
            nombre_viejo.setText(nombreLlave);	
		}catch(Exception e)
		{
			((BlueActioAplicacion)getApplication()).alert("Error",e.getMessage(), CambiarNombre.this);
		}
	}
	
	public void ejecutarCambioNombre(View v)
	{
		Resources r = this.getResources();
		EditText nombre_nuevo = (EditText)findViewById(R.id.edit_nombre_nuevo);
		String nombre = nombre_nuevo.getText().toString();
		// Only the empty string is rejected; a name made of spaces passes and becomes a file name.
		if(!nombre.equals(""))
		{		
			File fichero_viejo = new File("/sdcard/llaves/"+nombreLlave+".key");
			File fichero_nuevo = new File("/sdcard/llaves/"+nombre+".key");
			// The short-circuit tries the rename only when no file with the new name exists, so an
			// existing key is never replaced; choosing the same name fails for that reason.
			boolean correcto = !fichero_nuevo.exists() && fichero_viejo.renameTo(fichero_nuevo);
			if(correcto)
			{
				File fich = new File("/sdcard/llaves/aux");
				try{
					FileInputStream fileIn=new FileInputStream(fich);
					ObjectInputStream entrada=abrirLista(fileIn);
					ArrayList<String> nuevaLista=(ArrayList<String>) entrada.readObject();
					entrada.close();
					fileIn.close();
					// indexOf gives -1 when the old name is not in the list, and set(-1) then
					// throws; the catch reports that as puerta_error.
					nuevaLista.set(nuevaLista.indexOf(nombreLlave),nombre);
					FileOutputStream fileOut=new FileOutputStream(fich);
					ObjectOutputStream salida=new ObjectOutputStream(fileOut);
					salida.writeObject(nuevaLista);
					salida.close();
					fileOut.close();
					// EditarPuerta passes code 2 on to its own caller and closes, so a successful
					// rename leaves both screens.
					setResult(2);
					finish();
				}catch(Exception e){
					((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error),r.getString(R.string.puerta_error), CambiarNombre.this);
					}
			}else{
				//dialog error al renombrar el fichero
				((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error),r.getString(R.string.error_renomrar)+" "+nombreLlave, CambiarNombre.this);
			}
		}else{
			//dialog error campos obligatorios
			((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.cambio_nombre),r.getString(R.string.nombre_obligatorio), CambiarNombre.this);
			
		}
	}

	/**
	 * Deserializes through resolveClass, which throws InvalidClassException for any class name
	 * other than ArrayList or String before it is loaded, so reading aux can only produce those
	 * two types.
	 */
	private static ObjectInputStream abrirLista(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String n = desc.getName();
				if (!n.equals(ArrayList.class.getName()) && !n.equals(String.class.getName())) {
					throw new InvalidClassException(n, "Clase no permitida");
				}
				return super.resolveClass(desc);
			}
		};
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
