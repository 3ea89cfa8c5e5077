/*
 * Fills the device setup guide: it picks the guide images by app language and turns two
 * placeholders in the step-six text into Bluetooth icons. All the work happens in initView, which
 * onCreateView calls once per inflated view; the lifecycle overrides only call super.
 */
package com.dallatec.ecgproject.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;

public class HowTosSettingUpFragment extends Fragment {

    private static final String TAG = HowTosSettingUpFragment.class.getSimpleName();

    ImageView imgHowtos_settingup_p1, imgHowtos_settingup_p2;
    TextView tvStep6;

    public HowTosSettingUpFragment() {
    }

    public static Fragment newInstance() {
        return new HowTosSettingUpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_howtos_settingup, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView(View rootView) {
        //init view
        tvStep6 = rootView.findViewById(R.id.tvStep6);
        imgHowtos_settingup_p1 = rootView.findViewById(R.id.imgHowtos_settingup_p1);
        imgHowtos_settingup_p2 = rootView.findViewById(R.id.imgHowtos_settingup_p2);

        int downside;
        // The language code "fa" selects a different downside image; every other language gets the
        // en image.
        if (G.localeManager.getLanguage().equals("fa"))
            downside = R.drawable.device_downside_fa;
        else
            downside = R.drawable.device_downside_en;

        imgHowtos_settingup_p1.setImageResource(downside);


        int attach = R.drawable.device_upside_en;
        if (G.localeManager.getLanguage().equals("fa"))
            attach = R.drawable.device_upside_en;

        imgHowtos_settingup_p2.setImageResource(attach);
        String step6Text = getResources().getString(R.string.howtos_settingup_6_ble);

        // The icons are drawn over placeholder text inside the string resource, so the resource
        // must contain both placeholders.
        SpannableString svt = new SpannableString(step6Text);

        Drawable bluetoothIcon = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_bluetooth, null);
        // An ImageSpan draws its drawable at its bounds, so without a 42x42 pixel size the icon
        // would not appear.
        bluetoothIcon.setBounds(0, 0, 42, 42);
        ImageSpan bluetoothSpan = new ImageSpan(bluetoothIcon, ImageSpan.ALIGN_BOTTOM);

        Drawable connectIcon = ResourcesCompat.getDrawable(getResources(),R.drawable.ic_bluetooth_connect_black_36dp, null);
        connectIcon.setBounds(0, 0, 42, 42);
        // Tinting needs API 21 or higher; on older devices the connect icon keeps its own colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            connectIcon.setTint(getResources().getColor(R.color.colorprimary));

        ImageSpan connectSpan = new ImageSpan(connectIcon, ImageSpan.ALIGN_BOTTOM);
        // Each placeholder such as "%icon1%" is 7 characters long, hence the +7 span end. If a
        // placeholder is missing, indexOf returns -1 and setSpan throws IndexOutOfBoundsException.
        int icon1Index = step6Text.indexOf("%icon1%");
        int icon2Index = step6Text.indexOf("%icon2%");

        svt.setSpan(bluetoothSpan,  icon1Index, icon1Index+7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        svt.setSpan(connectSpan,  icon2Index, icon2Index+7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        tvStep6.setText(svt);
    }
}
