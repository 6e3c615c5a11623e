/*
 * Registers a new door under a name the user types, from a scanned QR code or from a serial and
 * AUK entered in AgregarCodigoManual. onActivityResult stores the two values in global_nroserie
 * and global_codigoauk, and ejecutarAgregarPuerta then checks them and decodes them through the
 * application object. The door MAC is encoded by cifrar_mac_puerta and saved as a three-line .key
 * file under /sdcard/llaves. Its name is appended to the serialized list in /sdcard/llaves/aux.
 * The widget is asked to refresh, and the activity ends with result code 1. Request code 0 marks
 * manual entry and 1 marks a scan.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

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
import java.util.Random;

public class AgregarPuerta extends Activity {
	/**
	 * These two fields are filled by onActivityResult and read by ejecutarAgregarPuerta; an empty
	 * string means no usable code arrived.
	 */
	private String global_nroserie="";
	private String global_codigoauk="";	
	/**
	 * Written after each of the three lines of a .key file.
	 */
	private String salto = "\r\n";
	 private BluetoothAdapter mBluetoothAdapter;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agregar_puerta);        
    	((BlueActioAplicacion) getApplication()).resize(this);
    }
	/**
	 * 
	 * Escanear QR
	 */
	public void escanearCodigo(View v){
		mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off the scanner is not started; only verificar_bluetooth runs.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter=((BlueActioAplicacion) getApplication()).verificar_bluetooth(this);
		}
		else{
		final EditText et1 = (EditText) findViewById(R.id.edit_nombre_puerta);
		String nombrepuerta=et1.getText().toString();
		final Resources r=this.getResources();
		// The name is required before scanning because ejecutarAgregarPuerta builds the key file
		// name from it when the scan result comes back.
		if (nombrepuerta.equals("")){
			((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.intro_nombre_QR), this);
		}
		else{
		try{
		    	Intent intent = new Intent(getBaseContext(),CaptureActivity.class);
		    	// Request code 1 makes onActivityResult read the scanner's "returnedData" extra.
		    	startActivityForResult(intent, 1);	    		    	

		    }
		    catch(Exception e) {								
		    	Toast.makeText(getApplicationContext(), r.getString(R.string.error)+":"+e.getMessage().toString(), Toast.LENGTH_SHORT).show();
				
		    }}
		}
			
    }
	/**
	 * 
	 * Lectura manual
	 */
	public void habilitarLecturaManual(View v){
		final EditText et1 = (EditText) findViewById(R.id.edit_nombre_puerta);
		final Resources r=this.getResources();
		String nombrepuerta=et1.getText().toString();
		if (nombrepuerta.equals("")){
			((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.intro_nombre), this);
		}
		else{
			try{
		        	Intent intent = new Intent(getBaseContext(),AgregarCodigoManual.class);
		        	intent.putExtra("nombre", r.getString(R.string.add_puerta));
		        	intent.putExtra("titulo",r.getString(R.string.label_agregar_manual));
		        	// Request code 0 makes onActivityResult read the "auk" and "nroserie" extras
		        	// set by AgregarCodigoManual.
		        	startActivityForResult(intent,0);	
		    }
		    catch(Exception e) {								
		    	Toast.makeText(getApplicationContext(), r.getString(R.string.error)+":"+e.getMessage().toString(), Toast.LENGTH_SHORT).show();
				
		    }}
    }	
	
	/**
	 * 
	 * Recibir respuesta
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		String codigo_auk="";
		String numero_serie="";
		    // Any result other than RESULT_OK is ignored, so the stored fields keep their previous
		    // values.
		    if (resultCode == RESULT_OK) {
		    	if (resultCode == RESULT_OK && requestCode==0){
		    		
	                 codigo_auk= data.getStringExtra("auk");
	                 
	                 numero_serie=data.getStringExtra("nroserie");
	                
	               }
		    	else if (resultCode == RESULT_OK && requestCode==1){
	                 
		    		String fuente = data.getStringExtra("returnedData");
		    		// The scanned text is the 18-character AUK followed by the serial, so a
		    		// 30-character text gives an 18-character AUK and a 12-character serial. Null
		    		// or shorter text leaves both empty, and ejecutarAgregarPuerta reports that as
		    		// a missing code.
		    		if (fuente != null && fuente.length() >= 18) {
		    			codigo_auk=fuente.substring(0,18);

		    			numero_serie=fuente.substring(18);
		    		}
	                
	               }
	        		global_nroserie=numero_serie;
	        		global_codigoauk=codigo_auk;
	        		
	        		// requestCode is passed on only to choose which message a failed decode shows.
	        		ejecutarAgregarPuerta(requestCode);
	               
		    }
		   
		}
	
	
	/**
	* Valida el codigo recibido y guarda la llave de la nueva puerta
	*/
	public void ejecutarAgregarPuerta(int requestCode){
		 final EditText et1 = (EditText) findViewById(R.id.edit_nombre_puerta);
		 final Resources r = this.getResources();
		 File fichero = null;
		    
		    String nombrepuerta=et1.getText().toString();
		    // The checks run in order: presence first, then exact lengths (18 for the AUK, 12 for
		    // the serial), then the decode, so each failure gets its own message.
		    if (nombrepuerta.equals("") || global_codigoauk.equals("") || global_nroserie.equals("")){
		    	((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.intro_QR), this); 
		    }
		    else {
		    	if (global_codigoauk.length()!=18 || global_nroserie.length()!=12) {
		    		((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.QR_incorrecto), this); 
		    		
		    	}
		    	else{
		    			
		    				// substring(7) of the 12-character serial is its last five characters.
		    				// The decoded result is rejected when it equals "error", is not 18
		    				// characters long, or contains a space.
		    				String auk_descifrada= ((BlueActioAplicacion) getApplication()).descifrar_auk(global_codigoauk, global_nroserie.substring(7));

				    		if (auk_descifrada.equals("error") || auk_descifrada.length()!=18 || auk_descifrada.contains(" ")) {
				    			if (requestCode==1){
				    				((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_QR), this); 
				    			}
				    			else{
				    				((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.error_op_auk), this); 
				    			}
				    		}
				    		else{
				    			
				    			// The first 12 characters of the decoded AUK are used as the door
				    			// MAC, and cifrar_mac_puerta reads them as hex digits.
				    			String macpuerta=auk_descifrada.substring(0,12);
				    			Random randomGenerator = new Random();
				    			// nextInt() % 10 lies in -9..9, and negating the negatives turns
				    			// it into a digit from 0 to 9; for example -37 % 10 is -7, which
				    			// becomes 7.
				    			int seed_cliente_1= randomGenerator.nextInt() % 10;
				    			if (seed_cliente_1<0) {
				    				seed_cliente_1=seed_cliente_1*-1;
				    			}
				    			int seed_cliente_2= randomGenerator.nextInt() % 10;
				    			if (seed_cliente_2<0) {
				    				seed_cliente_2=seed_cliente_2*-1;
				    			}
				    			int seed_cliente_3= randomGenerator.nextInt() % 10;
				    			if (seed_cliente_3<0) {
				    				seed_cliente_3=seed_cliente_3*-1;
				    			}
				    			int seed_cliente_4= randomGenerator.nextInt() % 10;
				    			if (seed_cliente_4<0) {
				    				seed_cliente_4=seed_cliente_4*-1;
				    			}
				    			
				    			
				    			//Ciframos mac con calculo
				    			String macpuerta_cifrada=cifrar_mac_puerta(macpuerta, seed_cliente_1, seed_cliente_2, seed_cliente_3, seed_cliente_4 );
				    			
				    			// The file name is the door name exactly as typed, so an existing
				    			// key with that name blocks the add instead of being overwritten.
				    			fichero = new File("/sdcard/llaves/" + nombrepuerta + ".key");
				    			if (fichero.exists()){
				   		    		((BlueActioAplicacion) getApplication()).alert(r.getString(R.string.error), r.getString(R.string.nombre_existe), this); 
				    			}
				    			else {
				    				
				    				//Fichero con tres lineas: semillas cliente + pin, ceros, MAC puerta cifrada + "00"
				    				try {	
				    					fichero.createNewFile();
						    		    FileOutputStream fos = new FileOutputStream(fichero);		    		    		
						    		    // The four client digits written here, in the order x, s,
						    		    // z, w, are the same ones cifrar_mac_puerta built its seed
						    		    // from, followed by the fixed digits the code always
						    		    // writes.
						    		    fos.write((String.valueOf(seed_cliente_1)+String.valueOf(seed_cliente_2)+String.valueOf(seed_cliente_3)+String.valueOf(seed_cliente_4)+"7856000000").getBytes()); //Semillas cliente + pin inicializacion
						    		    fos.write(salto.getBytes());
						    		    fos.write(("00000000000000").getBytes());
						    		    fos.write(salto.getBytes());
						    		    fos.write((macpuerta_cifrada+"00").getBytes()); //MAC puerta cifrada
						    		    fos.write(salto.getBytes()); 
						    		    fos.close();
						    		    

						    		    // aux holds a serialized ArrayList<String> of door names
						    		    // in display order, which BlueActio.numParkings reads. It
						    		    // is either created holding just this name, or read,
						    		    // appended to and rewritten whole.
						    		    File fich= new File("/sdcard/llaves/aux");
						    		    if (!fich.exists()){
						    		    	fich.createNewFile();
						    		    	ArrayList<String> nuevaLista = new ArrayList<String>();
						    		    	nuevaLista.add(nombrepuerta);
						    		    	FileOutputStream fileOut = new FileOutputStream(fich);
						    				ObjectOutputStream salida = new ObjectOutputStream(fileOut);
						    				salida.writeObject(nuevaLista);
						    				salida.close();
						    				fileOut.close();
						    		    }
						    		    else{
						    		    	FileInputStream fileIn = new FileInputStream(fich);
						    				ObjectInputStream entrada = abrirLista(fileIn);
						    				// The unchecked cast relies on abrirLista refusing
						    				// every class except ArrayList and String.
						    				ArrayList<String> nuevaLista = (ArrayList<String>) entrada.readObject();
						    				entrada.close();
						    				fileIn.close();
						    				nuevaLista.add(nombrepuerta);
						    				
						    				FileOutputStream fileOut = new FileOutputStream(fich);
						    				ObjectOutputStream salida = new ObjectOutputStream(fileOut);
						    				salida.writeObject(nuevaLista);
						    				salida.close();
						    				fileOut.close();
						    		    }
				    					
						    		    // refrescamos el widget
									    try{
									    	// Broadcasting ACTION_APPWIDGET_UPDATE with every
									    	// MyWidget id asks each placed widget to redraw. Any
									    	// failure here is ignored, so the add still completes.
									    	Intent intent = new Intent(this, MyWidget.class);
									    	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
									    	Context context = this.getApplicationContext();
									    	ComponentName me =new ComponentName(context, MyWidget.class);
									    	int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(me);
									    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
									    	sendBroadcast(intent);
									    }catch(Exception e){}
										// BlueActio.onActivityResult turns result code 1 into its
										// "door added" message.
										setResult(1);
										finish();   
				    				}
				    		    catch(Exception e) {		    								
						    		Toast.makeText(getApplicationContext(), r.getString(R.string.error)+": "+e.getMessage(), Toast.LENGTH_SHORT).show();								
						    		}
				    			}
				    		}
				    				
		    	}
		    }	
	}
	
	/**
	 * Returns an ObjectInputStream whose resolveClass accepts only ArrayList and String. Any other
	 * class named in the stream raises InvalidClassException, so reading aux fails instead of
	 * building other objects.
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
	 * Encodes the 12-hex-digit door MAC in two table passes. First, each MAC digit is paired with
	 * the matching digit of this device's Bluetooth address and looked up in the
	 * iniArrayHexadecimal table. Then a 12-digit seed is built from the pairwise sums and products
	 * of x, s, z and w modulo 10. Each combined digit is looked up with its seed digit in the
	 * iniArrayCodificar table. Any exception is swallowed, and whatever was built so far is
	 * returned, possibly an empty string.
	 */
	public String cifrar_mac_puerta(String macpuerta, int x, int s, int z, int w){
		String macxor="";
		String maccodificada="";
		int indicex,indicey,indice2;
		
		try {
			char[][] xor=((BlueActioAplicacion) getApplication()).iniArrayHexadecimal();
			mBluetoothAdapter=((BlueActioAplicacion) getApplication()).verificar_bluetooth(this);
			// Removing the colons from a six-byte address leaves exactly 12 hex characters, one
			// for each MAC digit.
			String adress=mBluetoothAdapter.getAddress().replace(":","").toLowerCase();
			
			
			//Aplicamos funcion xor
			for (int i=0; i<12; i++) {
				indicex=((BlueActioAplicacion) getApplication()).HexToInt(macpuerta.charAt(i));
				indicey=((BlueActioAplicacion) getApplication()).HexToInt(adress.charAt(i));
				
				macxor=macxor+xor[indicex][indicey];
				
			}
			
			char[][] codificar=((BlueActioAplicacion) getApplication()).iniArrayCodificar();
			// For x=3, s=4, z=5, w=6 the six sums give 7,8,9,9,0,1 and the six products give
			// 2,5,8,0,4,0, so semilla is "789901258040".
			String semilla=Integer.toString((x+s)%10);
			semilla+=Integer.toString((x+z)%10);
			semilla+=Integer.toString((x+w)%10);
			semilla+=Integer.toString((s+z)%10);
			semilla+=Integer.toString((s+w)%10);
			semilla+=Integer.toString((z+w)%10);
			semilla+=Integer.toString((x*s)%10);
			semilla+=Integer.toString((x*z)%10);
			semilla+=Integer.toString((x*w)%10);
			semilla+=Integer.toString((s*z)%10);
			semilla+=Integer.toString((s*w)%10);
			semilla+=Integer.toString((z*w)%10);
	
			//Aplicamos funcion codificar
			for (int i=0; i<12; i++) {
				indicex=((BlueActioAplicacion) getApplication()).HexToInt(macxor.charAt(i));
				// Each seed character is a single decimal digit, because every term is a
				// non-negative value taken modulo 10.
				indice2=Integer.parseInt(String.valueOf(semilla.charAt(i)));
				
				maccodificada=maccodificada+codificar[indicex][indice2];
				
			}
					
		} catch (Exception e) {
			
		}
		return maccodificada;
	}
	
		public void acercaDe(View v){	
			((BlueActioAplicacion) getApplication()).acercade(v, this);
		}
		public void organizarPuertas(View v){	
			((BlueActioAplicacion) getApplication()).organizarpuertas(v, this);	
			finish();
		}
}
