/*
 * Third menu page, holding app-management actions: closing the app, moving, setting up and vanning
 * finished cases. The close button first tries to send an unregister message through the shared
 * WsClient singleton, then ends the host activity and the process. The other three buttons only
 * start their activities with empty intents.
 */
package com.bravonor.anickd;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.bravonor.anickd.lib.Settings;

import org.json.JSONObject;

// APP管理作业
public class MenuPage3 extends Fragment {
    private Button btn_app_close;
    private Button btn_setup;
    private Button btn_move_location;
    private Button btn_van;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.menu_page3, container, false);

        btn_app_close = view.findViewById(R.id.btn_exit);
        btn_app_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // unregister this device before closing the app
                if(WsClient.getInstance() != null && WsClient.getInstance().isConnected()){
                    // This branch runs only when the WsClient singleton exists and its socket
                    // reference is set. The payload names the device by login user id, device
                    // number and the device_type string resource. WsProtocol.encapsulation wraps
                    // it with the unregister command before it is sent.
                    try {
                        JSONObject j_data = new JSONObject();
                        JSONObject j_ext = new JSONObject();
                        j_ext.put("user_id", Settings.getLoginUser().getId());
                        j_ext.put("device_id", Settings.getDeviceNo());
                        j_ext.put("device_type", getString(R.string.device_type));

                        WsClient.getInstance().sendMessage(WsProtocol.encapsulation(WsProtocol.COMMAND.UNREGISTER_REQUEST.toString(), j_ext));
                    } catch (Exception e) {
                        Log.e(getString(R.string.tag), "ERROR:"+e.getMessage());
                    }
                }
                // The host activity is finished first, then System.exit(0) ends the whole process.
                // This also drops the static WebSocket state held by WsClient.
                getActivity().finish();
                System.exit(0);
            }
        });

        // The remaining buttons only start their activities on top of the host. They pass no
        // extras.
        btn_move_location = view.findViewById(R.id.btn_move_location);
        btn_move_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MoveFinishCaseActivity.class);
                startActivity(intent);
            }
        });

        btn_setup = view.findViewById(R.id.btn_setup_finish_case);
        btn_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetupFinishCaseActivity.class);
                startActivity(intent);
            }
        });

        btn_van = view.findViewById(R.id.btn_vanning);
        btn_van.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VanningFinishCaseActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }
}
