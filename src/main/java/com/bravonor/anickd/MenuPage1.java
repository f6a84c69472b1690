/*
 * Fragment page of the main menu that inflates menu_page1 and turns its four buttons into
 * launchers for the receiving, inner packing, staging and Q-gate screens. The intents carry no
 * extras, so each target activity starts from its own state. The fragment keeps no data between
 * clicks; the button fields only hold the views found in the inflated layout.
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

// 收容区作业
public class MenuPage1 extends Fragment {

    private int contentView;
    private Button btn_receiving_area;
    private Button btn_staging_area;
    private Button btn_qgate_area;
    private Button btn_inner_area;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and attaching it here as well would fail.
        View view = inflater.inflate(R.layout.menu_page1, container, false);

        btn_receiving_area = view.findViewById(R.id.btn_receiving);
        btn_staging_area = view.findViewById(R.id.btn_staging);
        btn_qgate_area = view.findViewById(R.id.btn_qgate);
        btn_inner_area = view.findViewById(R.id.btn_inner);

        // Each listener uses getActivity() as the Intent context, so a click only works while the
        // fragment is attached. The new activity is stacked on top of the host, and Back returns
        // to this menu.
        btn_receiving_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.tag), "start receiving activity");
                Intent intent = new Intent(getActivity(), ReceivingActivity.class);
                startActivity(intent);
            }
        });

        btn_inner_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.tag), "start inner packing activity");
                Intent intent = new Intent(getActivity(), InnerPackingActivity.class);
                startActivity(intent);
            }
        });

        btn_staging_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.tag), "start NG label activity");
                Intent intent = new Intent(getActivity(), StagingActivity_Phase3.class);
                startActivity(intent);
            }
        });

        btn_qgate_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(getString(R.string.tag), "start NG label activity");
                Intent intent = new Intent(getActivity(), QGateActivity.class);
                startActivity(intent);
            }
        });

        // The returned view becomes the fragment's root, and the button fields refer to views
        // inside it until the view is inflated again.
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
