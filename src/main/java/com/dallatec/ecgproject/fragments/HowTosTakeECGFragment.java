/*
 * Static guide screen with no state or arguments: the fragment only inflates its layout, and
 * newInstance is a plain factory that returns a new fragment.
 */
package com.dallatec.ecgproject.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dallatec.ecgproject.R;

/**
 * Guide page: how to take an ECG with the pocket device.
 */
public class HowTosTakeECGFragment extends Fragment {

    public HowTosTakeECGFragment() {
    }

    public static Fragment newInstance() {
        return new HowTosTakeECGFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_howtos_takeecg, container, false);
    }
}
