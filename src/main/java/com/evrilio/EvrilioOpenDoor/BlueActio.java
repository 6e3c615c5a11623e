/*
 * Main screen that lists the stored door keys and reacts to the results of the screens it opens.
 * inicializar rebuilds the layout and fills the shared static list through numParkings.
 * numParkings follows the order saved in aux when that file exists; otherwise it scans
 * /sdcard/llaves for .key files. Tapping a row's name asks the application object to open that
 * door, and tapping its arrow opens EditarPuerta. onActivityResult then reloads the list and,
 * depending on the result code, shows a message or a timed progress dialog.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BlueActio extends Activity {
	int alto, ancho;
	
    /**
     * Opened by cargando and dismissed from the worker threads that onActivityResult starts.
     */
    public ProgressDialog dialog2=null;  
    private String nombreLlave,firma;
    private ListView myList;    
    private String pincambiar="7856";      
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The list is static, so every instance shares it; numParkings clears it before each reload so
     * rows do not pile up.
     */
    static final ArrayList<HashMap<String, String>> list =new ArrayList<HashMap<String, String>>();  
    /**
     * Holds names found by scanning the folder; it is used only when aux does not exist.
     */
    private List<String> elementos = new ArrayList<String>();
    private Iterator <String> iter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        try{
        setTitle(getResources().getString(R.string.label_home));
        inicializar();
        }
        catch(Exception e){
        	((BlueActioAplicacion) getApplication()).alert("Excepcion", e.getMessage(), this);
       
        }
    }
         
/*
 * 
 * Activity empezada previamente
 */
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data); 
    	// The list is rebuilt before the result is handled, so a door added, renamed or deleted in
    	// another screen shows up at once.
    	inicializar();
    	 final Resources r = this.getResources();
    	  // Result codes 1, 2, 4, 5 and 7 show a message, while 3, 6 and 8 show a progress dialog
    	  // for about three seconds. Code 1 is what AgregarPuerta returns after saving a key.
    	  if (resultCode == 1) {
    		  ((BlueActioAplicacion) getApplication()).alert("OK", r.getString(R.string.puerta_add), this); 
	       }
    	  else if (resultCode == 2) {
    		  ((BlueActioAplicacion) getApplication()).alert("OK", r.getString(R.string.puerta_renombrada), this); 
    	  }
    	  else if (resultCode == 3) {
    				   	cargando(r.getString(R.string.mensaje_pin));
    				   	 // The thread marks the application as connected, waits three seconds,
    				   	 // closes the dialog and clears the flag again. Any exception in it is
    				   	 // ignored.
    				   	 new Thread(new Runnable() {
    				            public void run() {
    				                try {
    				                	getResources();
    				                	((BlueActioAplicacion) getApplication()).setconectado(true);	                
    					               
    					                    Thread.sleep(3000);	  
    							     		dialog2.dismiss();
    										((BlueActioAplicacion) getApplication()).setconectado(false);									
    									
    						           } catch (Exception e) {
    								     
    						           }
    				            }
    				        }).start();
    		  
    		 }
    	  else if (resultCode == 4) {
    		  ((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.pin_cambiado), r.getString(R.string.pin_cambiado_ok), this);
    	  }
    	  else if (resultCode == 5) {
    		  ((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.puerta_borrada), r.getString(R.string.puerta_borrada_ok), this);
    	  }
    	  else if (resultCode == 6) {
    				   	cargando(r.getString(R.string.mensaje_pin));
    				   	 new Thread(new Runnable() {
    				            public void run() {
    				                try {
    				                	
    				                	((BlueActioAplicacion) getApplication()).setconectado(true);	                
    					               
    					                    Thread.sleep(3000);	  
    							     		dialog2.dismiss();
    										((BlueActioAplicacion) getApplication()).setconectado(false);									
    									
    						           } catch (Exception e) {
    								     
    									
    						           }
    				            }
    				        }).start();
    		  
    		 }
    	  else if (resultCode == 7) {    		  
    	  ((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.puertas_organizadas), r.getString(R.string.puertas_organizadas_ok), this);
    	  }
    	  else if (resultCode == 8) {
    		//Se restablece a puerta de fabrica
    		  cargando(r.getString(R.string.mensaje_reset));
    				   	 new Thread(new Runnable() {
    				            public void run() {
    				                try {
    				                	
    				                	((BlueActioAplicacion) getApplication()).setconectado(true);	                
    					               
    					                    Thread.sleep(3000);	  
    							     		dialog2.dismiss();
    										((BlueActioAplicacion) getApplication()).setconectado(false);									
    									
    						           } catch (Exception e) {
    								     
    									
    						           }
    				            }
    				        }).start();
    	  }
    }
    
    /*
     * Funcion de comienzo
     */
    
    public void inicializar(){    
    	
        // Start activity
        setContentView(R.layout.main);
    	// verificar_bluetooth runs on every rebuild, including after each returned result.
    	mBluetoothAdapter=((BlueActioAplicacion) getApplication()).verificar_bluetooth(this);

        numParkings();
        // Each row binds the "puerta" entry of one map in list to the R.id.text view of
        // custom_row_view.
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.custom_row_view,
            new String[] { "puerta" }, new int[] { R.id.text });
        myList= (ListView)this.findViewById(android.R.id.list);
        myList.setAdapter(adapter);
      
    }
     
 

    	
    public void cargando(String texto){
   	   dialog2 = ProgressDialog.show(this, "", 
   				texto, true);
      }

	
/**
 * Busca todas las llaves .key que haya en la carpeta
 * Las muestra en la listView
 */
    public void numParkings() {  
    final Resources r = this.getResources();
    File fich= new File("/sdcard/llaves/aux");
    // Without aux the rows follow whatever order listFiles returns; with aux they follow the
    // stored order.
    if (!fich.exists()){ 
    	elementos.clear();
    	list.clear();
    	File f= new File("/sdcard/llaves/");
    	if (f.exists()){
    		 File[] parkings = new File("/sdcard/llaves/").listFiles();
    	    for (File archivo : parkings) {
    	       String nombre = archivo.getName();
    	       // For "casa.key", indice is 4, the extension is "key" and "casa" is kept. For a
    	       // file named just "key", indice is -1 and substring(0) also yields "key", but the
    	       // indice>=0 test drops it.
    	       int indice=  nombre.lastIndexOf(".");
    	       String extension = nombre.substring(indice+1, nombre.length());
    	       if (indice>=0 && extension.equals("key")){
    	    	   elementos.add(nombre.substring(0, indice));   
    	       }
    	    }
    	    iter =elementos.listIterator();  
    	   
        	int n= elementos.size();
        	// The loop runs once per name and hasNext holds on every pass, so each found name
        	// becomes one row map.
        	for (int k=0; k<n;k++){
        		if  (iter.hasNext()){
        			HashMap<String, String> temp = new HashMap<String, String>();
        			temp.put("puerta", iter.next());
        			list.add(temp);
        		}
        	}
    }
    	else{  if (f.mkdir()){
    		list.clear();
	}
		else {
		Toast.makeText(getApplicationContext(), r.getString(R.string.carpeta_no), Toast.LENGTH_SHORT).show();
	}}
    
    	
    	}
    else{
    	list.clear();
    	// Any read or deserialization error is ignored and leaves whatever rows were added before
    	// it.
    	try{
    	FileInputStream fileIn = new FileInputStream("/sdcard/llaves/aux");
		ObjectInputStream entrada = abrirLista(fileIn); 
		ArrayList<String> aux = (ArrayList<String>) entrada.readObject();
		for (int i=0;i<aux.size();i++){
    		// Names in aux without a matching .key file are skipped, so deleted keys drop out of
    		// the list even when aux still holds them.
    		File  llave= new File("/sdcard/llaves/"+aux.get(i)+".key");
			if (llave.exists()){
    		HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("puerta", aux.get(i));
			list.add(temp);
    	}}fileIn.close();
		entrada.close();
    	}catch(Exception e){}
    	
    }
    }
    
    /**
     * Same restricted reader as in AgregarPuerta: only ArrayList and String can be deserialized
     * from aux, and any other class raises InvalidClassException.
     */
    private static ObjectInputStream abrirLista(InputStream in) throws IOException {
    	return new ObjectInputStream(in) {
    		@Override
    		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    			String nombre = desc.getName();
    			if (!nombre.equals(ArrayList.class.getName()) && !nombre.equals(String.class.getName())) {
    				throw new InvalidClassException(nombre, "Unexpected class");
    			}
    			return super.resolveClass(desc);
    		}
    	};
    }
    
    
    /**
   	 * Click sobre la llave: abre la puerta
   	 */
    public void pulsadaLlave(View v){
    	// Here v is the row itself, and only its first TextView child is used as the door name.
    	ViewGroup row = (ViewGroup) v;
        for (int itemPos = 0; itemPos < row.getChildCount(); itemPos++) {
            View view = row.getChildAt(itemPos);
            
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // The name is passed together with the firma and pincambiar fields to the
                // application's open call.
                nombreLlave=(String)textView.getText();
                ((BlueActioAplicacion) getApplication()).open(1, "OPEN", nombreLlave, firma, pincambiar, this, "BlueActio");
                break;
            }
        }  
    }
    /**
     * Click sobre la flecha: abre la edicion de la puerta
     */
    public void pulsadaFlecha(View v){
      	// The arrow is a child of the row, so the name is read from the first TextView of its
      	// parent; nombreLlave keeps its previous value if none is found.
      	ViewGroup row = (ViewGroup) v.getParent();
          for (int itemPos = 0; itemPos < row.getChildCount(); itemPos++) {
              View view = row.getChildAt(itemPos);
              
              if (view instanceof TextView) {
                  TextView textView = (TextView) view;
                  nombreLlave=(String)textView.getText();
                  break;
              }
          }
          Intent intent = new Intent(this, EditarPuerta.class);
          intent.putExtra("nombre_puerta", nombreLlave);
          // The codes EditarPuerta returns are handled in onActivityResult.
          startActivityForResult(intent, 0);
          
      }
   
  	/**
  	 * Cancela el cierre de la aplicacion mientras la conexion no ha acabado
  	 */
    
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super drops the back key while conexionAcabada reports
        // false, so the screen cannot be closed during a connection.
        if (keyCode == KeyEvent.KEYCODE_BACK && !((BlueActioAplicacion) getApplication()).conexionAcabada())
        {
        return false;
        }return super.onKeyDown(keyCode, event);
      }   
      
  	public void acercaDe(View v){	
  		((BlueActioAplicacion) getApplication()).acercade(v, this);
  	}
  	public void organizarPuertas(View v){	
  		((BlueActioAplicacion) getApplication()).organizarpuertas(v, this);	
  	}
  	public void nueva_puerta(View v){	
	((BlueActioAplicacion) getApplication()).agregarpuerta(v, this);
  		
	}
}
