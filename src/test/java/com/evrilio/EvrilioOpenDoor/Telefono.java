package com.evrilio.EvrilioOpenDoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import puerta.Puerta;

/** The phone the tests run the app on: Bluetooth on, an empty /sdcard/llaves, no door in range. */
public abstract class Telefono {
	protected static final File LLAVES = new File("/sdcard/llaves");
	protected static final String DIRECCION = "00:1A:7D:DA:71:13";
	protected BlueActioAplicacion app;

	@Before
	public void encender() throws Exception {
		if (LLAVES.exists()) {
			// Only files directly in the directory are deleted. The directory itself goes after
			// them.
			for (File f : LLAVES.listFiles()) f.delete();
			LLAVES.delete();
		}
		// Only /sdcard is made. The app must create llaves itself, as ArranqueTest checks.
		new File("/sdcard").mkdirs();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		shadowOf(bt).setAddress(DIRECCION);
		Puerta.apagarTodas();
		app = (BlueActioAplicacion) RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest names MAIN/LAUNCHER, as the home screen does. */
	protected BlueActio arrancar() throws Exception {
		// The launch intent comes from the manifest, so the test follows whichever activity is the
		// launcher. The cast fails if that is not BlueActio.
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> c = Class.forName(i.getComponent().getClassName());
		return (BlueActio) Robolectric.buildActivity(c.asSubclass(Activity.class), i).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
		// Up to 400 tries 25 ms apart, about 10 s, running the main looper's pending work each
		// time.
		for (int i = 0; i < 400 && !condicion.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		// Checked once more after the last try.
		if (!condicion.getAsBoolean()) fail("no llega a pasar");
	}

	/** Waits until the app takes a new Bluetooth connection, as a user does between two taps. */
	protected void esperarConexion() throws InterruptedException {
		esperar(() -> app.conexionAcabada());
	}

	/** Builds the activity that madre started last, waiting for it when another thread starts it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T abrir(Activity madre) throws Exception {
		ShadowActivity s = shadowOf(madre);
		// The start can come from another thread after a Bluetooth reply, so it is waited for
		// rather than read at once.
		esperar(() -> s.peekNextStartedActivityForResult() != null);
		Intent i = s.getNextStartedActivityForResult().intent;
		Class<?> c = Class.forName(i.getComponent().getClassName());
		return (T) Robolectric.buildActivity(c.asSubclass(Activity.class), i).setup().get();
	}

	/** Hands the result of the finished hija back to madre. */
	protected static void devolver(Activity hija, Activity madre) throws Exception {
		esperar(hija::isFinishing);
		// hija's own intent lets receiveResult match the request that started it.
		shadowOf(madre).receiveResult(hija.getIntent(), shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
		idle();
	}

	protected static void escribir(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	/** Taps the control that shows this text: the view itself or the first clickable one around it. */
	protected static void pulsar(Activity a, int texto) {
		View v = buscar(a.getWindow().getDecorView(), a.getString(texto));
		assertNotNull(a.getString(texto), v);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		idle();
	}

	private static View buscar(View v, String texto) {
		// Matches the exact text. The first match in depth-first order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = buscar(((ViewGroup) v).getChildAt(i), texto);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** The doors the main screen lists, in order. */
	protected static List<String> puertas(BlueActio main) {
		idle();
		ListView lista = main.findViewById(android.R.id.list);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			// Each item of the main adapter is a map whose "puerta" entry is the door's name.
			r.add(((java.util.Map<?, ?>) lista.getAdapter().getItem(i)).get("puerta").toString());
		}
		return r;
	}

	/** The row of the main screen that shows this door. */
	protected static ViewGroup fila(BlueActio main, String nombre) {
		idle();
		ListView lista = main.findViewById(android.R.id.list);
		// Only rows on screen are searched, so the door must be visible.
		for (int i = 0; i < lista.getChildCount(); i++) {
			ViewGroup fila = (ViewGroup) lista.getChildAt(i);
			if (((TextView) fila.findViewById(R.id.text)).getText().toString().equals(nombre)) return fila;
		}
		throw new AssertionError("no se ve la fila " + nombre);
	}

	/** The message of the dialog shown last. */
	protected static String mensaje() {
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		// A progress dialog and an alert keep their message in different shadows.
		return (d instanceof ProgressDialog ? shadowOf((ProgressDialog) d).getMessage() : shadowOf((AlertDialog) d).getMessage()).toString();
	}

	protected void assertMensaje(int texto) {
		assertEquals(app.getString(texto), mensaje());
	}

	/** The title of the alert shown last. */
	protected void assertTitulo(int texto) {
		idle();
		assertEquals(app.getString(texto), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	/** Scans this QR code with the CaptureActivity that madre started, and hands its result back. */
	protected static void escanear(Activity madre, String texto) throws Exception {
		CaptureActivity captura = abrir(madre);
		fotograma(captura, texto);
		devolver(captura, madre);
	}

	/** Hands the camera that captura opened a preview frame: blank, or holding this QR code. */
	protected static void fotograma(CaptureActivity captura, String texto) throws Exception {
		Camera camara = ReflectionHelpers.getField(captura, "camera");
		Camera.Size t = camara.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame: a full luminance plane and half as much again for colour. 640×480
		// gives 307200 + 153600 = 460800 bytes.
		byte[] fotograma = new byte[t.width * t.height * 3 / 2];
		// 255 paints the whole frame white, and 0 marks the dark modules.
		Arrays.fill(fotograma, (byte) 255);
		// BitMatrix(1) has its one cell unset, so the frame stays blank. The code is a square of
		// side height in the top-left corner.
		BitMatrix qr = texto == null ? new BitMatrix(1) : new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, t.height, t.height);
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				// Rows of the luminance plane are width bytes apart.
				if (qr.get(x, y)) fotograma[y * t.width + x] = 0;
			}
		}
		shadowOf(camara).invokePreviewCallback(fotograma);
	}

	protected static String llave(String nombre) throws Exception {
		return new String(Files.readAllBytes(new File(LLAVES, nombre + ".key").toPath()));
	}

	@SuppressWarnings("unchecked")
	protected static ArrayList<String> aux() throws Exception {
		// aux holds a serialized ArrayList<String> of door names in their order.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(LLAVES, "aux")))) {
			return (ArrayList<String>) in.readObject();
		}
	}

	/** Leaves empty key files with these names and, if orden is not null, that order in aux. */
	protected static void llaves(List<String> orden, String... nombres) throws Exception {
		LLAVES.mkdirs();
		// createNewFile leaves a file that already exists as it is.
		for (String n : nombres) new File(LLAVES, n).createNewFile();
		if (orden == null) return;
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(LLAVES, "aux")))) {
			out.writeObject(new ArrayList<String>(orden));
		}
	}

	/** Adds a door by typed code from the main screen: footer add, its name, manual, its label. */
	protected void agregar(BlueActio main, String nombre, Puerta puerta) throws Exception {
		pulsar(main, R.string.agregar_puerta);
		AgregarPuerta agregar = abrir(main);
		escribir(agregar, R.id.edit_nombre_puerta, nombre);
		pulsar(agregar, R.string.insertar_codigo);
		teclearCodigo(abrir(agregar), puerta, agregar);
		devolver(agregar, main);
	}

	/** Types a door's label into AgregarCodigoManual and hands it back to the screen that asked. */
	protected static void teclearCodigo(AgregarCodigoManual manual, Puerta puerta, Activity madre) throws Exception {
		String etiqueta = puerta.etiqueta();
		// The first 18 characters of the label go in the first field and the rest in the serial
		// field.
		escribir(manual, R.id.edit_aukmanual, etiqueta.substring(0, 18));
		escribir(manual, R.id.edit_nroserie, etiqueta.substring(18));
		pulsar(manual, R.string.aceptar);
		devolver(manual, madre);
	}
}
