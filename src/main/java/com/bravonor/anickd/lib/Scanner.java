package com.bravonor.anickd.lib;

import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.keyence.autoid.sdk.scan.ScanManager;

/**
 * Base of every screen: registers the screen with the scanner and hands each read to processData
 * on the UI thread.
 */
public abstract class Scanner extends FragmentActivity implements ScanManager.DataListener {

    protected EditText default_view;
    protected ScanManager mScanManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScanManager = ScanManager.createScanManager(this);
        mScanManager.addDataListener(this);
    }

    @Override
    protected void onDestroy() {
        mScanManager.removeDataListener(this);
        mScanManager.releaseScanManager();
        super.onDestroy();
    }

    @Override
    public void onDataReceived(final DecodeResult decodeResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the reads go to the screen in front, not to the screens left open beneath it
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    processData(decodeResult.getData(), decodeResult.getResult(), decodeResult.getCodeType());
                }
            }
        });
    }

    public abstract void processData(String data, DecodeResult.Result result, String codeType);
}
