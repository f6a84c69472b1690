/*
 * Second menu page, which inflates menu_page2 and wires its four buttons to open tag printing,
 * printer setting, receiving finished cases and the outer area screen. Each click builds a plain
 * Intent from the host activity and starts it on top of the menu, with no extras and no result
 * expected back. The page has no state of its own beyond the button references.
 */
package com.bravonor.anickd;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

// 出荷区作业
public class MenuPage2 extends Fragment {
    private Button btn_print_tag;
    private Button btn_printer_setting;
    private Button btn_receive_finish_case;
    private Button btn_outer_area;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is not attached here; the fragment manager places the returned root into the
        // container.
        View view = inflater.inflate(R.layout.menu_page2, container, false);

        btn_print_tag = view.findViewById(R.id.btn_print_tag);
        btn_printer_setting = view.findViewById(R.id.btn_printer_setting);
        btn_receive_finish_case = view.findViewById(R.id.btn_receive_finish_case);
        btn_outer_area = view.findViewById(R.id.btn_outer);

        // Unlike MenuPage1, these listeners write no log line before starting the activity.
        // getActivity() must be non-null, so clicks only work while the fragment is attached.
        btn_print_tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PrintTagActivity.class);
                startActivity(intent);
            }
        });

        btn_printer_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PrinterSettingActivity.class);
                startActivity(intent);
            }
        });

        btn_receive_finish_case.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReceiveFinishCaseActivity.class);
                startActivity(intent);
            }
        });

        btn_outer_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OuterActivity.class);
                startActivity(intent);
            }
        });

        // The returned view is the page root that the menu shows for this fragment.
        return view;
    }
}
