/*
 * Shows the door key names as a drag-and-drop list whose order can be saved. onCreate first tries
 * to read a serialized list of names from /sdcard/llaves/aux; if that fails for any reason, it
 * builds the list from the .key files in /sdcard/llaves/ instead. The three listeners pass drop
 * and remove gestures to the adapter and restyle the dragged row. guardar writes the static
 * content list back to the aux file and closes the screen with result code 7.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class Lista extends ListActivity {

	/**
	 * Static, so the same list is shared by every instance of this screen; onCreate clears or
	 * replaces it before filling it, and guardar serializes whatever it holds at that moment.
	 */
	private static ArrayList<String> content = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dragndroplistview);
		try {
			content.clear();
			FileInputStream fileIn=new FileInputStream("/sdcard/llaves/aux");
			// resolveClass lets through only ArrayList and String, so any other class in the
			// stream throws InvalidClassException, which lands in the catch below and falls back
			// to the directory scan.
			ObjectInputStream entrada = new ObjectInputStream(fileIn) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String nombreClase = desc.getName();
					if (!nombreClase.equals(ArrayList.class.getName()) && !nombreClase.equals(String.class.getName()))
						throw new InvalidClassException(nombreClase);
					return super.resolveClass(desc);
				}
			};
			// This replaces the list reference instead of filling the cleared list; the unchecked
			// cast holds because only ArrayList and String can be resolved.
			content=(ArrayList<String>)entrada.readObject();
			entrada.close();
			fileIn.close();
			setListAdapter(new DragNDropAdapter(this, new int[] { R.layout.dragitem }, new int[] { R.id.TextView01 }, content));


			ListView listView = getListView();
			// The listeners are attached only when the layout's list really is a
			// DragNDropListView; otherwise the list shows but drag, drop and remove are not wired.
			if (listView instanceof DragNDropListView) {
				((DragNDropListView) listView).setDropListener(mDropListener);
				((DragNDropListView) listView).setRemoveListener(mRemoveListener);
				((DragNDropListView) listView).setDragListener(mDragListener);
			}



		} catch (Exception e) {
			content.clear();
			// listFiles returns null when the folder is missing or is not a directory; then the
			// list stays empty and no adapter is set.
			File archivos[] = new File("/sdcard/llaves/").listFiles();
			if (archivos != null) {
				for(File archivo:archivos) {
					String nombre = archivo.getName();
					// A name with no dot gives -1 here, so ext becomes the whole name; such a name
					// is not a key file, even if it is exactly "key".
					int indice = nombre.lastIndexOf(".");
					// For example, "garaje.key" gives indice 6 and ext "key", so "garaje" is added
					// to the list.
					String ext = nombre.substring(indice + 1, nombre.length());
					if (indice >= 0 && ext.equals("key"))
					{
						content.add(nombre.substring(0, indice));
						// The adapter and listeners are rebuilt after each match, so the last
						// rebuild covers every key found.
						setListAdapter(new DragNDropAdapter(this, new int[] { R.layout.dragitem }, new int[] { R.id.TextView01 }, content));
						ListView listView = getListView();
						if (listView instanceof DragNDropListView) {
							((DragNDropListView) listView).setDropListener(mDropListener);
							((DragNDropListView) listView).setRemoveListener(mRemoveListener);
							((DragNDropListView) listView).setDragListener(mDragListener);
						}
					}
				}
			}

		}
	}

	/**
	 * Deletes and recreates the aux file, then serializes content. A failed write is only printed,
	 * and the screen still returns 7 and closes.
	 */
	public void guardar(View v) {
		try {
			File fichero= new File("/sdcard/llaves/aux");
			if (fichero.exists())
				fichero.delete();

			try {
				fichero.createNewFile();
				FileOutputStream fileOut=new FileOutputStream("/sdcard/llaves/aux");
				ObjectOutputStream salida = new ObjectOutputStream(fileOut);
				salida.writeObject(content);
			    salida.close();
				fileOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			setResult(7);
			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public DropListener mDropListener = new DropListener() {
		public void onDrop(int from, int to) {
			// The adapter carries out the move, and invalidateViews then redraws the rows so they
			// show the new order.
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter)adapter).onDrop(from, to);
				getListView().invalidateViews();
			}
		}
	};

	public RemoveListener mRemoveListener =
			new RemoveListener() {
				public void onRemove(int which) {
					ListAdapter adapter = getListAdapter();
					if (adapter instanceof DragNDropAdapter) {
						((DragNDropAdapter)adapter).onRemove(which);
						getListView().invalidateViews();
					}
				}
			};

	public DragListener mDragListener =
			new DragListener() {

				int backgroundColor = 0x5E10326B;
				int defaultBackgroundColor;

				public void onDrag(int x, int y, ListView listView) {
				}

				public void onStartDrag(View itemView) {
					itemView.setVisibility(View.VISIBLE);
					// The color saved here is what onStopDrag restores later, so a stop is
					// expected to follow a start on the same listener.
					defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
					itemView.setBackgroundColor(backgroundColor);
					ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
					TextView tv = (TextView)itemView.findViewById(R.id.TextView01);
					tv.setTextColor(Color.WHITE);
					if (iv != null) iv.setVisibility(View.VISIBLE);
				}

				public void onStopDrag(View itemView) {
					itemView.setVisibility(View.VISIBLE);
					itemView.setBackgroundColor(defaultBackgroundColor);
					TextView tv = (TextView)itemView.findViewById(R.id.TextView01);
					// Returns the row text to grey after it was set to white during the drag.
					tv.setTextColor(Color.rgb(85, 85, 85));


					ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
					if (iv != null) iv.setVisibility(View.VISIBLE);
				}

			};
	public void acercaDe(View v){
		BlueActioAplicacion codigoGlobal = (BlueActioAplicacion)getApplication();
		codigoGlobal.acercade(v, Lista.this);
	}


	/**
	 * Hands navigation to the application object and then closes this screen; nueva_puerta does
	 * the same, while acercaDe keeps it open.
	 */
	public void organizarPuertas(View v){
		BlueActioAplicacion codigoGlobal = (BlueActioAplicacion)getApplication();
		codigoGlobal.organizarpuertas(v, Lista.this);
		finish();
	}

	public void nueva_puerta(View v){
		BlueActioAplicacion codigoGlobal = (BlueActioAplicacion)getApplication();
		codigoGlobal.agregarpuerta(v, Lista.this);
		finish();
	}

}
