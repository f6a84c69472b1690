// Stands in for: the handheld's scanner SDK (a device, not in the project): the scan manager that
// delivers each read to its data listeners. trigger(data) is what the trigger key would do: a run or
// a test calls it to deliver a read to every registered listener.
package com.keyence.autoid.sdk.scan;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanManager {

    public interface DataListener {
        void onDataReceived(DecodeResult result);
    }

    private static final List<ScanManager> managers = new CopyOnWriteArrayList<>();
    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    private ScanManager() {
    }

    public static ScanManager createScanManager(Context context) {
        ScanManager manager = new ScanManager();
        managers.add(manager);
        return manager;
    }

    public void addDataListener(DataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDataListener(DataListener listener) {
        listeners.remove(listener);
    }

    public void releaseScanManager() {
        listeners.clear();
        managers.remove(this);
    }

    public static void trigger(String data) {
        DecodeResult result = new DecodeResult(DecodeResult.Result.SUCCESS, data, "CODE128");
        for (ScanManager manager : managers) {
            for (DataListener listener : manager.listeners) {
                listener.onDataReceived(result);
            }
        }
    }
}
