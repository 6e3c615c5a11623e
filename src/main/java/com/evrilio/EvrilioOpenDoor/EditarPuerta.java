/*
 * Options screen for one door, named by the "nombre_puerta" extra. It opens the rename, door-PIN
 * and reset screens with request code 0, and it deletes the door after a yes/no dialog.
 * onActivityResult passes result codes 2, 3 and 8 back to this screen's caller and closes, so
 * those outcomes leave both screens at once. Deletion removes /sdcard/llaves/<name>.key and drops
 * the name from the serialized list in /sdcard/llaves/aux. It then sends an update broadcast to
 * every MyWidget instance and returns result code 5.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

public class EditarPuerta extends Activity {
	String nombre_puerta;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editarpuerta);
		Intent intent = getIntent();
		nombre_puerta = intent.getExtras().getString("nombre_puerta");
		Resources r = this.getResources();
		TextView titulo = (TextView) findViewById(R.id.titulo);
		titulo.setText(r.getString(R.string.opciones_puerta) + ": '"
				+ nombre_puerta + "'");
		((BlueActioAplicacion)getApplication()).resize(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		  Log.d("res", "res"+String.valueOf(resultCode));
		  // Only the result code matters, since every child is started with request 0; codes 2, 3
		  // and 8 are passed on unchanged, and any other code, including a cancel, keeps this
		  // screen open. For example, CambiarNombre's 2 becomes this screen's 2.
		  if(resultCode == 2) {
			  setResult(2);
			  finish();
		  }	else if (resultCode == 3) {
			  setResult(3);
			  finish();  
		  } else if (resultCode == 8) {
			  setResult(8);
			  finish();  
		  }
	}

    public void cambiarNombre(View v){
		// The child screens identify the door only by name, so each receives the same
		// "nombre_puerta" extra that this screen got.
		Intent intent=new Intent(this,CambiarNombre.class);
    	intent.putExtra("nombre_puerta",this.nombre_puerta);
	    startActivityForResult(intent, 0);
	}
		
	public void cambiarPinPuerta(View v){
		Intent intent=new Intent(this,CambiarPinPuerta.class);
    	intent.putExtra("nombre_puerta", this.nombre_puerta);
	    startActivityForResult(intent, 0);
	}
	
	public void reset(View v){
		Intent intent=new Intent(this,ResetPuerta.class);
    	intent.putExtra("nombre_puerta", this.nombre_puerta);
	    startActivityForResult(intent, 0);
	}
	
	public void borrarPuerta(View v) {
		Resources r = this.getResources();
		dialogBorrar(r.getString(R.string.borrar_puerta),r.getString(R.string.confirmacion_borrar));
	}
	
	/**
	 * Builds a confirmation dialog with the given title and text; only the positive button leads
	 * to ejecutarBorrarPuerta.
	 */
	public void dialogBorrar(String titulo,String texto){ 
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle(titulo);
        // Setting Dialog Message
        alertDialog.setMessage(texto);
        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.logo);
        Resources r = this.getResources();
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(r.getString(R.string.si), new DialogInterface.OnClickListener () {
                            public void onClick(DialogInterface dialog, int result) {
            	                  ejecutarBorrarPuerta();
                            }
                        });
      
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int result) {
                            alertDialog.create().cancel();
                            }
                        });
      
        AlertDialog dialog=alertDialog.create();
        dialog.show();
    }
	
	public void ejecutarBorrarPuerta(){
		File borrar = new File("/sdcard/llaves/"+nombre_puerta+".key");
		Resources r = this.getResources();
			// The name list is changed only after the key file is really deleted; if delete fails,
			// an error_borrar alert appears and the screen stays open.
			if(borrar.delete())
			{
				File fich = new File("/sdcard/llaves/aux");
				try{
					FileInputStream fileIn=new FileInputStream(fich);
					ObjectInputStream entrada=abrirLista(fileIn);
					ArrayList<String> nuevaLista=(ArrayList<String>) entrada.readObject();
					entrada.close();
					fileIn.close();
					// indexOf returns an int, so remove works by position; a name missing from the
					// list gives -1 and an exception, reported as puerta_error. Execution still
					// goes on to the widget update and to finishing.
					nuevaLista.remove(nuevaLista.indexOf(nombre_puerta));
					FileOutputStream fileOut= new FileOutputStream(fich);
					ObjectOutputStream salida= new ObjectOutputStream(fileOut);
					salida.writeObject(nuevaLista);
					salida.close();
					fileOut.close();
				}catch(Exception e){
					((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error), r.getString(R.string.puerta_error),EditarPuerta.this);
				}
				
				// Sends ACTION_APPWIDGET_UPDATE with the ids of all MyWidget instances so they
				// refresh without the deleted door; any exception is ignored so the screen still
				// closes.
				try{
					Intent intent = new Intent(this, MyWidget.class);
		            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		            Context context = getApplicationContext();
		            ComponentName name = new ComponentName(context,MyWidget.class);
		            int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(name);
		            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		            sendBroadcast(intent);
				}catch(Exception e){}
				
				// Code 5 is returned once the key file is gone, even if the list update above
				// failed.
				setResult(5);
				finish();
		}
	    	else ((BlueActioAplicacion)getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_borrar),EditarPuerta.this);  
	}

	/**
	 * Same restricted deserialization as in CambiarNombre: any class other than ArrayList or
	 * String is refused with InvalidClassException before loading.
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
