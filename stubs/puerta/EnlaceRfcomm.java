package puerta;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Stand-in for the radio link between the phone and a door: Robolectric's socket, whose connect
 * reaches the door stand-in in range with the socket's MAC and hands it the socket's pipes, or
 * fails as a real link does when no such door is in range. Registered in robolectric.properties.
 */
@Implements(BluetoothSocket.class)
public class EnlaceRfcomm extends ShadowBluetoothSocket {

	@RealObject
	private BluetoothSocket socket;

	@Override
	@Implementation
	protected void connect() throws IOException {
		// Any service UUID connects here, unlike Android, where one the device lacks fails.
		Puerta puerta = Puerta.enRango(socket.getRemoteDevice().getAddress());
		if (puerta == null) {
			throw new IOException("Ninguna puerta en rango con la MAC " + socket.getRemoteDevice().getAddress());
		}
		super.connect();
		puerta.atender(getOutputStreamSink(), getInputStreamFeeder());
	}
}
