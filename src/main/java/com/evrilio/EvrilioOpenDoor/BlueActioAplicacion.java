/*
 * Runs the door app's shared screen helpers and its Bluetooth door protocol from one
 * application-wide object. The UI helpers size layouts, show alert and about dialogs, and start
 * other screens with fixed request codes. open() runs the protocol on a worker thread: it reads a
 * key file, derives the door's Bluetooth address from the key and the phone's own adapter address,
 * and sends an authentication frame. Depending on the reply and the requested operation, it then
 * sends an open, PIN-change or reset frame. The worker reports outcomes by posting string resource
 * ids to the handler, which shows alerts on contex_global. A second thread times the worker and
 * reopens the acabada gate.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Random;

public class BlueActioAplicacion extends Application {

	/**
	 * Read and written only through conectado() and setconectado(); nothing else in this class
	 * changes it.
	 */
	Boolean conectado=false;

	/**
	 * Assigned by the open() worker from verificar_bluetooth. It is null on a device without an
	 * adapter, and the later getAddress call then fails into the worker's outer catch, which
	 * reports error_op.
	 */
	BluetoothAdapter mBluetoothAdapter= null;

	/**
	 * Socket of the current open() run, replaced on each run. The acabada gate keeps a second run
	 * from replacing it while the first still uses it.
	 */
	BluetoothSocket mmSocket=null;

	/**
	 * Kept only for setWidgetIds and getWidgetIds; no other method here reads it.
	 */
	int[] widgetIds;
	/**
	 * Gate for open(): true when no run is active. open() sets it false, and only the watchdog
	 * thread sets it back to true once it has finished waiting.
	 */
	Boolean acabada=true;
	/**
	 * Placeholder until the first accepted open() replaces it with the real worker; the watchdog
	 * polls isAlive on whichever thread is stored here.
	 */
	Thread hilo_conexion=new Thread();

	/**
	 * Context of the latest open() call; the handler shows its alerts on it, so it must still be a
	 * live activity when a message arrives.
	 */
	Context contex_global;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this Application, so
	 * worker threads post here instead of opening dialogs themselves.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message m)
		{Resources r=getResources();

		try {
			// arg1 carries the title's string resource id and arg2 the message's; every sender in
			// open() fills both.
			alert(r.getString(m.arg1),r.getString(m.arg2),contex_global);
		} catch (Exception e) {
			// Reached when a resource id cannot be resolved (for example a message whose args were
			// left at 0); the exception text is shown instead.
			alert(r.getString(R.string.error),e.getMessage(), contex_global);
		}
		}
	};
	/**
	 * Sizes the activity's ScrollView "contenido" so it fills the screen between the two headers
	 * and the footer. The context must be an Activity whose layout contains all four views.
	 */
	public void resize(Context context)
	{

		Resources r = getResources();

		LinearLayout cabecera =(LinearLayout) ((Activity) context).findViewById(R.id.cabecera);
		LinearLayout cabecera2 =(LinearLayout) ((Activity) context).findViewById(R.id.cabecera2);
		LinearLayout footer =(LinearLayout) ((Activity) context).findViewById(R.id.footer);

		ScrollView contenido=(ScrollView)((Activity) context).findViewById(R.id.contenido);


		Display display = ((WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		int ancho = display.getWidth()-10;
		// The header and footer heights are read from their layout params, so they must be fixed
		// pixel sizes; MATCH_PARENT and WRAP_CONTENT are negative constants and would enlarge the
		// result. Example: display 480x800, headers 60 and 40, footer 50, 48dp at density 1.5 = 72
		// px gives width 470 and height 800-150-72 = 578.
		int alto = (display.getHeight()-cabecera.getLayoutParams().height-cabecera2.getLayoutParams().height-footer.getLayoutParams().height-((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48 , 
				r.getDisplayMetrics())));
		LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(ancho, alto);

		// The 5 px side margins use up the 10 px removed from the width.
		parametros.setMargins(5, 0, 5, 0);
		contenido.setLayoutParams(parametros);
	}
	/**
	 * Shows the about dialog. v must be a LinearLayout whose first child is an ImageView; that
	 * icon is switched to its highlighted drawable while the dialog is open.
	 */
	public void acercade(View v ,Context context){ 
		Resources r=getResources();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.acerca_de,
				(ViewGroup) ((Activity) context).findViewById(R.id.layout_root));
		AlertDialog.Builder builder = new AlertDialog.Builder((Activity) context);
		builder.setView(layout);

		final AlertDialog alertDialog = builder.create();

		try {
			// Any failed cast here falls to the catch below, which shows a toast instead of the
			// dialog.
			final LinearLayout fondo =(LinearLayout)v;
			((ImageView)fondo.getChildAt(0)).setImageResource(R.drawable.ic_menu_info_details2);
			alertDialog.setTitle(r.getString(R.string.acerca)); 
			TextView myTextView = (TextView) layout.findViewById(R.id.web);
			myTextView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v)
				{  
					Uri uri = Uri.parse("http://www.puertas.example/");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					((Activity) context).startActivity(intent);

				}


			});

			alertDialog.setIcon(R.drawable.logo);
			// With cancel disabled, only the two buttons close the dialog, so one of them always
			// restores the normal icon.
			alertDialog.setCancelable(false);

			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {


				public void onClick(DialogInterface dialog, int which) {



					// The OK button closes the dialog and restores the icon; the link on the "web"
					// view opens a browser without closing it.
					alertDialog.cancel();
					((ImageView)fondo.getChildAt(0)).setImageResource(R.drawable.ic_menu_info_details);


				}

			});	
			// The call button starts ACTION_CALL directly rather than opening the dialer.
			alertDialog.setButton2(r.getString(R.string.llamar), new DialogInterface.OnClickListener() {


				public void onClick(DialogInterface dialog, int which) {

					Intent callIntent = new Intent(Intent.ACTION_CALL);

					callIntent.setData(Uri.parse("tel:+015550000000"));

					((Activity) context).startActivity(callIntent);
					((ImageView)fondo.getChildAt(0)).setImageResource(R.drawable.ic_menu_info_details);

				}

			});
			alertDialog.show();


		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),r.getString(R.string.error) + "asad:"+e.getMessage().toString(), Toast.LENGTH_SHORT).show();
		}



	}

	/**
	 * Highlights the tapped icon and opens the door list with request code 7. The calling
	 * activity's own result is also set to 7.
	 */
	public void organizarpuertas(View v,Context context){
		Resources r=getResources();

		try {
			LinearLayout fondo=(LinearLayout)v;			
			((ImageView)fondo.getChildAt(0)).setImageResource(R.drawable.ic_menu_organizar2);
			Intent intent = new Intent(context, Lista.class);

			((Activity) context).startActivityForResult(intent, 7);
			((Activity) context).setResult(7);
		} catch (Exception e) {

			// Unlike acercade, this failure toast uses the long duration.
			Toast.makeText(getApplicationContext(),r.getString(R.string.error) + "asad:"+e.getMessage().toString(), Toast.LENGTH_LONG).show();
		}




	}

	/**
	 * Same pattern as organizarpuertas, but opens the add-door screen with request code 0. There
	 * is no catch here, so a wrong view type throws to the caller.
	 */
	public void agregarpuerta(View v,Context context) {
		LinearLayout fondo=(LinearLayout)v;

		((ImageView)fondo.getChildAt(0)).setImageResource(R.drawable.ic_menu_add2);
		Intent intent = new Intent(this, AgregarPuerta.class);
		((Activity) context).startActivityForResult( intent, 0);
		((Activity) context).setResult(0); 

	}
	//mensaje alerta
	public void alert(String titulo,String texto,Context context){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		final AlertDialog alertDialog = alert.create();

		alertDialog.setTitle(titulo);
		alertDialog.setMessage(texto);
		alertDialog.setIcon(R.drawable.logo);

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {



			public void  onClick(DialogInterface dialog, int which) {



				alertDialog.cancel();


			}

		});	


		alertDialog.show();


	}
	/**
	 * Returns a fresh 16 by 16 table of hex-digit characters, indexed by two values in 0..15.
	 */
	public char[][] iniArrayHexadecimal()
	{
		char[][] xor={
				{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'},
				{'1','0','3','2','5','4','7','6','9','8','b','a','d','c','f','e'},
				{'2','3','0','1','6','7','4','5','a','b','8','9','e','f','c','d'},
				{'3','2','1','0','7','6','5','4','b','a','9','8','f','e','d','c'},
				{'4','5','6','7','0','1','2','3','c','d','e','f','8','9','a','b'},
				{'5','4','7','6','1','0','3','2','d','c','f','e','9','8','b','a'},
				{'6','7','4','5','2','3','0','1','e','f','c','d','a','b','8','9'},
				{'7','6','5','4','3','2','1','0','f','e','d','c','b','a','9','8'},
				{'8','9','a','b','c','d','e','f','0','1','2','3','4','5','6','7'},
				{'9','8','b','a','d','c','f','e','1','0','3','2','5','4','7','6'},
				{'a','b','8','9','e','f','c','d','2','3','0','1','6','7','4','5'},
				{'b','a','9','8','f','e','d','c','3','2','1','0','7','6','5','4'},
				{'c','d','e','f','8','9','a','b','4','5','6','7','0','1','2','3'},
				{'d','c','f','e','9','8','b','a','5','4','7','6','1','0','3','2'},
				{'e','f','c','d','a','b','8','9','6','7','4','5','2','3','0','1'},
				{'f','e','d','c','b','a','9','8','7','6','5','4','3','2','1','0'}
		};
		return xor;
	}
	/**
	 * Returns a fresh 16 by 10 table of characters: 16 rows, each with 10 columns.
	 */
	public char[][] iniArrayCodificar()
	{
		char[][] xor={      {'c','d','0','y','8','t','7','x','3','v'},
				{'7','x','a','v','1','h','y','b','a','a'},
				{'3','1','c','4','n','6','g','2','8','0'},
				{'1','n','f','7','5','e','4','k','b','2'},
				{'j','q','w','l','k','2','s','7','e','i'},
				{'0','i','3','o','x','d','p','m','5','4'},
				{'t','8','k','1','f','j','d','r','g','p'},
				{'e','t','p','e','4','w','9','h','t','6'},
				{'r','4','9','b','p','3','l','f','j','d'},
				{'y','b','r','q','i','m','3','5','1','7'},
				{'5','g','5','6','u','8','n','u','q','z'},
				{'8','2','s','3','q','z','c','0','9','n'},
				{'m','6','m','j','a','5','1','w','l','f'},
				{'o','l','h','r','7','9','v','4','6','s'},
				{'h','9','z','0','2','0','i','8','w','k'},
				{'u','s','2','g','z','o','6','c','o','9'}};
		return xor;
	}

	/**
	 * Encodes each char as its hex code, left-padded to at least two lowercase digits; for example
	 * "AB" gives "4142". Chars above 0xff yield more than two digits. The frames built in open()
	 * keep every byte below 0x80, so each one gives exactly two digits.
	 */
	public String stringToHex(String base)  {
		String hex="";

		for(int x=0;x<base.length();x++){
			char f=base.charAt(x);
			String aux=Integer.toHexString(f);
			if(aux.length()<2)
				aux="0"+aux;
			hex=hex+aux;
		}
		return hex;
	}

	/**
	 * Maps '0'-'9' to 0-9 and 'a'-'z' to 10-35, so one char can index a 36-row table. Uppercase
	 * letters and any other char fall through the switch and return 0.
	 */
	public int HexToInt(char aux){
		int indicex=0;
		switch(aux)
		{
		case '0':  
			indicex=0;
			break;
		case '1':  
			indicex=1;
			break;
		case '2':  
			indicex=2;
			break;
		case '3':  
			indicex=3;  
			break;
		case '4':  
			indicex=4;  
			break;
		case '5':  
			indicex=5;  
			break;
		case '6':  
			indicex=6;  
			break;
		case '7':  
			indicex=7;  
			break;
		case '8':  
			indicex=8;  
			break;
		case '9':  
			indicex=9;  
			break;
		case 'a':  
			indicex=10;  
			break;
		case 'b':  
			indicex=11;  
			break;
		case 'c':  
			indicex=12;  
			break;
		case 'd':  
			indicex=13;  
			break;
		case 'e':  
			indicex=14;  
			break; 
		case 'f':  
			indicex=15;  
			break;
		case 'g':  
			indicex=16;  
			break;
		case 'h':  
			indicex=17;  
			break;
		case 'i':  
			indicex=18;  
			break;
		case 'j':  
			indicex=19;  
			break;
		case 'k':  
			indicex=20;  
			break;
		case 'l':  
			indicex=21;  
			break;
		case 'm':  
			indicex=22;  
			break;
		case 'n':  
			indicex=23;  
			break;
		case 'o':  
			indicex=24;  
			break;
		case 'p':  
			indicex=25;  
			break;
		case 'q':  
			indicex=26;  
			break;
		case 'r':  
			indicex=27;  
			break;
		case 's':  
			indicex=28;  
			break;
		case 't':  
			indicex=29;  
			break;
		case 'u':  
			indicex=30;  
			break;
		case 'v':  
			indicex=31;  
			break;
		case 'w':  
			indicex=32;  
			break;
		case 'x':  
			indicex=33;  
			break;
		case 'y':  
			indicex=34;  
			break;
		case 'z':  
			indicex=35;  
			break;

		}
		return indicex;
	}

	/**
	 * Decodes an 18-char QR code into "12-char part/5-char part" using a numeric seed string. The
	 * method returns "error" on a bad check character or on any exception, such as short input or
	 * a non-numeric seed. Spaces in the output mean the code hit an empty cell of the table.
	 */
	public String descifrar_auk(String scrambledMacFirmaCodificadaChecked,String semilla){
		try {
			int i;
			String scrambledMacFirma="";
			// Char 7 is a check character; the other 17 chars, joined in order, form the payload.
			char c_check=scrambledMacFirmaCodificadaChecked.charAt(7);
			int check=0;
			String scrambledMacFirmaCodificada=scrambledMacFirmaCodificadaChecked.substring(0, 7)+scrambledMacFirmaCodificadaChecked.substring(8);
			for(i=0;i<17;i++)
			{
				check+=(int)scrambledMacFirmaCodificada.charAt(i);
			}
			// The sum of the payload chars, modulo 36, is written as a base-36 digit: 0-9 becomes
			// '0'-'9' by adding 48, and 10-35 becomes 'a'-'z' by adding 87. Example: sum 1000
			// gives 1000 % 36 = 28, and 28 + 87 = 115 = 's'.
			check=check%36;
			if(check<10) check+=48;
			if(check>9 && check<36) check+=87;
			if(c_check!=(char)check)
			{
				return "error";
			}
			String aux;
			// The seed is scrambled to four zero-padded digits. Example: seed "00001" gives 2571,
			// so the four digits are 2, 5, 7, 1.
			int tmp=(Integer.valueOf(semilla)*2571)%10000;
			if(tmp<10)
			{
				aux="000"+String.valueOf(tmp);
			}
			else
				if(tmp<100)
				{
					aux="00"+String.valueOf(tmp);
				}
				else
					if(tmp<1000)
					{
						aux="0"+String.valueOf(tmp);
					}
					else
					{
						aux=String.valueOf(tmp);
					}

			// Integer.valueOf on a char widens it to its code, so subtracting 48 gives the digit
			// value.
			int tmp1=Integer.valueOf(aux.charAt(0))-48;
			int tmp2=Integer.valueOf(aux.charAt(1))-48;
			int tmp3=Integer.valueOf(aux.charAt(2))-48;
			int tmp4=Integer.valueOf(aux.charAt(3))-48;
			// Expands the four digits into 17 column digits, one per payload char. With 2, 5, 7, 1
			// the first three are (2+5)%10 = 7, ((2+7)%10+1)%10 = 0 and ((2+1)%10+3)%10 = 6.
			String semilla2=Integer.toString((tmp1+tmp2)%10);
			semilla2+=Integer.toString(((tmp1+tmp3)%10+1)%10);
			semilla2+=Integer.toString(((tmp1+tmp4)%10+3)%10);
			semilla2+=Integer.toString(((tmp2+tmp3)%10+7)%10);
			semilla2+=Integer.toString(((tmp2+tmp4)%10+6)%10);
			semilla2+=Integer.toString(((tmp3+tmp4)%10+9)%10);
			semilla2+=Integer.toString(((tmp1+tmp2+tmp3)%10+5)%10);
			semilla2+=Integer.toString(((tmp1+tmp2+tmp4)%10+2)%10);
			semilla2+=Integer.toString(((tmp2+tmp3+tmp4)%10+4)%10);
			semilla2+=Integer.toString(((tmp1+tmp2)*tmp3%10+8)%10);
			semilla2+=Integer.toString(((tmp4+tmp1)*tmp2%10+8)%10);
			semilla2+=Integer.toString(((tmp3+tmp4)*tmp1%10+3)%10);
			semilla2+=Integer.toString(((tmp2+tmp3)*tmp4%10+6)%10);
			semilla2+=Integer.toString((tmp1+tmp3)*tmp1%10);
			semilla2+=Integer.toString(((tmp2+tmp4)*tmp2%10+5)%10);
			semilla2+=Integer.toString(((tmp3+tmp4)*tmp3%10+1)%10);
			semilla2+=Integer.toString(((tmp2+tmp3)*tmp4%10+7)%10);

			// Decoding grid with 36 rows, one per base-36 value of a payload char, and 10 columns,
			// one per seed digit. Blank cells mark combinations that a valid code never produces.
			char[][] resdecodificar={{'7','4',' ',' ','e',' ','3','2',' ','9'},
					{'8',' ',' ','4','f','b',' ','0','c',' '},
					{'5','2',' ','0',' ','f','d','1','9','e'},
					{'d','0','b',' ',' ','8','f','6','3','c'},
					{'1',' ',' ','7','5','4','8','5',' ','a'},
					{'b',' ','7',' ',' ','5',' ','c','7',' '},
					{' ','9','5',' ','8',' ',' ',' ','e','b'},
					{'0',' ','1','a','2','1',' ','9',' ','6'},
					{' ','d',' ','d',' ','0','7',' ','a','3'},
					{' ','7','e',' ','6',' ','1','f',' ',' '},
					{'9',' ','0',' ',' ',' ','9',' ',' ','d'},
					{'6','5',' ','8',' ',' ',' ','a',' ',' '},
					{' ','e',' ','2','d',' ',' ',' ','d',' '},
					{' ',' ','3',' ','a',' ','5',' ',' ','8'},
					{'4',' ',' ','3',' ','d',' ',' ','6',' '},
					{' ','1',' ',' ','b',' ','4',' ',' ','5'},
					{'2',' ','a',' ',' ','3',' ','3',' ',' '},
					{' ','f',' ','1',' ',' ',' ',' ','5','7'},
					{'3',' ','c','5',' ','2',' ',' ',' ',' '},
					{' ','b',' ',' ','7',' ','6',' ',' ',' '},
					{' ','6','4',' ',' ',' ','a','d',' ',' '},
					{' ',' ',' ','6',' ',' ',' ','7','2',' '},
					{'c',' ',' ',' ','4','6',' ',' ','f',' '},
					{' ','a','9',' ',' ',' ','b',' ',' ','2'},
					{' ',' ','8',' ','1',' ',' ','8','b',' '},
					{' ',' ',' ','b','3','9',' ',' ','1',' '},
					{' ',' ','d',' ',' ','c','0',' ',' ','0'},
					{'e',' ',' ',' ','9',' ','e',' ',' ','4'},
					{'a','c',' ',' ',' ',' ',' ','b',' ',' '},
					{' ',' ','2','9',' ','a',' ',' ','4',' '},
					{' ',' ',' ','c','c',' ',' ',' ',' ','1'},
					{'f',' ',' ',' ','0',' ','c',' ',' ',' '},
					{' ','3',' ','f',' ','7',' ','4',' ',' '},
					{' ',' ','6',' ',' ',' ','2',' ','8',' '},
					{' ',' ',' ','e',' ',' ',' ','e',' ','f'},
					{' ','8','f',' ',' ','e',' ',' ','0',' '}};
			for(i=0;i<17;i++)
			{
				// The row comes from the payload char via HexToInt, and the column from the
				// matching digit of semilla2.
				int indicex=HexToInt(scrambledMacFirmaCodificada.charAt(i));			
				int indicey=Integer.valueOf(semilla2.charAt(i))-48;
				char caracter=resdecodificar[indicex][indicey];
				scrambledMacFirma+=String.valueOf(caracter);
			}
			// Reorders the 17 decoded chars: 12 of them form the first part and 5 the second, and
			// each index is used once.
			String resmac=String.valueOf(scrambledMacFirma.charAt(12));
			resmac+=String.valueOf(scrambledMacFirma.charAt(10));
			resmac+=String.valueOf(scrambledMacFirma.charAt(2));
			resmac+=String.valueOf(scrambledMacFirma.charAt(9));
			resmac+=String.valueOf(scrambledMacFirma.charAt(6));
			resmac+=String.valueOf(scrambledMacFirma.charAt(14));
			resmac+=String.valueOf(scrambledMacFirma.charAt(5));
			resmac+=String.valueOf(scrambledMacFirma.charAt(11));
			resmac+=String.valueOf(scrambledMacFirma.charAt(0));
			resmac+=String.valueOf(scrambledMacFirma.charAt(1));
			resmac+=String.valueOf(scrambledMacFirma.charAt(15));
			resmac+=String.valueOf(scrambledMacFirma.charAt(4));
			String resfirma=String.valueOf(scrambledMacFirma.charAt(7));
			resfirma+=String.valueOf(scrambledMacFirma.charAt(3));
			resfirma+=String.valueOf(scrambledMacFirma.charAt(13));
			resfirma+=String.valueOf(scrambledMacFirma.charAt(8));
			resfirma+=String.valueOf(scrambledMacFirma.charAt(16));
			return resmac+"/"+resfirma;

		} catch (Exception e) {
		}
		// Any exception in parsing or indexing ends here with the same "error" marker as a failed
		// check.
		return "error";
	}

	/**
	 * Returns the default adapter, or null when the device has none; in that case the isEnabled
	 * call throws and the empty catch swallows it. If Bluetooth is off, it starts the system
	 * discoverable request for 300 seconds, which also asks to switch Bluetooth on. It does not
	 * wait for the answer.
	 */
	public BluetoothAdapter verificar_bluetooth(Context context) {

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		try {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				((Activity)context).startActivity(discoverableIntent);

			}

		} catch (Exception e) {
		}

		return mBluetoothAdapter;
	}

	/**
	 * Writes a whole frame to the given socket and flushes it. The caller keeps ownership of the
	 * socket and closes it.
	 */
	public void escribirSocket(String mensaje,BluetoothSocket mmSocket,Context context){
		OutputStream os=null;
		try {
			os= mmSocket.getOutputStream();
			// getBytes uses the platform default charset; the frames passed in open() are ASCII,
			// so each char becomes one byte.
			byte[] msgBuffer = mensaje.getBytes();
			os.write(msgBuffer);

			os.flush();
		} catch (Exception e) {
			Toast.makeText(context,"error " + e.getMessage() , Toast.LENGTH_SHORT).show();
			try {
				os.flush();
				os.close();
			} catch (IOException e1) {
				Toast.makeText(context, "error "+ e.getMessage(), Toast.LENGTH_SHORT).show();
			}

		}


	}

	/**
	 * Checks a scanned 18-char code against a 12-char serial number. On success it returns the
	 * 5-char second part decoded by descifrar_auk; otherwise it shows the QR error alert and
	 * returns "".
	 */
	public String ejecutarCambioPinConfiguracion(String global_codigoauk, String global_nroserie,Context context){
		Resources r=getResources();
		if(!global_codigoauk.equals("") && !global_nroserie.equals("") &&global_codigoauk.length() == 18 && global_nroserie.length()==12){
			// The last five chars of the serial are used as the decoding seed.
			String resultado=descifrar_auk(global_codigoauk,global_nroserie.substring(7));

			//Verificar resultado
			if (!resultado.equals("error") && resultado.length() == 18 && !resultado.contains(" ")){
				return resultado.substring(13);
			}
			else{
				alert(r.getString(R.string.pin_cambiado),r.getString(R.string.error_QR),context);	

			}
		}else{
			alert(r.getString(R.string.pin_cambiado),r.getString(R.string.error_QR),context);	
		}
		return "";
	}

	public Handler returnHandler()
	{
		return handler;
	}

	/**
	 * Starts one door operation ("OPEN", "CONF" or "RESET") on a worker thread, plus a watchdog
	 * thread, and returns at once. A call made while acabada is false is ignored. porton == 1
	 * authenticates with the PIN stored in the key file; any other value uses firma. The string
	 * clase decides how PIN errors and successes end the calling activity.
	 */
	public void open(final int porton,final String operacion,final String nombreLlave,final String firma,final String pincambiar,final Context context,final String clase){
		// Stored before the thread starts, so alerts posted by this run appear on this context.
		contex_global = context;

		Log.d("Entraabrir", "Entraabrir"+nombreLlave); 


		if (acabada ){
			acabada = false;
			hilo_conexion=new Thread(new Runnable() {

				@Override
				public void run() {
					try {


						final Resources r=getResources();
						String salto= "\r\n"; //como se encontrará en el archivo en texto plano

						Log.d("entra", "entraopen");



						// This runs on the worker thread, so verificar_bluetooth's enable request
						// does not block the thread; the protocol carries on with the adapter as
						// it is.
						mBluetoothAdapter =verificar_bluetooth(context);
						int i;

						String semilla,llave;

						// Key file layout as read here: line one holds a 4-digit seed followed by
						// the current 5-digit PIN, line two is skipped, and line three is the
						// encoded key.
						File fichero = new File("/sdcard/llaves/"+nombreLlave+".key");

						FileReader fr = new FileReader (fichero);
						BufferedReader lector =  new BufferedReader(fr);
						String SemProv=lector.readLine(); //Lectura de la semilla



						semilla=SemProv; //Semilla en la primera posicion
						lector.readLine();
						llave=lector.readLine(); //Lectura de la llave cifrada
						lector.close();

						// Splits the 4-digit seed into thousands x, hundreds z, tens y and units
						// w. Example: "1234" gives x=1, z=2, y=3, w=4.
						semilla=semilla.substring(0, 4);
						int x=(Integer.parseInt(semilla))/1000;
						int y=(Integer.parseInt(semilla))-(x*1000);
						int z=y/100;
						int w=y-(z*100);
						y=w/10;
						w=w-(y*10);
						// Builds 12 column digits: six pairwise sums, then six pairwise products,
						// each modulo 10. With 1,2,3,4 this gives "345567234682".
						semilla=Integer.toString((x+z)%10);
						semilla+=Integer.toString((x+y)%10);
						semilla+=Integer.toString((x+w)%10);
						semilla+=Integer.toString((z+y)%10);
						semilla+=Integer.toString((z+w)%10);
						semilla+=Integer.toString((y+w)%10);
						semilla+=Integer.toString((x*z)%10);
						semilla+=Integer.toString((x*y)%10);
						semilla+=Integer.toString((x*w)%10);
						semilla+=Integer.toString((z*y)%10);
						semilla+=Integer.toString((z*w)%10);
						semilla+=Integer.toString((y*w)%10);
						// Only the first length-2 chars of the key are converted, so the key must
						// be 14 chars long. A longer key overflows this 12-slot array, and a
						// shorter one leaves nulls that fail in parseInt; both end in the outer
						// catch.
						String[] digito=new String[12];

						for (i=0;i<llave.length()-2;i++) {
							digito[i]=Integer.toString(HexToInt(llave.charAt(i)));
						}

						// Grid with 36 rows, one per base-36 key char, and 10 columns, one per
						// seed digit. An empty cell adds nothing to clave, which leaves it shorter
						// than 12 and makes the substrings below throw.
						String[][] decodificador =new String[36][];
						decodificador[0] = new String[] { "5", "", "0", "e", "", "e", "6", "b", "", "2" };
						decodificador[1] = new String[] { "3", "2", "", "6", "1", "", "c", "", "9", "" };
						decodificador[2] = new String[] { "", "b", "f", "", "e", "4", "", "2", "", "3" };
						decodificador[3] = new String[] { "2", "", "5", "b", "", "8", "9", "", "0", "" };
						decodificador[4] = new String[] { "", "8", "", "2", "7", "", "3", "d", "", "5" };
						decodificador[5] = new String[] { "a", "", "a", "", "3", "c", "", "9", "5", "" };
						decodificador[6] = new String[] { "", "c", "", "a", "", "2", "f", "", "d", "7" };
						decodificador[7] = new String[] { "1", "", "", "3", "d", "", "0", "4", "", "9" };
						decodificador[8] = new String[] { "b", "6", "", "", "0", "a", "", "e", "2", "" };
						decodificador[9] = new String[] { "", "e", "8", "", "", "d", "7", "", "b", "f" };
						decodificador[10] = new String[] { "", "", "1", "", "c", "", "", "", "1", "1" };
						decodificador[11] = new String[] { "", "9", "", "8", "", "", "", "1", "3", "" };
						decodificador[12] = new String[] { "0", "", "2", "", "", "", "b", "f", "", "" };
						decodificador[13] = new String[] { "", "0", "", "", "", "5", "6", "", "", "8" };
						decodificador[14] = new String[] { "7", "", "", "7", "", "3", "", "", "4", "" };
						decodificador[15] = new String[] { "", "", "3", "", "6", "", "", "8", "", "c" };
						decodificador[16] = new String[] { "", "a", "", "f", "", "", "2", "", "6", "" };
						decodificador[17] = new String[] { "e", "", "d", "", "", "1", "", "7", "", "" };
						decodificador[18] = new String[] { "", "5", "", "", "9", "", "e", "", "", "4" };
						decodificador[19] = new String[] { "4", "", "", "c", "", "6", "", "", "8", "" };
						decodificador[20] = new String[] { "", "", "6", "", "4", "", "", "3", "", "e" };
						decodificador[21] = new String[] { "", "d", "", "4", "", "", "8", "", "c", "" };
						decodificador[22] = new String[] { "c", "", "c", "", "", "9", "", "5", "", "" };
						decodificador[23] = new String[] { "", "3", "", "", "2", "", "a", "", "", "b" };
						decodificador[24] = new String[] { "d", "", "", "5", "", "f", "", "", "f", "" };
						decodificador[25] = new String[] { "", "", "7", "", "8", "", "5", "", "", "6" };
						decodificador[26] = new String[] { "", "4", "", "9", "b", "", "", "", "a", "" };
						decodificador[27] = new String[] { "8", "", "9", "d", "", "", "", "6", "", "" };
						decodificador[28] = new String[] { "", "f", "b", "", "", "", "4", "", "", "d" };
						decodificador[29] = new String[] { "6", "7", "", "", "", "0", "", "", "7", "" };
						decodificador[30] = new String[] { "f", "", "", "", "a", "", "", "a", "", "" };
						decodificador[31] = new String[] { "", "", "", "1", "", "", "d", "", "", "0" };
						decodificador[32] = new String[] { "", "", "4", "", "", "7", "", "c", "e", "" };
						decodificador[33] = new String[] { "", "1", "", "", "5", "", "", "0", "", "" };
						decodificador[34] = new String[] { "9", "", "", "0", "", "", "1", "", "", "" };
						decodificador[35] = new String[] { "", "", "e", "", "f", "b", "", "", "", "a" };

						String clave="";
						//Decodificador para obtener la clave real
						for (i=0;i<12;i++) {
							// Each decoded entry is one hex char, so a valid clave has 12 hex
							// digits.
							clave+=decodificador[Integer.parseInt(digito[i])][Integer.parseInt(semilla.substring(i, i+1))];
						}
						// Local adapter address as 12 hex digits without colons; it is used here
						// for the XOR and again in the OPEN frame.
						String address=mBluetoothAdapter.getAddress().replace(":", "");

						// MAC de la puerta: clave XOR dirección Bluetooth local
						int c=Integer.parseInt(clave.substring(0,6),16);
						int c1=Integer.parseInt(clave.substring(6,12),16);
						int d1=Integer.parseInt(address.substring(0,6),16);
						int d11=Integer.parseInt(address.substring(6,12),16);
						// Each half is XORed as a 24-bit number. Example: a1b2c3 ^ 001122 =
						// a1a3e1.
						int p=c^d1;
						int a1=c1^d11;
						String macAlta=Integer.toHexString(p);
						String macBaja=Integer.toHexString(a1);
						// toHexString drops leading zeros, so each half is padded back to six
						// digits; 0x00ab12 becomes "00ab12".
						for(;macAlta.length()<6;)
							macAlta="0".concat(macAlta);
						for(;macBaja.length()<6;)
							macBaja="0".concat(macBaja);



						String macBTpuerta=macAlta+macBaja;

						// Splits the 12 digits into the colon-separated form that getRemoteDevice
						// accepts.
						String mac=macBTpuerta.substring(0, 2)+":"+macBTpuerta.substring(2, 4)+":"+macBTpuerta.substring(4, 6)+":"+macBTpuerta.substring(6, 8)+":"+macBTpuerta.substring(8, 10)+":"+macBTpuerta.substring(10, 12);


						final int canalRFCOMM = 1;
						try {
							// Discovery is cancelled first because an ongoing scan slows down or
							// disrupts RFCOMM connections.
							mBluetoothAdapter.cancelDiscovery();

							// getRemoteDevice rejects lowercase hex, hence the toUpperCase.
							BluetoothDevice device=mBluetoothAdapter.getRemoteDevice(mac.toUpperCase());

							// The hidden createInsecureRfcommSocket(int) is called by reflection
							// to connect on a fixed RFCOMM channel without a service lookup.
							Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});


							mmSocket=(BluetoothSocket)m.invoke(device, canalRFCOMM);
						} catch (Exception e) {
							// Building the socket failed; the user sees the connect error and the
							// worker stops without touching the socket.
							Message msj=new Message();
							msj.arg1=R.string.error;
							msj.arg2=R.string.error_conectar;
							returnHandler().sendMessage(msj);
							return;
						}

						// PIN actual
						String pin=SemProv.substring(4, 9);
						// 50-entry XOR table shared by every frame in both directions. An index
						// chosen per frame picks its starting offset, and positions wrap modulo
						// 50.
						int[] tabla_cifrado=new int[50];

						tabla_cifrado[0] = 69;
						tabla_cifrado[1] = 4;
						tabla_cifrado[2] = 36;
						tabla_cifrado[3] = 96;
						tabla_cifrado[4] = 1;
						tabla_cifrado[5] = 4;
						tabla_cifrado[6] = 10;
						tabla_cifrado[7] = 12;
						tabla_cifrado[8] = 11;
						tabla_cifrado[9] = 105;
						tabla_cifrado[10] = 7;
						tabla_cifrado[11] = 3;
						tabla_cifrado[12] = 70;
						tabla_cifrado[13] = 43;
						tabla_cifrado[14] = 100;
						tabla_cifrado[15] = 6;
						tabla_cifrado[16] = 25;
						tabla_cifrado[17] = 92;
						tabla_cifrado[18] = 44;
						tabla_cifrado[19] = 87;
						tabla_cifrado[20] = 98;
						tabla_cifrado[21] = 34;
						tabla_cifrado[22] = 120;
						tabla_cifrado[23] = 76;
						tabla_cifrado[24] = 78;
						tabla_cifrado[25] = 23;
						tabla_cifrado[26] = 21;
						tabla_cifrado[27] = 6;
						tabla_cifrado[28] = 98;
						tabla_cifrado[29] = 25;
						tabla_cifrado[30] = 32;
						tabla_cifrado[31] = 41;
						tabla_cifrado[32] = 33;
						tabla_cifrado[33] = 66;
						tabla_cifrado[34] = 49;
						tabla_cifrado[35] = 34;
						tabla_cifrado[36] = 76;
						tabla_cifrado[37] = 109;
						tabla_cifrado[38] = 12;
						tabla_cifrado[39] = 12;
						tabla_cifrado[40] = 101;
						tabla_cifrado[41] = 5;
						tabla_cifrado[42] = 2;
						tabla_cifrado[43] = 9;
						tabla_cifrado[44] = 43;
						tabla_cifrado[45] = 54;
						tabla_cifrado[46] = 23;
						tabla_cifrado[47] = 76;
						tabla_cifrado[48] = 54;
						tabla_cifrado[49] = 87;


						// Gives an offset from 0 to 50. nextInt() % 100 lies in -99..99, the sign
						// is dropped, and values above 50 lose 50; for example 73 becomes 23. An
						// offset of 50 acts the same as 0 under % 50.
						int aleat=new Random().nextInt()%100;
						if(aleat<0)
							aleat=aleat*(-1);
						if(aleat>50)
							aleat= aleat-50;

						// Authentication frame: "#!", the offset as two uppercase hex digits, then
						// the XORed payload in hex, then a newline.
						String chorizo="#!";
						String hexindice= Integer.toHexString(aleat);
						if(hexindice.length()==1)
							hexindice="0".concat(hexindice);
						hexindice=hexindice.toUpperCase();
						chorizo=chorizo+hexindice;

						String apertura;
						// The payload carries the stored PIN for porton 1 and firma otherwise, for
						// example "AUTH 12345 13".
						if (porton == 1) {
							apertura = "AUTH " + pin + " 13";
						} else {

							apertura = "AUTH " + firma + " 13";
						}

						byte[] bytesAutenticacion = apertura.getBytes();
						int longitudAutenticacion = bytesAutenticacion.length;
						byte[] cifrado = new byte[longitudAutenticacion];


						int indice;
						for (y = 0; y < longitudAutenticacion; y++)
						{

							indice = (y + aleat) % 50;
							// Each payload byte is XORed with the table entry at (position +
							// offset) % 50. Example with offset 5: 'A' (0x41) ^ table[5] = 4 gives
							// 0x45, so the frame starts "#!0545".
							cifrado[y] =(byte) (bytesAutenticacion[y] ^ tabla_cifrado[indice]);
						}


						String chorizo_codificado="";
						int ba;
						for ( ba=0; ba < cifrado.length; ba++ )
						{
							// ASCII bytes and table values are both below 0x80, so each char is
							// non-negative and stringToHex emits exactly two digits for it.
							chorizo_codificado=chorizo_codificado+(char)cifrado[ba];

						}

						chorizo=chorizo+stringToHex(chorizo_codificado);

						chorizo=chorizo+"\n";
						chorizo=chorizo.toUpperCase();
						OutputStream os;
						try {
							// Blocks until the door accepts the connection; a failure is reported
							// as a connect error.
							mmSocket.connect();

							os= mmSocket.getOutputStream();



						} catch (IOException e) {
							Message msj=new Message();
							msj.arg1=R.string.error;
							msj.arg2=R.string.error_conectar;
							returnHandler().sendMessage(msj);
							return;
						}
						try {
							byte[] msgBuffer = chorizo.getBytes();
							Log.d("Hilo", "Hilo antes de escribir");	

							os.write(msgBuffer);



							Log.d("Hilo", "Hilo despues de escribir");	
							os.flush();

							Log.d("Hilo", "Hilo flush");	
						} catch (Exception e) {

							// After a failed write, the stream and socket are closed before the
							// worker reports error_op and stops.
							os.flush();
							os.close();
							mmSocket.close();
							Message msj=new Message();
							msj.arg1=R.string.error;
							msj.arg2=R.string.error_op;
							returnHandler().sendMessage(msj);

							return;
						}

						BufferedReader bReader;

						String total;		

						int cont;
						try {
							bReader = new BufferedReader(new InputStreamReader(mmSocket.getInputStream()));

							Log.d("Hilo", "Hilo antes de leer");

							total=bReader.readLine();
							Log.d("Hilo", "Hilo Despues de leer la primera vez");	
							cont = 0;

							// Reads the door's reply line, retrying up to 20 more times while it
							// is null. If every read returns null, total stays null and the first
							// equals below throws into the outer catch, which reports error_op.
							while (total==null && cont!=20){				
								total=bReader.readLine();

								cont++;
								Log.d("Hilo", "Hilo bucle lectura");	
							}	

						} catch (Exception e) {
							Message msj=new Message();
							msj.arg1=R.string.error;
							msj.arg2=R.string.error_conectar;
							returnHandler().sendMessage(msj);
							mmSocket.close();
							return;
						}
						Log.d("entra", "entra: "+total);

						// "#!ERROR 1": the PIN-change and reset screens get an error alert; any
						// other caller is sent to the PIN-change screen.
						if(total.equals("#!ERROR 1")){
							if(clase.equals("CambiarPinPuerta")|| clase.equals("ResetPuerta")){
								Message msj=new Message();
								msj.arg1=R.string.error;
								msj.arg2=R.string.error_pin_actual;
								returnHandler().sendMessage(msj);
							}else
								cambiarPin(context,nombreLlave);

							os.close();
							bReader.close();
							mmSocket.close();

							return;
						}


						// "#!ERROR 7" sends the user to the QR configuration screen for this key.
						if(total.equals("#!ERROR 7")){

							os.close();
							bReader.close();
							mmSocket.close();
							ejecutar_lectura_qr(context,nombreLlave);

							return;
						}


						// An empty reply closes everything and ends the run without any message.
						if(total.equals("")){

							os.close();
							bReader.close();
							mmSocket.close();

							return;
						}

						// Codes 5 and 9 give the generic operation error; 2 and 6 give their own
						// messages under the opening-error title.
						if(total.equals("#!ERROR 5")){

							os.close();
							bReader.close();
							mmSocket.close();
							Message msj=new Message();
							msj.arg1=R.string.error;
							msj.arg2=R.string.error_op;
							returnHandler().sendMessage(msj);
							return;
						}

						if(total.equals("#!ERROR 2")){

							os.close();
							bReader.close();
							mmSocket.close();
							Message msj=new Message();
							msj.arg1=R.string.error_apertura;
							msj.arg2=R.string.tabla_llena;
							returnHandler().sendMessage(msj);
		
							return;
						}
						if(total.equals("#!ERROR 6")){

							os.close();
							bReader.close();
							mmSocket.close();
							Message msj=new Message();
							msj.arg1=R.string.error_apertura;
							msj.arg2=R.string.error_reintentos;
							returnHandler().sendMessage(msj);
		
							return;
						}
						if(total.equals("#!ERROR 9")){

							os.close();
							bReader.close();
							mmSocket.close();
					
							Message msj=new Message();
							msj.arg1=R.string.error;
							msj.arg2=R.string.error_op;
							returnHandler().sendMessage(msj);
		
							return;
						}
						/*Índice de decodificación de la respuesta*/
						String hexindDeco=total.substring(2,4);
						// A normal reply has the same shape as the request: "#!", two hex digits
						// of offset, then hex pairs.
						int indDeco=Integer.parseInt(hexindDeco,16);


						/*Decodifico la respuesta de la puerta*/
						String resul="";

						// Number of payload bytes after the four-char header; for example a
						// 24-char reply gives 10.
						int tam=(total.length()-4)/2;

						byte[] descifrado=new byte[tam];
						int m=0;
						int n=0;
						int q=2;
						int u=4;

						for ( ; u < tam+4; u++)
						{	int int_char;

						// Since n and q rise with u, byte m is read from chars 4+2m to 6+2m: the
						// first pass reads (4,6) and the second (6,8).
						int_char = Integer.parseInt(total.substring(u+n,u+q),16);


						indice = (m + indDeco) % 50;
						descifrado[m]=(byte) (int_char^tabla_cifrado[indice]);
						m++; n=n+1;q=q+1;

						}


						for (int a=0; a < descifrado.length; a++ )
						{
							resul=resul+(char)descifrado[a];
						}

						final String resultString=resul;

						// The reply must be at least 10 digits: its first char joined with
						// everything from char 9 on is parsed as the next offset. Example:
						// "0123456789" gives parseInt("09") = 9.
						int aleatopen=Integer.parseInt(resultString.substring(0,1)+resultString.substring(9));

						if (operacion.equals("OPEN")){
							String opendoor="#!O";
							// Rearranges a 10-char reply into 12 chars; "0123456789" gives
							// "123409567825". It must be at least as long as the 12-char address
							// it is XORed with below.
							String openpuerta=resultString.substring(1,5)+resultString.substring(0,1)+resultString.substring(9)+resultString.substring(5,9)+(resultString.substring(2,3))+resultString.substring(5,6);
							Log.d("openpuerta", "openpuerta"+ resultString);
							Log.d("openpuerta", "openpuerta"+ openpuerta);

							String pinxor=address.toLowerCase();
							Log.d("pinxor", "pinxor"+ pinxor);

							final  byte[] bytespinsemilla = new byte[pinxor.length()];
							for ( int l = 0; l < pinxor.length(); l++ )
							{
								byte char1 =(byte)openpuerta.charAt(l);

								byte char2 =(byte)pinxor.charAt(l);
								bytespinsemilla[l] =(byte)(char1^char2);
							}



							int indice2;
							final int longitudopenpuerta = bytespinsemilla.length;
							final byte[] cifradoopenpuerta = new byte[longitudopenpuerta];


							// The XOR with the address uses the door's offset aleatopen instead of
							// a new random one; the open frame carries no offset header.
							for (int g = 0; g < longitudopenpuerta; g++)
							{
								indice2 = (g + aleatopen) % 50;
								int aux;
								aux=(bytespinsemilla[g]^tabla_cifrado[indice2]);

								Log.d("openpuerta", "openpuerta"+g + ":"+bytespinsemilla[g]);
								Log.d("openpuerta", "openpuerta"+g + ":"+tabla_cifrado[indice2]);
								Log.d("openpuerta", "openpuerta"+g + ":"+aux);

								cifradoopenpuerta[g] = (byte) aux;
							}


							String open_codificado_open="";
							int a;
							for ( a=0; a < cifradoopenpuerta.length; a++ )
							{
								open_codificado_open=open_codificado_open+(char)cifradoopenpuerta[a];

							}

							opendoor=opendoor+stringToHex(open_codificado_open);
							Log.d("openpuerta", "openpuerta:"+opendoor);
							opendoor=opendoor+"\n";
							opendoor=opendoor.toUpperCase();
							// The reply to the open frame is read and the streams are closed, but
							// its content does not change the result; no success alert is posted.
							escribirSocket(opendoor,mmSocket,context);

							BufferedReader bReader1 = new BufferedReader(new InputStreamReader(mmSocket.getInputStream()));
							total = bReader1.readLine();
							cont = 0;

							while (total==null && cont!=20) 
							{
								total=bReader1.readLine();
								cont++;
							}

							os.close();
							bReader1.close();
							mmSocket.close();




						}
						else
							if(operacion.equals("CONF"))
							{

								// The PIN-change frame starts "#!P". The XOR source is chars 4-8
								// and then 1-5 of the reply, for example "45678"+"12345".
								String changepin="#!P";
								String openpuerta=resultString.substring(4,9)+resultString.substring(1,6);
								String pinxor;
								// A 4-digit new PIN is padded to five, and firma is appended. Only
								// the first 10 chars are used, so firma must supply at least five
								// of them.
								if(pincambiar.length()==4)
									pinxor="0"+pincambiar+firma;
								else
									pinxor=pincambiar+firma;


								final  byte[] bytespinsemilla = new byte[10];
								for ( int l = 0; l < 10; l++ )
								{
									byte char1 =(byte)openpuerta.charAt(l);
									byte char2 =(byte)pinxor.charAt(l);
									bytespinsemilla[l] =(byte)(char1^char2);
								}

								int indice2;
								final int longitudopenpuerta = bytespinsemilla.length;
								final byte[] cifradoopenpuerta = new byte[longitudopenpuerta];

								for (int g = 0; g < longitudopenpuerta; g++)
								{
									indice2 = (g + aleatopen) % 50;
									cifradoopenpuerta[g] =(byte) (bytespinsemilla[g] ^ tabla_cifrado[indice2]);
								}


								String open_codificado_open="";
								int a;
								for ( a=0; a < cifradoopenpuerta.length; a++ )
								{
									open_codificado_open=open_codificado_open+(char)cifradoopenpuerta[a];

								}

								changepin=changepin+stringToHex(open_codificado_open);
								changepin=changepin+"\n";
								changepin=changepin.toUpperCase();
								escribirSocket(changepin,mmSocket,context);

								BufferedReader bReader1 = new BufferedReader(new InputStreamReader(mmSocket.getInputStream()));

								total = bReader1.readLine();

								cont = 0;

								while (total==null && cont!=20) 
								{
									total=bReader1.readLine();
									cont++;
								}

								// Only "#!OK" updates the key file; any other reply ends the CONF
								// run with no message and the socket left open.
								if(total.equals("#!OK")){
									// Actualiza llave con el pin nuevo

									fichero = new File("/sdcard/llaves/"+nombreLlave+".key");


									try {									

										FileReader fr2 = new FileReader (fichero);


										BufferedReader br = new BufferedReader(fr2);

										// Before the file is deleted, br has already consumed the
										// first line; the rest of the old lines are copied from br
										// after this rewritten one. The first line must be at
										// least 14 chars long.
										String cad = br.readLine();
										//sustituir posiciones 4-8 por el pin nuevo y 9-13 por el pin actual
										char[] res = cad.toCharArray();

										// The first five chars of pinxor are the padded new PIN
										// and go to chars 4-8. The old PIN moves to chars 9-13, so
										// the next run authenticates with the new PIN.
										char[] pinarray=pin.toCharArray();
										char[] pinarray2=pinxor.toCharArray();
										for(int i1=0;i1<pin.length();i1++)
											res[i1+4]=pinarray2[i1];
										for(int i1=0;i1<pin.length();i1++)
											res[i1+9]=pinarray[i1];
										cad=String.valueOf(res);

										fichero = new File("/sdcard/llaves/"+nombreLlave+".key");

										if (fichero.exists()){
											fichero.delete();	
										}

										fichero.createNewFile();
										FileOutputStream fos=new FileOutputStream(fichero);

										// Each line is written with a CRLF ending, as stored in
										// salto.
										while ( cad != null) {
											byte[] buffer= cad.getBytes();									
											fos.write(buffer);
											buffer=salto.getBytes();
											fos.write(buffer);
											cad = br.readLine();

										}
										fos.close();
										br.close();

										os.close();
										bReader1.close();
										mmSocket.close();
										Message msj=new Message();
										msj.arg1=R.string.aceptar;
										msj.arg2=R.string.pin_cambiado;
										returnHandler().sendMessage(msj);
										// The result codes 3 and 6 tell the parent screen which
										// flow changed the PIN.
										if(clase.equals("CambiarPinPuerta")){
											((Activity)context).setResult(3);
											((Activity)context).finish();
										}
										else 
											if(clase.equals("PinConfiguracion"))
											{
												((Activity)context).setResult(6);
												((Activity)context).finish();	
											}

									} catch (Exception e) {
										// A failure while rewriting the file is reported as
										// error_op, and only the socket is closed here.
										Message msj=new Message();
										msj.arg1=R.string.error;
										msj.arg2=R.string.error_op;
										returnHandler().sendMessage(msj);
										mmSocket.close();
									}

								}


							} else if (operacion.equals("RESET")){
								Log.d("entra", "entra");

								// The reset frame starts "#!R" and uses the same layout as the
								// change frame, but it is built from the current stored PIN
								// instead of a new one.
								String changepin="#!R";
								String openpuerta=resultString.substring(4,9)+resultString.substring(1,6);
								String pinxor;
								if(pin.length()==4)
									pinxor="0"+pin+firma;
								else
									pinxor=pin+firma;


								final  byte[] bytespinsemilla = new byte[10];
								for ( int l = 0; l < 10; l++ )
								{
									byte char1 =(byte)openpuerta.charAt(l);
									byte char2 =(byte)pinxor.charAt(l);
									bytespinsemilla[l] =(byte)(char1^char2);
								}

								int indice2;
								final int longitudopenpuerta = bytespinsemilla.length;
								final byte[] cifradoopenpuerta = new byte[longitudopenpuerta];

								for (int g = 0; g < longitudopenpuerta; g++)
								{
									indice2 = (g + aleatopen) % 50;
									cifradoopenpuerta[g] =(byte) (bytespinsemilla[g] ^ tabla_cifrado[indice2]);
								}


								String open_codificado_open="";
								int a;
								for ( a=0; a < cifradoopenpuerta.length; a++ )
								{
									open_codificado_open=open_codificado_open+(char)cifradoopenpuerta[a];

								}

								changepin=changepin+stringToHex(open_codificado_open);
								changepin=changepin+"\n";
								changepin=changepin.toUpperCase();


								escribirSocket(changepin,mmSocket,context);
								Log.d("entra", "entra"+changepin);
								BufferedReader bReader1 = new BufferedReader(new InputStreamReader(mmSocket.getInputStream()));

								total = bReader1.readLine();

								cont = 0;

								while (total==null && cont!=20) 
								{
									total=bReader1.readLine();
									cont++;
								}
								// The socket is closed before the reply is checked. A reply of
								// "#!OK R" posts the reset-success alert, and the calling screen
								// then finishes with result 8.
								os.close();
								bReader1.close();
								mmSocket.close();

								if(total.equals("#!OK R")){
									Log.d("entra", "entraokr");
									Message msj=new Message();
									msj.arg1=R.string.aceptar;
									msj.arg2=R.string.reset_exito;
									returnHandler().sendMessage(msj);
									((Activity)context).setResult(8);
									((Activity)context).finish();


								}

							}
						Log.d("entra", "entrafinal");

					}catch (Exception e) {
						// Any uncaught failure in the run, including the null reply and short key
						// cases above, is reported as the generic operation error.
						Message msj=new Message();
						msj.arg1=R.string.error;
						msj.arg2=R.string.error_op;
						returnHandler().sendMessage(msj);
					}

				}
			});
			hilo_conexion.start();
			// Watchdog: waits 3 s, then up to seven more 1 s steps while the worker is alive, so
			// at most 10 s in all. It reopens the gate only at the end, so the next open() is
			// accepted no sooner than 3 s after this one.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(3000);
						if(hilo_conexion.isAlive())
							Thread.sleep(1000);
						if(hilo_conexion.isAlive())
							Thread.sleep(1000);
						if(hilo_conexion.isAlive())
							Thread.sleep(1000);
						if(hilo_conexion.isAlive())
							Thread.sleep(1000);
						if(hilo_conexion.isAlive())
							Thread.sleep(1000);
						if(hilo_conexion.isAlive())
							Thread.sleep(1000);
						if(hilo_conexion.isAlive())
							Thread.sleep(1000);
						// Still running after 10 s: the same broadcast is sent twice and then the
						// worker is interrupted.
						if(hilo_conexion.isAlive()){
							// Conexión bloqueada: se alterna el Bluetooth desde el widget de ajustes y se interrumpe el hilo
							Log.d("hilo", "hilo antes close");
							
							
							Log.d("hilo", "hilo entre medio");
							Intent i = new Intent();
							i.setClassName("com.android.settings", 
									"com.android.settings.widget.SettingsAppWidgetProvider");
							i.addCategory(Intent.CATEGORY_ALTERNATIVE);
							i.setData(Uri.parse("4")); 
							context.sendBroadcast(i);
							
							context.sendBroadcast(i);
							
							hilo_conexion.interrupt();	

							Log.d("hilo", "hilo muerto");
							// Holds the gate closed for 7 s more, for a worst case of 17 s before
							// another open() is accepted.
							Thread.sleep(7000);
						}
						
						acabada=true;
					} catch (Exception e) {
					}

				}
			}).start();}

	}

	/**
	 * Opens the QR configuration screen for the named key with request code 0; open() calls it on
	 * "#!ERROR 7".
	 */
	public void ejecutar_lectura_qr(Context context,String nombreLLave)
	{
		Intent intent = new Intent(context, PinConfiguracion.class);
		intent.putExtra("nombre_puerta",nombreLLave);
		((Activity) context).startActivityForResult( intent,0);
	}


	/**
	 * Opens the user PIN-change screen for the named key with request code 0; open() calls it on
	 * "#!ERROR 1" when the caller is not a PIN or reset screen.
	 */
	public void cambiarPin(Context context,String nombreLLave) {
		Intent intent = new Intent(context, CambiarPinUsuario.class);
		intent.putExtra("nombre_puerta",nombreLLave);
		((Activity) context).startActivityForResult( intent, 0);
	}




	public boolean conectado() {
		return conectado;
	}

	public void setconectado(boolean con)
	{
		conectado=con;

	}

	/**
	 * True when no open() run is in progress and a new call would be accepted.
	 */
	public boolean conexionAcabada() {
		return acabada;
	}
	/**
	 * Stores the given array as it is passed in.
	 */
	public void setWidgetIds(int[] WidgetIds)
	{
		widgetIds=WidgetIds;
	}
	public int[] getWidgetIds() {
		return widgetIds;
	}

}
