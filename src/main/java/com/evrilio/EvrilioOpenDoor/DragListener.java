/*
 * Callbacks for a list-item drag: its start, each move with x and y coordinates and the list, and
 * its end.
 */
package com.evrilio.EvrilioOpenDoor;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	public void onStartDrag(View item);
	public void onDrag(int x, int y, ListView listView);
	public void onStopDrag(View item);
}
