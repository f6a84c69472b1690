/*
 * Callback that receives a single string when a task finishes.
 */
package com.bravonor.anickd.lib.common;

public interface CallbackListener {
    void onFinished(String message);
}
