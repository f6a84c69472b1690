/*
 * Callback receiving either an action's JSON text result or its failure.
 */
package com.bravonor.anickd.lib;

public interface ActionListenerCallback {
	public void onActionSuccess(String jsonTxt) throws Exception;
	public void onActionFailure(Throwable error) throws Exception;
}
