/*
 * Runs a home-screen widget service that steps through a stored list of door names and, on
 * request, opens the selected door over Bluetooth. Each start intent carries a numeric action: 0
 * and 2 move the shared index kept in the indicePuerta preferences back or forward with
 * wrap-around and show the new name on the widgets, 3 resets the index to the first door, and 1
 * reads the name at the current index and calls open. The door list is a serialized list in
 * /sdcard/llaves/aux, and each door has a /sdcard/llaves/<name>.key text file from which open
 * derives the door's Bluetooth address and the pin it sends. open runs the exchange on a worker
 * thread, guarded by the acabada flag and a watchdog thread. The worker authenticates with an
 * XOR-masked AUTH line, then sends an open or PIN-change command, and reports outcomes as string
 * resources through a main-thread Handler that shows toasts.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

public class UpdateWidgetService extends Service {
    /**
     * Both are set on each onStart call and read by numParkings, so numParkings must run after
     * onStart has filled them.
     */
    AppWidgetManager appWidgetManager;
    int[] appWidgetIds;
    /**
     * Set by open to the caller's context; the worker thread uses open's final context parameter
     * rather than this field.
     */
    Context contex_global;
    Boolean conectado = false;

    /**
     * The intent action must be a decimal string, because Integer.parseInt throws on anything
     * else; values other than 0 to 3 reach only the super call. Modes 0, 2 and 3 need the widget
     * id array in the extras, and an empty array just skips the widget update.
     */
    public void onStart(Intent intent,int startId)
    {
        Resources r = getResources();
        int modo=Integer.parseInt(intent.getAction());
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        // Mode 0 steps one door back: buscarAnterior both returns the name and stores the new
        // index, so the index read here is the one before the move.
        if(modo==0)
        {
            SharedPreferences puerta=getSharedPreferences("indicePuerta",Context.MODE_PRIVATE);
            int i=puerta.getInt("indice",0);
            String anterior=buscarAnterior(i);

            if (appWidgetIds.length > 0) {
                for (int widgetId : appWidgetIds) {
                    // Each widget gets a fresh RemoteViews with only the text set, and
                    // updateAppWidget replaces that widget's views with it.
                    RemoteViews remoteViews = new RemoteViews(
                            getPackageName(),R.layout.widget_layout);
                    remoteViews.setTextViewText(R.id.text, anterior);
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                }
            }
        }
        else if(modo==1)
        {
            // Mode 1 leaves the index alone and opens the door whose name the widget currently
            // shows.
            String nombrellave;

            SharedPreferences puerta=getSharedPreferences("indicePuerta",Context.MODE_PRIVATE);
            int i=puerta.getInt("indice",0);

            try
            {
                // A missing list file, a disallowed class in it, or a stored index past the end of
                // the list all land in the catch, which shows the no-doors toast and skips open.
                FileInputStream fileIn = new FileInputStream("/sdcard/llaves/aux");
                ObjectInputStream entrada = abrirListaPuertas(fileIn);
                ArrayList aux=(ArrayList) entrada.readObject();

                nombrellave=(String)aux.get(i);
                fileIn.close();
                entrada.close();
            }
            catch(Exception e)
            {
                Toast.makeText(this,r.getString(R.string.no_hay_puertas), Toast.LENGTH_SHORT).show();
                return;
            }

            // If Bluetooth is off, verificar_bluetooth asks the system to make the device
            // discoverable, which also prompts the user to turn Bluetooth on.
            mBluetoothAdapter=verificar_bluetooth();
            // Porton 1 makes the worker authenticate with the pin stored in the key file, and OPEN
            // selects the open-command branch. Because clase is empty, an authentication error
            // here also opens the PIN-change screen.
            open(1, "OPEN", nombrellave, "15789","",this,"");
        }
        else if(modo==2)
        {
            // Mode 2 is the forward counterpart of mode 0, with buscarSiguiente storing the new
            // index.
            SharedPreferences puerta=getSharedPreferences("indicePuerta",Context.MODE_PRIVATE);
            int i=puerta.getInt("indice",0);
            String siguiente=buscarSiguiente(i);

            if (appWidgetIds.length > 0) {
                for (int widgetId : appWidgetIds) {
                    RemoteViews remoteViews = new RemoteViews(
                            getPackageName(),R.layout.widget_layout);
                    remoteViews.setTextViewText(R.id.text, siguiente);
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                }
            }
        }
        else if(modo==3)
        {
            // Mode 3 puts the index back on the first door and shows that name.
            numParkings();
        }
        super.onStart(intent,startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven by start intents alone.
        return null;
    }

    /**
     * Wraps the list file in an ObjectInputStream whose resolveClass accepts only the ArrayList
     * and String class names and throws InvalidClassException for any other class found in the
     * stream. Every reader of the list file goes through here, so the file must hold an ArrayList
     * of Strings. Any other content makes readObject fail into the caller's catch block.
     */
    private ObjectInputStream abrirListaPuertas(FileInputStream fileIn) throws IOException {
        return new ObjectInputStream(fileIn) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String nombreClase = desc.getName();
                // Names are compared exactly, so subclasses of ArrayList or other List types are
                // rejected as well.
                if (!nombreClase.equals(ArrayList.class.getName()) && !nombreClase.equals(String.class.getName()))
                    throw new InvalidClassException(nombreClase, "Unexpected class in door list");
                return super.resolveClass(desc);
            }
        };
    }



    /**
     * Resets the shared index to 0 and commits it before reading the list, so the index is 0 even
     * when the read fails. It then shows the first door name, or the no-doors text, on every
     * widget id saved by onStart.
     */
    public void numParkings()
    { Resources r = getResources();
        SharedPreferences puerta=getSharedPreferences("indicePuerta",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=puerta.edit();
        String nombre;
        editor.putInt("indice",0);
        editor.commit();


        try
        {
            FileInputStream fileIn = new FileInputStream("/sdcard/llaves/aux");
            ObjectInputStream entrada = abrirListaPuertas(fileIn);
            ArrayList aux=(ArrayList) entrada.readObject();
            if (aux.size() == 0)
                r.getString(R.string.no_hay_puertas);
            // An empty list makes get(0) throw IndexOutOfBoundsException, which the catch below
            // turns into the no-doors text.
            nombre=(String)aux.get(0);

            fileIn.close();
            entrada.close();
        }
        catch(Exception e)
        {
            nombre=r.getString(R.string.no_hay_puertas);
        }

        if (appWidgetIds.length > 0) {
            for (int widgetId : appWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(
                        getPackageName(),R.layout.widget_layout);
                remoteViews.setTextViewText(R.id.text, nombre);
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
    }

    /**
     * Loads the list, steps the given index back by one with wrap-around, stores the new index and
     * returns the name found there. With three doors, index 2 gives the name at 1 and stores 1,
     * and index 0 wraps to the name at 2 and stores 2. An empty list returns the no-doors text and
     * leaves the stored index unchanged. The same happens on any read failure or when the index is
     * above the list size, because get then throws into the catch.
     */
    public String buscarAnterior(int indice)
    {
        String nombre;
        Resources r = getResources();

        try
        {
            FileInputStream fileIn = new FileInputStream("/sdcard/llaves/aux");
            ObjectInputStream entrada = abrirListaPuertas(fileIn);
            ArrayList aux=(ArrayList) entrada.readObject();

            SharedPreferences puerta=getSharedPreferences("indicePuerta",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=puerta.edit();

            if (aux.size() != 0)
            {
                if (indice>0)
                {
                    nombre=(String)aux.get(indice-1);
                    editor.putInt("indice",indice-1);
                    editor.commit();
                }
                else
                {
                    nombre=(String)aux.get(aux.size()-1);
                    editor.putInt("indice",aux.size()-1);
                    editor.commit();
                }
            }
            else
                nombre=r.getString(R.string.no_hay_puertas);

            fileIn.close();
            entrada.close();
        }
        catch(Exception e)
        {
            nombre=r.getString(R.string.no_hay_puertas);
        }
        return nombre;
    }

    /**
     * Steps forward with wrap-around: any index at or past the last position wraps to 0. With
     * three doors, index 1 gives position 2 and index 2 gives 0. Because the test is >=, a stale
     * index larger than the list, say 7 with three doors, also resets to 0 instead of failing.
     * Empty lists and read failures return the no-doors text without touching the stored index.
     */
    public String buscarSiguiente(int indice)
    {
        String nombre;
        Resources r = getResources();

        try
        {
            FileInputStream fileIn = new FileInputStream("/sdcard/llaves/aux");
            ObjectInputStream entrada = abrirListaPuertas(fileIn);
            ArrayList aux=(ArrayList) entrada.readObject();

            SharedPreferences puerta=getSharedPreferences("indicePuerta",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=puerta.edit();

            if (aux.size() != 0)
            {
                if (indice>=aux.size()-1)
                {
                    nombre=(String)aux.get(0);
                    editor.putInt("indice",0);
                    editor.commit();
                }
                else
                {
                    nombre=(String)aux.get(indice+1);
                    editor.putInt("indice",indice+1);
                    editor.commit();
                }
            }
            else
                nombre=r.getString(R.string.no_hay_puertas);

            fileIn.close();
            entrada.close();
        }
        catch(Exception e)
        {
            nombre=r.getString(R.string.no_hay_puertas);
        }
        return nombre;
    }


    /**
     * Toast needs a thread with a Looper, so code running on open's worker thread reaches this
     * through the handler instead of calling it directly.
     */
    public void toast(String msg)
    {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Shared between open's worker thread and the rest of the service; each exchange replaces
     * mmSocket with a new socket.
     */
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothSocket mmSocket = null;

    /**
     * True while no exchange is running. open clears it before starting the worker, and only the
     * watchdog thread sets it back, 5 or 12 seconds later.
     */
    Boolean acabada=true;

    /**
     * Created by the no-argument constructor while the service object is built, so it is bound to
     * that thread's Looper, the main thread for a service. The worker posts Messages here so that
     * the toasts appear on the main thread. Only arg2, a string resource id, is shown; arg1 is not
     * read here. Any failure to resolve or show the string is swallowed.
     */
    private Handler handler = new Handler(){

        public void handleMessage(Message m){
            Resources r = getResources();
            try { toast(r.getString(m.arg2));}catch (Exception e){}

        }
    };

    public Handler returnHandler()
    {
        return handler;
    }

    /**
     * Launches the CambiarPinUsuario screen with the door name in the nombre_puerta extra.
     * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
     * an activity. The worker calls this when the door rejects authentication.
     */
    public void cambiarPin(Context context,String nombreLLave)
    {
        Intent dialogIntent = new Intent(getBaseContext(), CambiarPinUsuario.class);
        dialogIntent.putExtra("nombre_puerta",nombreLLave);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(dialogIntent);

    }

    /**
     * Uses the same launch pattern for the PinConfiguracion screen, which the worker opens when
     * the door replies with error 7.
     */
    public void ejecutar_lectura_qr(Context context,String nombreLLave)
    {
        Intent intent = new Intent(this.getBaseContext(), PinConfiguracion.class);
        intent.putExtra("nombre_puerta",nombreLLave);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);

    }

    /**
     * Returns the default adapter. When Bluetooth is off it first asks the system to make the
     * device discoverable for 300 seconds, which prompts the user and turns Bluetooth on if they
     * accept. The request is asynchronous, so the adapter can still be disabled when this returns.
     * On a device without Bluetooth the adapter is null, isEnabled throws, the empty catch
     * swallows it, and null is returned.
     */
    public BluetoothAdapter verificar_bluetooth()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try
        {
            if (!mBluetoothAdapter.isEnabled())
            {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,300);
                discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(discoverableIntent);
            }
        }
        catch (Exception ex)
        {
        }
        return  mBluetoothAdapter;
    }

    /**
     * Initialized to a never-started thread so that the field is not null before the first open
     * call; each exchange replaces it with its worker.
     */
    Thread hilo_conexion=new Thread();

    /**
     * Starts one Bluetooth exchange with a door; if a previous one is still marked running, the
     * call does nothing. porton 1 authenticates with the pin from the key file, and any other
     * value uses firma. operacion selects OPEN or CONF, and CONF uses pincambiar and firma to set
     * a new PIN. clase names the calling screen and decides what happens on an authentication
     * error and which result code a screen gets after a PIN change.
     */
    public void open(int porton, String operacion,String nombreLlave,String firma,String pincambiar,final Context context, final String clase) {

        contex_global=context;

        if(acabada)
        {
            // The worker never resets this flag, so even an early failure leaves further calls
            // ignored until the watchdog finishes.
            acabada=false;
            hilo_conexion = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Resources r = getResources();
                        String opendoor;
                        String salto="\r\n";

                        mBluetoothAdapter=verificar_bluetooth();
                        String semilla="";
                        byte[] msgBuffer2;

                        File fichero = new File("/sdcard/llaves/"+nombreLlave+".key");
                        FileReader fr = new FileReader (fichero);
                        BufferedReader br = new BufferedReader(fr);

                        String SemProv=br.readLine();
                        semilla=SemProv;

                        br.readLine();
                        String llave=br.readLine();
                        br.close();

                        // Only the first four characters are parsed; a value below 1000, such as
                        // 0245, gives x = 0, y = 2, z = 4, w = 5.
                        int sem=Integer.parseInt(semilla.substring(0,4));
                        int w,x,y,z,s;
                        //la división entera separa los dígitos: de 1245 se obtienen 1, 2, 4 y 5
                        x=sem/1000;
                        s=x*1000;
                        sem=sem-s;
                        y=sem/100;
                        s=y*100;
                        sem=sem-s;
                        z=sem/10;
                        w=sem%10;


                        // Builds twelve decimal digits from the four: first the six pairwise sums
                        // mod 10, then the six pairwise products mod 10. With 1245, the sums are
                        // 3, 5, 6, 6, 7, 9 and the products are 2, 4, 5, 8, 0, 0, so semilla
                        // becomes 356679245800. Each digit later picks one of the ten table
                        // columns.
                        semilla=Integer.toString((x+y)%10);
                        semilla+=Integer.toString((x+z)%10);
                        semilla+=Integer.toString((x+w)%10);
                        semilla+=Integer.toString((y+z)%10);
                        semilla+=Integer.toString((y+w)%10);
                        semilla+=Integer.toString((z+w)%10);
                        semilla+=Integer.toString(x*y%10);
                        semilla+=Integer.toString(x*z%10);
                        semilla+=Integer.toString(x*w%10);
                        semilla+=Integer.toString(y*z%10);
                        semilla+=Integer.toString(y*w%10);
                        semilla+=Integer.toString(z*w%10);

                        String[] digito=new String[12];
                        for(int j=0;j<llave.length()-2;j++)
                            digito[j]=Integer.toString(HexToInt(llave.charAt(j)));

                        // 36 rows, one per HexToInt value, by ten columns, one per semilla digit.
                        String [][] decodificador=new String[36][];
                        decodificador[0]=new String[]{"5","","0","e","","e","6","b","","2"};
                        decodificador[1]=new String[]{"3","2","","6","1","","c","","9",""};
                        decodificador[2]=new String[]{"","b","f","","e","4","","2","","3"};
                        decodificador[3]=new String[]{"2","","5","b","","8","9","","0",""};
                        decodificador[4]=new String[]{"","8","","2","7","","3","d","","5"};
                        decodificador[5]=new String[]{"a","","a","","3","c","","9","5",""};
                        decodificador[6]=new String[]{"","c","","a","","2","f","","d","7"};
                        decodificador[7]=new String[]{"1","","","3","d","","0","4","","9"};
                        decodificador[8]=new String[]{"b","6","","","0","a","","e","2",""};
                        decodificador[9]=new String[]{"","e","8","","","d","7","","b","f"};
                        decodificador[10]=new String[]{"","","1","","c","","","","1","1"};
                        decodificador[11]=new String[]{"","9","","8","","","","1","3",""};
                        decodificador[12]=new String[]{"0","","2","","","","b","f","",""};
                        decodificador[13]=new String[]{"","0","","","","5","6","","","8"};
                        decodificador[14]=new String[]{"7","","","7","","3","","","4",""};
                        decodificador[15]=new String[]{"","","3","","6","","","8","","c"};
                        decodificador[16]=new String[]{"","a","","f","","","2","","6",""};
                        decodificador[17]=new String[]{"e","","d","","","1","","7","",""};
                        decodificador[18]=new String[]{"","5","","","9","","e","","","4"};
                        decodificador[19]=new String[]{"4","","","c","","6","","","8",""};
                        decodificador[20] =new String[]{"","","6","","4","","","3","","e"};
                        decodificador[21] =new String[]{"","d","","4","","","8","","c",""};
                        decodificador[22] =new String[]{"c","","c","","","9","","5","",""};
                        decodificador[23] =new String[]{"","3","","","2","","a","","","b"};
                        decodificador[24] =new String[]{"d","","","5","","f","","","f",""};
                        decodificador[25] =new String[]{"","","7","","8","","5","","","6"};
                        decodificador[26] =new String[]{"","4","","9","b","","","","a",""};
                        decodificador[27] =new String[]{"8","","9","d","","","","6","",""};
                        decodificador[28] =new String[]{"","f","b","","","","4","","","d"};
                        decodificador[29] =new String[]{"6","7","","","","0","","","7",""};
                        decodificador[30] =new String[]{"f","","","","a","","","a","",""};
                        decodificador[31] =new String[]{"","","","1","","","d","","","0"};
                        decodificador[32] =new String[]{"","","4","","","7","","c","e",""};
                        decodificador[33] =new String[]{"","1","","","5","","","0","",""};
                        decodificador[34] =new String[]{"9","","","0","","","1","","",""};
                        decodificador[35] =new String[]{"","","e","","f","b","","","","a"};


                        String clave="";

                        // Character n of clave is the cell at row digito[n] and column semilla
                        // digit n; with the semilla above, the first cell comes from column 3. The
                        // result is then read as two six-digit hex numbers, so the concatenated
                        // cells must form twelve hex characters.
                        for(int n=0;n<12;n++)
                        {
                            clave+=decodificador[Integer.parseInt(digito[n])][Integer.parseInt(semilla.substring(n,(n+1)))];
                        }
                        // The local adapter's MAC address without colons: twelve hex digits, split
                        // below into two 24-bit halves.
                        String address = mBluetoothAdapter.getAddress().replace(":", "");

                        int a,b,c,d,p,a1;
                        // Each six-digit hex half fits in 24 bits, so these ints are never
                        // negative.
                        c=Integer.parseInt(clave.substring(0,6),16);
                        b=Integer.parseInt(clave.substring(6,12),16);

                        d=Integer.parseInt(address.substring(0,6),16);
                        a=Integer.parseInt(address.substring(6,12),16);

                        // The door's address is clave XORed with the local address, high half with
                        // high half and low with low. Both operands are below 2^24, so the results
                        // are too.
                        p=c^d;
                        a1=b^a;

                        // toHexString drops leading zeros, so a half such as 0x0a1b2c prints as
                        // a1b2c and is padded back to 0a1b2c. Without the padding, the colon split
                        // below would misalign.
                        String macAlta=Integer.toHexString(p);
                        String macBaja=Integer.toHexString(a1);

                        while(macAlta.length()<6)
                        {
                            macAlta="0"+macAlta;
                        }
                        while(macBaja.length()<6)
                        {
                            macBaja="0"+macBaja;
                        }


                        String macBTpuerta=macAlta+macBaja;

                        // Groups the twelve digits in pairs separated by colons, the form
                        // getRemoteDevice expects.
                        String mac=macBTpuerta.substring(0,2)+":"+macBTpuerta.substring(2,4)+":"+
                                macBTpuerta.substring(4,6)+":"+macBTpuerta.substring(6,8)+":"+
                                macBTpuerta.substring(8,10)+":"+macBTpuerta.substring(10,12);

                        // getRemoteDevice rejects addresses with lowercase hex digits, so the
                        // address is uppercased first.
                        mac=mac.toUpperCase();


                        BluetoothDevice device2 = null;
                        try
                        {
                            // Discovery is cancelled before connecting because an active scan
                            // slows down or disrupts a connection attempt.
                            mBluetoothAdapter.cancelDiscovery();
                            device2 = mBluetoothAdapter.getRemoteDevice(mac);
                            // The RFCOMM socket on channel 1 is created by reflection through
                            // createInsecureRfcommSocket. Any failure here, including an address
                            // that getRemoteDevice rejects, is reported as error_conectar and ends
                            // the worker.
                            Method m = device2.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                            mmSocket = (BluetoothSocket) m.invoke(device2, 1);
                        }
                        catch(Exception e)
                        {
                            Message msj = new Message();
                            msj.arg1 = R.string.error;
                            msj.arg2 = R.string.error_conectar;
                            returnHandler().sendMessage(msj);
                            return;
                        }

                        OutputStream os = null;
                        String chorizo = "#!";
                        // Characters 4 to 8 of the first key-file line; after a successful PIN
                        // change they are moved to positions 9 to 13.
                        String pin = SemProv.substring(4,9);

                        /*Tabla de cifrado XOR de 50 posiciones, la misma de BlueActioAplicacion.open*/
                        int [] tabla_cifrado={69,4,36,96,1,4,10,12,11,105,7,3,70,43,100,6,25,92,44,87,98,34,120,76,78,
                                23,21,6,98,25,32,41,33,66,49,34,76,109,12,12,101,5,2,9,43,54,23,76,54,87};
                        byte [] cifrado;
                        // Picks the mask offset: nextInt()%100 lies in -99..99, the sign is
                        // dropped, and values above 50 lose 50, so aleat ends up in 0..50. For
                        // example, -73 becomes 73 and then 23. That value is sent as the two
                        // uppercase hex digits 17 right after #!.
                        int aleat = new Random().nextInt()%100;
                        if(aleat<0)
                            aleat=aleat*-1;
                        if(aleat>50)
                            aleat=aleat-50;
                        String hexindice=Integer.toHexString(aleat);
                        if(hexindice.length()==1)
                            hexindice="0"+hexindice;
                        hexindice=hexindice.toUpperCase();
                        chorizo+=hexindice;

                        // With porton 1 the AUTH line carries the key-file pin, otherwise the
                        // firma argument; for pin 12345 it reads AUTH 12345 13, which is thirteen
                        // bytes.
                        if(porton==1)
                            opendoor="AUTH "+pin+" 13";
                        else
                            opendoor="AUTH "+firma+" 13";

                        byte [] bytesAutenticacion=opendoor.getBytes();
                        int longitudAutenticacion=bytesAutenticacion.length;
                        // Each byte is XORed with the table entry at (k+aleat)%50; with aleat 23,
                        // byte 0 uses entry 23 and byte 27 wraps to entry 0.
                        cifrado=new byte[longitudAutenticacion];
                        for(int k=0;k<longitudAutenticacion;k++){
                            int indice=(k+aleat)%50;
                            cifrado[k]=(byte) (bytesAutenticacion[k]^tabla_cifrado[indice]);
                        }


                        // For ASCII input, the masked bytes stay in 0..127, so each becomes one
                        // char and exactly two hex digits. The frame is #!, the offset digits, the
                        // hex payload and a newline, all uppercased; for example #!17 followed by
                        // 26 hex digits for a 13-byte AUTH line.
                        String chorizo_codificado="";
                        for(int ba=0;ba<cifrado.length;ba++){
                            chorizo_codificado+=(char)cifrado[ba];
                        }
                        chorizo+=stringToHex(chorizo_codificado);
                        chorizo += "\n";
                        chorizo = chorizo.toUpperCase();
                        BufferedReader bReader;
                        try
                        {
                            // A connect failure toasts error_conectar and ends the worker.
                            mmSocket.connect();
                            os=mmSocket.getOutputStream();
                        }
                        catch (IOException e)
                        {
                            Message msj = new Message();
                            msj.arg1 = R.string.error;
                            msj.arg2 = R.string.error_conectar;
                            returnHandler().sendMessage(msj);
                            return;
                        }

                        try
                        {
                            msgBuffer2 = chorizo.getBytes();
                            os.write(msgBuffer2);
                            os.flush();
                        }
                        catch (Exception e)
                        {

                            // A failed write closes the stream and ends the worker without a
                            // toast.
                            try {
                                os.flush();
                                os.close();
                                return;
                            } catch (IOException e1) {
                            }
                        }

                        String total;
                        int cont;
                        try
                        {
                            // readLine is retried while it returns null, up to 20 more times. A
                            // reply still null after that makes the equals checks below throw into
                            // the outer catch, which toasts error_op.
                            bReader=new BufferedReader (new InputStreamReader(mmSocket.getInputStream()));
                            total=bReader.readLine();
                            cont=0;
                            while(total==null && cont!=20)
                            { total=bReader.readLine();
                                cont++;
                            }
                        }
                        catch(Exception e)
                        {
                            Message msj = new Message();
                            msj.arg1 = R.string.error;
                            msj.arg2 = R.string.error_conectar;
                            returnHandler().sendMessage(msj);
                            mmSocket.close();
                            return;
                        }

                        // Known replies are compared as whole lines; a line that matches none of
                        // them is taken as a masked reply and decoded in the last branch.
                        if(total.equals("#!ERROR 1")) //Error de autenticación
                        {
                            // From the CambiarPinPuerta screen only the toast is shown. From any
                            // other caller, including the widget with its empty clase, the
                            // PIN-change screen for this door is also opened.
                            if(clase.equals("CambiarPinPuerta"))
                            {
                                Message msj = new Message();
                                msj.arg1 = R.string.error;
                                msj.arg2 = R.string.error_pin_actual;
                                returnHandler().sendMessage(msj);
                            }
                            else
                            {
                                Message msj = new Message();
                                msj.arg1 = R.string.error;
                                msj.arg2 = R.string.error_pin_actual;
                                returnHandler().sendMessage(msj);
                                cambiarPin(context,nombreLlave);
                            }
                            os.close();
                            bReader.close();
                            mmSocket.close();
                        }
                        else if(total.equals("#!ERROR 7")) // Mensaje cifrado es congifuracion por defecto
                        {
                            // No toast on this reply; after closing, the PinConfiguracion screen
                            // for this door is launched.
                            os.close();
                            bReader.close();
                            mmSocket.close();
                            ejecutar_lectura_qr(context,nombreLlave);

                        }
                        else if(total.equals(""))
                        {
                            // An empty line ends the exchange silently.
                            os.close();
                            bReader.close();
                            mmSocket.close();
                        }
                        else if(total.equals("#!ERROR 5")) //Error de operación
                        {
                            os.close();
                            bReader.close();
                            mmSocket.close();

                            Message msj = new Message();
                            msj.arg1 = R.string.error;
                            msj.arg2 = R.string.error_op;
                            returnHandler().sendMessage(msj);
                        }
                        else if(total.equals("#!ERROR 2")) //Error de tabla llena o código incorrecto
                        {
                            os.close();
                            bReader.close();
                            mmSocket.close();

                            Message msj = new Message();
                            msj.arg1 = R.string.error_apertura;
                            msj.arg2 = R.string.tabla_llena;
                            returnHandler().sendMessage(msj);
                        }
                        else if(total.equals("#!ERROR 6")) //Error por demasiados reintentos
                        {
                            os.close();
                            bReader.close();
                            mmSocket.close();

                            Message msj = new Message();
                            msj.arg1 = R.string.error_apertura;
                            msj.arg2 = R.string.error_reintentos;
                            returnHandler().sendMessage(msj);
                        }
                        else if(total.equals("#!ERROR 9")){
                            os.close();
                            bReader.close();
                            mmSocket.close();

                            Message msj = new Message();
                            msj.arg1 = R.string.error;
                            msj.arg2 = R.string.error_op;
                            returnHandler().sendMessage(msj);
                        }

                        else
                        {
                            // The reply uses the same frame as the request: #!, two hex digits
                            // giving the table offset, then two hex digits per masked byte. tam2
                            // counts those bytes, so a 26-character reply holds 11 bytes.
                            String hexindDeco=total.substring(2,4);
                            int indDeco=Integer.parseInt(hexindDeco, 16);
                            String resul="";
                            int tam2=(total.length()-4)/2;
                            byte [] descifrado=new byte[tam2];
                            int x2=0;
                            int x3=2;
                            // x2 runs from 0 to tam2-1 and x3 stays at x2+2, so each pass reads
                            // characters 4+2*x2 and 5+2*x2; byte 0 comes from positions 4 and 5,
                            // byte 1 from 6 and 7. Each byte is unmasked with the entry at
                            // (x2+indDeco)%50, which inverts the masking used for the request.
                            for(int u=4;u<tam2+4;u++){
                                int int_char= Integer.parseInt(total.substring(u+x2,u+x3),16);
                                int aux=(x2+indDeco)%50;
                                descifrado[x2]=(byte)(int_char^tabla_cifrado[aux]);
                                x2++;
                                x3++;
                            }

                            for(int a2=0;a2<descifrado.length;a2++){
                                resul+=(char)descifrado[a2];
                            }
                            String resultString=resul;
                            // Joins character 0 with everything from character 9 on, which must
                            // parse as a number, and uses it as the mask offset for the command.
                            // For the decoded reply 31234567894 it is 3 followed by 94, so 394,
                            // and masking starts at entry 394%50 = 44.
                            int aleatopen = Integer.parseInt(resultString.substring(0, 1)+resultString.substring(9));
                            if(operacion.equals("OPEN"))
                            {
                                String openpuerta;
                                opendoor="#!O";
                                // Reorders the decoded text as characters 1-4, 0, 9 onward, 5-8, 2
                                // and 5. For 31234567894 that gives 1234, 3, 94, 5678, 2, 5, so
                                // 1234394567825. An L-character reply gives L+2 characters, and
                                // the loop below reads twelve of them, so the reply must decode to
                                // at least ten characters.
                                openpuerta = resultString.substring(1, 5) + resultString.substring(0, 1)+resultString.substring(9)+resultString.substring(5,9)
                                        + resultString.substring(2,3)+resultString.substring(5,6);

                                // Each of the first twelve openpuerta characters is XORed with the
                                // matching character of the lowercase local address and then
                                // masked with the table, starting at offset aleatopen.
                                String pinxor=address.toLowerCase();

                                byte [] bytespinsemilla=new byte[pinxor.length()];
                                for(int l=0;l<pinxor.length();l++){
                                    byte pinsemilla, pindispo;
                                    byte pinsemillaxorpin;
                                    pindispo=(byte)openpuerta.charAt(l);
                                    pinsemilla=(byte)pinxor.charAt(l);
                                    pinsemillaxorpin=(byte)(pindispo^pinsemilla);
                                    bytespinsemilla[l]=pinsemillaxorpin;
                                }
                                int longitudopenpuerta=bytespinsemilla.length;
                                byte [] cifradoopenpuerta =new byte[longitudopenpuerta];
                                for(int g=0;g<longitudopenpuerta;g++){
                                    int indice=(g+aleatopen)%50;
                                    cifradoopenpuerta[g]=(byte) (bytespinsemilla[g]^tabla_cifrado[indice]);
                                }


                                String open_codificado_open="";
                                for(int a2=0;a2<cifradoopenpuerta.length;a2++){
                                    open_codificado_open+=(char)cifradoopenpuerta[a2];
                                }
                                // The open frame is #!O followed by the hex payload. It carries no
                                // offset digits; the offset used is aleatopen, taken from the
                                // reply.
                                opendoor+=stringToHex(open_codificado_open);
                                opendoor += "\n";
                                opendoor = opendoor.toUpperCase();
                                escribirSocket(opendoor, mmSocket, context);
                                try
                                {
                                    bReader=new BufferedReader (new InputStreamReader(mmSocket.getInputStream()));
                                    total=bReader.readLine();
                                    cont=0;
                                    while(total==null && cont!=20)
                                    { total=bReader.readLine();
                                        cont++;
                                    }
                                }
                                catch(Exception e)
                                {
                                    return;
                                }
                                // Only #!OK produces the puerta_abriendo toast; any other line
                                // just closes the streams and socket.
                                if(total.equals("#!OK"))
                                {
                                    Message msj = new Message();
                                    msj.arg1 = R.string.aceptar;
                                    msj.arg2 = R.string.puerta_abriendo;
                                    returnHandler().sendMessage(msj);
                                }
                                os.close();
                                bReader.close();
                                mmSocket.close();
                            }
                            else if(operacion.equals("CONF"))
                            {
                                // Here openpuerta is characters 4-8 followed by 1-5 of the decoded
                                // reply, ten characters; for 31234567894 that gives 45678 and
                                // 12345, so 4567812345.
                                String changepin;
                                changepin="#!P";
                                String openpuerta = resultString.substring(4, 9)+resultString.substring(1,6);
                                String pinxor;
                                // A four-character new PIN gets a leading 0 so it fills five
                                // places. pinxor is that PIN followed by firma, and the loop reads
                                // its first ten characters, so pinxor needs at least ten. For
                                // pincambiar 1234 and firma 56789, pinxor is 0123456789.
                                if(pincambiar.length()==4)
                                {
                                    pinxor="0"+pincambiar+firma;
                                }
                                else
                                    pinxor=pincambiar+firma;

                                // Uses the same XOR with openpuerta, masking from offset aleatopen
                                // and hex framing as the open command, over exactly ten bytes,
                                // behind the #!P prefix.
                                byte [] bytespinsemilla=new byte[10];
                                for(int l=0;l<10;l++){
                                    byte pinsemilla, pindispo;
                                    byte pinsemillaxorpin;
                                    pindispo=(byte)openpuerta.charAt(l);
                                    pinsemilla=(byte)pinxor.charAt(l);
                                    pinsemillaxorpin=(byte)(pindispo^pinsemilla);
                                    bytespinsemilla[l]=pinsemillaxorpin;
                                }
                                int longitudopenpuerta=bytespinsemilla.length;
                                byte [] cifradoopenpuerta =new byte[longitudopenpuerta];
                                for(int g=0;g<longitudopenpuerta;g++){
                                    int indice=(g+aleatopen)%50;
                                    cifradoopenpuerta[g]=(byte) (bytespinsemilla[g]^tabla_cifrado[indice]);
                                }


                                String open_codificado_open="";
                                for(int a2=0;a2<cifradoopenpuerta.length;a2++){
                                    open_codificado_open+=(char)cifradoopenpuerta[a2];
                                }
                                changepin+=stringToHex(open_codificado_open);
                                changepin += "\n";
                                changepin = changepin.toUpperCase();
                                escribirSocket(changepin, mmSocket, context);

                                // This read has no local catch, so a failure goes to the outer
                                // catch and its error_op toast.
                                bReader=new BufferedReader (new InputStreamReader(mmSocket.getInputStream()));
                                total=bReader.readLine();
                                cont=0;
                                while(total==null && cont!=20)
                                { total=bReader.readLine();
                                    cont++;
                                }
                                // On #!OK the first key-file line is rewritten: characters 4-8
                                // take the padded new PIN from pinxor, and characters 9-13 take
                                // the old pin. The next AUTH therefore sends the new one. The line
                                // must be at least fourteen characters long.
                                if(total.equals("#!OK"))
                                {
                                    fichero = new File("/sdcard/llaves/"+nombreLlave+".key");
                                    fr = new FileReader (fichero);
                                    br = new BufferedReader(fr);
                                    String cad=br.readLine();
                                    char[] res=cad.toCharArray();
                                    char [] pinarray=pin.toCharArray();
                                    char [] pinarray2=pinxor.toCharArray();

                                    for(int i=0;i<pin.length();i++)
                                        res[i+4]=pinarray2[i];

                                    for(int i=0;i<pin.length();i++)
                                        res[i+9]=pinarray[i];
                                    cad=String.valueOf(res);

                                    // br was opened on the file before the delete and keeps
                                    // reading from that open file. The rewritten first line is
                                    // written to the new file, followed by every remaining line
                                    // copied from br, each ending in CRLF.
                                    File fichero2 = new File("/sdcard/llaves/"+nombreLlave+".key");

                                    if (fichero2.exists())
                                        fichero2.delete();
                                    fichero2.createNewFile();

                                    FileOutputStream fos = new FileOutputStream(fichero2);

                                    // cad holds the rewritten first line on entry, so it is
                                    // written first; the loop stops when br reaches the end of the
                                    // file.
                                    while (cad!= null)
                                    {

                                        byte[] buffer = cad.getBytes();
                                        fos.write(buffer);

                                        buffer=salto.getBytes();
                                        fos.write(buffer);
                                        cad =br.readLine();
                                    }

                                    fos.close();
                                    br.close();

                                    os.close();
                                    bReader.close();
                                    mmSocket.close();
                                    Message msj = new Message();
                                    msj.arg1 = R.string.aceptar;
                                    msj.arg2 = R.string.pin_cambiado;
                                    returnHandler().sendMessage(msj);

                                    // The context is cast to Activity, so CONF calls from these
                                    // two screens must pass the activity itself. CambiarPinPuerta
                                    // gets result code 3 and PinConfiguracion gets 6 before being
                                    // finished; other clase values leave the caller open.
                                    if(clase.equals("CambiarPinPuerta"))
                                    {
                                        ((Activity) context).setResult(3);
                                        ((Activity) context).finish();
                                    }
                                    else if(clase.equals("PinConfiguracion"))
                                    {
                                        ((Activity) context).setResult(6);
                                        ((Activity) context).finish();
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // Any exception not handled above, such as a malformed key file or reply,
                        // is reported as error_op.
                        Message msj = new Message();
                        msj.arg1 = R.string.error;
                        msj.arg2 = R.string.error_op;
                        returnHandler().sendMessage(msj);
                    }
                }
            });
            hilo_conexion.start();


            // After 5 seconds, if the worker is still alive, this thread sends the same broadcast
            // twice to the system settings widget provider, interrupts the worker and waits 7 more
            // seconds. Only then, or right after the 5 seconds if the worker had already finished,
            // is acabada set back to true. So no two exchanges start less than 5 seconds apart.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(5000);
                        if(hilo_conexion.isAlive())
                        {
                            Log.d("hilo","hilo antes close");
                            Log.d("hilo","hilo entre medio");
                            Intent intent = new Intent();
                            intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
                            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
                            intent.setData(Uri.parse("4"));
                            context.sendBroadcast(intent);
                            context.sendBroadcast(intent);

                            hilo_conexion.interrupt();
                            Log.d("hilo","hilo muerto");
                            Thread.sleep(7000);
                        }
                        acabada=true;

                    }
                    catch (Exception e)
                    {}
                }
            }).start();
        }

    }
    /**
     * Writes one command line to the socket's output stream and flushes it. On failure it tries to
     * flush and close the stream and returns without telling the caller.
     */
    public void escribirSocket(String mensaje, BluetoothSocket mmSocket,Context context) {
        OutputStream os = null;
        try {
            os = mmSocket.getOutputStream();
            byte[] msgBuffer2 = mensaje.getBytes();
            os.write(msgBuffer2);
            os.flush();
        } catch (Exception e) {
            try {
                os.flush();
                os.close();
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Converts each char to its lowercase hex code, padded to at least two digits, and callers
     * uppercase the whole frame afterwards; A followed by a newline gives 410a. A char above 0xFF
     * would yield more than two digits.
     */
    public String stringToHex( String base)
    {
        String hex = "";
        for(int x=0;x<base.length();x++)
        {
            char f=base.charAt(x);
            String aux=Integer.toHexString((int)f);
            if(aux.length()<2)
                aux="0"+aux;

            hex += aux;
        }

        return hex;
    }



    /**
     * Maps 0-9 to 0-9 and lowercase a-z to 10-35, the 36 row indexes of the decoding table. Any
     * other character, uppercase letters included, matches no case and yields 0.
     */
    public int HexToInt(char aux )
    {
        int indicex=0;
        switch (aux)
        {
            case '0': indicex=0; break;
            case '1': indicex=1; break;
            case '2': indicex=2; break;
            case '3': indicex=3; break;
            case '4': indicex=4; break;
            case '5': indicex=5; break;
            case '6': indicex=6; break;
            case '7': indicex=7; break;
            case '8': indicex=8; break;
            case '9': indicex=9; break;
            case 'a': indicex=10; break;
            case 'b': indicex=11; break;
            case 'c': indicex=12; break;
            case 'd': indicex=13; break;
            case 'e': indicex=14; break;
            case 'f': indicex=15; break;
            case 'g': indicex=16; break;
            case 'h': indicex=17; break;
            case 'i': indicex=18; break;
            case 'j': indicex=19; break;
            case 'k': indicex=20; break;
            case 'l': indicex=21; break;
            case 'm': indicex=22; break;
            case 'n': indicex=23; break;
            case 'o': indicex=24; break;
            case 'p': indicex=25; break;
            case 'q': indicex=26; break;
            case 'r': indicex=27; break;
            case 's': indicex=28; break;
            case 't': indicex=29; break;
            case 'u': indicex=30; break;
            case 'v': indicex=31; break;
            case 'w': indicex=32; break;
            case 'x': indicex=33; break;
            case 'y': indicex=34; break;
            case 'z': indicex=35; break;
        }
        return indicex;
    }


}
