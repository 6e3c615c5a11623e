/*
 * Receives the from and to positions when a dragged item is dropped.
 */
package com.evrilio.EvrilioOpenDoor;

public interface DropListener {
	abstract public void onDrop(int from, int to);
}
