package puerta;

import android.bluetooth.BluetoothAdapter;

import com.evrilio.EvrilioOpenDoor.BlueActioAplicacion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a door: a Bluetooth device, which this project does not rebuild. It has a MAC, a
 * 5-character signature, a 12-digit serial number and a PIN (none while it is as from the
 * factory), and answers the app's RFCOMM link to its MAC (see EnlaceRfcomm) with the protocol
 * that BlueActioAplicacion.open writes and reads: AUTH, a challenge, then open (O), new PIN (P)
 * or reset (R).
 */
public final class Puerta {

	private static final int[] TABLA = {69, 4, 36, 96, 1, 4, 10, 12, 11, 105, 7, 3, 70, 43, 100, 6, 25, 92,
			44, 87, 98, 34, 120, 76, 78, 23, 21, 6, 98, 25, 32, 41, 33, 66, 49, 34, 76, 109, 12, 12, 101, 5, 2,
			9, 43, 54, 23, 76, 54, 87};
	private static final String CARACTERES = "0123456789abcdefghijklmnopqrstuvwxyz";
	private static final Map<String, Puerta> EN_RANGO = new ConcurrentHashMap<String, Puerta>();

	private final String mac;
	private final String firma;
	private final String serie;
	private final Random azar = new Random();
	private volatile String pin;
	private volatile int aperturas;

	public Puerta(String mac, String firma, String serie) {
		this.mac = mac.toUpperCase();
		this.firma = firma;
		this.serie = serie;
	}

	/** The door can be reached over Bluetooth from now on. */
	public Puerta ponerEnRango() {
		EN_RANGO.put(mac, this);
		return this;
	}

	/** A door that someone has already given this PIN. */
	public Puerta conPin(String pin) {
		this.pin = pin;
		return this;
	}

	/** Takes every door out of range. */
	public static void apagarTodas() {
		EN_RANGO.clear();
	}

	static Puerta enRango(String mac) {
		return EN_RANGO.get(mac.toUpperCase());
	}

	public String mac() {
		return mac;
	}

	public String pin() {
		return pin;
	}

	public int aperturas() {
		return aperturas;
	}

	/**
	 * The label printed for a buyer: the 18-character AUK code followed by the serial number. Each
	 * character of the code is the one that the app's reader, descifrar_auk, reads back as this
	 * door's MAC and signature.
	 */
	public String etiqueta() {
		BlueActioAplicacion lector = new BlueActioAplicacion();
		String buscado = mac.replace(":", "").toLowerCase() + "/" + firma;
		char[] codigo = new char[17];
		Arrays.fill(codigo, '0');
		for (int i = 0; i < codigo.length; i++) {
			char mejor = '0';
			int mejoresAciertos = -1;
			for (char c : CARACTERES.toCharArray()) {
				codigo[i] = c;
				String leido = lector.descifrar_auk(conControl(codigo), serie.substring(7));
				int aciertos = 0;
				for (int k = 0; k < Math.min(leido.length(), buscado.length()); k++) {
					if (leido.charAt(k) == buscado.charAt(k)) aciertos++;
				}
				if (aciertos > mejoresAciertos) {
					mejoresAciertos = aciertos;
					mejor = c;
				}
			}
			codigo[i] = mejor;
		}
		if (!lector.descifrar_auk(conControl(codigo), serie.substring(7)).equals(buscado)) {
			throw new IllegalStateException("No hay código que se lea como " + buscado);
		}
		return conControl(codigo) + serie;
	}

	/** The 17 characters with the check character (their sum modulo 36) put at position 7. */
	private static String conControl(char[] codigo) {
		int suma = 0;
		for (char c : codigo) suma += c;
		String s = new String(codigo);
		return s.substring(0, 7) + CARACTERES.charAt(suma % 36) + s.substring(7);
	}

	/** Serves one connection of the app on its own thread. */
	void atender(final InputStream desdeMovil, final OutputStream haciaMovil) {
		Thread hilo = new Thread(new Runnable() {
			public void run() {
				try {
					conversar(new BufferedReader(new InputStreamReader(desdeMovil)), haciaMovil);
				} catch (IOException e) {
					// The app went away: the connection ends.
				}
			}
		});
		hilo.setDaemon(true);
		hilo.start();
	}

	private void conversar(BufferedReader entrada, OutputStream salida) throws IOException {
		String linea = entrada.readLine();
		String auth = new String(descifrar(linea.substring(4), Integer.parseInt(linea.substring(2, 4), 16)));
		String clave = auth.split(" ")[1];
		if (pin == null ? !clave.equals(firma) : !clave.equals(pin)) {
			enviar(salida, pin == null ? "#!ERROR 7" : "#!ERROR 1");
			return;
		}
		StringBuilder reto = new StringBuilder();
		for (int i = 0; i < 10; i++) reto.append(azar.nextInt(10));
		int indice = azar.nextInt(50);
		enviar(salida, String.format("#!%02X", indice) + hex(cifrar(reto.toString().getBytes(), indice)));

		String c = reto.toString();
		int a = Integer.parseInt(c.substring(0, 1) + c.substring(9));
		linea = entrada.readLine();
		byte[] datos = descifrar(linea.substring(3), a);
		switch (linea.charAt(2)) {
		case 'O':
			String codigo = c.substring(1, 5) + c.charAt(0) + c.substring(9) + c.substring(5, 9) + c.charAt(2) + c.charAt(5);
			String movil = BluetoothAdapter.getDefaultAdapter().getAddress().replace(":", "").toLowerCase();
			if (new String(xor(datos, codigo)).equals(movil)) {
				aperturas++;
				enviar(salida, "#!OK");
			} else {
				enviar(salida, "#!ERROR 2");
			}
			break;
		case 'P':
			String nuevo = new String(xor(datos, c.substring(4, 9) + c.substring(1, 6)));
			if (nuevo.substring(5).equals(firma)) {
				pin = nuevo.substring(0, 5);
				enviar(salida, "#!OK");
			} else {
				enviar(salida, "#!ERROR 5");
			}
			break;
		case 'R':
			if (new String(xor(datos, c.substring(4, 9) + c.substring(1, 6))).equals(pin + firma)) {
				pin = null;
				enviar(salida, "#!OK R");
			} else {
				enviar(salida, "#!ERROR 5");
			}
			break;
		default:
			enviar(salida, "#!ERROR 9");
		}
	}

	private static byte[] cifrar(byte[] datos, int indice) {
		byte[] r = new byte[datos.length];
		for (int k = 0; k < datos.length; k++) r[k] = (byte) (datos[k] ^ TABLA[(k + indice) % 50]);
		return r;
	}

	private static byte[] descifrar(String hex, int indice) {
		byte[] datos = new byte[hex.length() / 2];
		for (int k = 0; k < datos.length; k++) datos[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
		return cifrar(datos, indice);
	}

	private static byte[] xor(byte[] datos, String clave) {
		byte[] r = new byte[datos.length];
		for (int k = 0; k < datos.length; k++) r[k] = (byte) (datos[k] ^ clave.charAt(k));
		return r;
	}

	private static String hex(byte[] datos) {
		StringBuilder s = new StringBuilder();
		for (byte b : datos) s.append(String.format("%02X", b));
		return s.toString();
	}

	private static void enviar(OutputStream salida, String linea) throws IOException {
		salida.write((linea + "\n").getBytes());
		salida.flush();
	}
}
