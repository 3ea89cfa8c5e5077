/*
 * Callback interface declaring one method, stopBLE(), for implementers to supply.
 */
package com.dallatec.ecgproject.utility;

public interface BLEListener {

	public void stopBLE();
}
