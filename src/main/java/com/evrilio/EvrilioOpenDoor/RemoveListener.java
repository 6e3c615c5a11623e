/*
 * Declares a single-method callback whose implementers receive an int value when notified of a
 * removal.
 */
package com.evrilio.EvrilioOpenDoor;

public interface RemoveListener{
	void onRemove(int which);
}
