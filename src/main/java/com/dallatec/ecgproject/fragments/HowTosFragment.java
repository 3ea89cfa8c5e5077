package com.dallatec.ecgproject.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.utility.Utils;
import com.kc.heartlogic.LibConfig;

/**
 * A menu of how-to cards. Two cards replace whole_fragment with a guide fragment. The third opens
 * a FAQ web page that depends on the device type.
 */
public class HowTosFragment extends Fragment {

    private static final String TAG = HowTosFragment.class.getSimpleName();

    /**
     * Both guide fragments are created on first use and reused on later clicks.
     */
    Fragment howTosTakeECG,howTosSettingUpFragment;

    CardView cvSettingup ,cvTakeECG, cvFaq;
    public HowTosFragment() {
    }

    public static HowTosFragment newInstance() {
        return new HowTosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_howtos, container , false);
        initView(rootView);
        initOnClicks(rootView);
        return rootView;
    }

    private void initView(View view) {
        //init view
        cvSettingup = view.findViewById(R.id.cvSettingUp);
        cvTakeECG = view.findViewById(R.id.cvTakeECG);
        cvFaq = view.findViewById(R.id.cvFaq);
    }

    private void initOnClicks(View rootView) {
        //init on clicks
        cvSettingup.setOnClickListener((View view)-> {
            showSettingUp();
        });

        cvTakeECG.setOnClickListener((View view)-> {
            showTakeECG();
        });

        cvFaq.setOnClickListener((View view)-> {
            // LibConfig.DeviceIsPocket() chooses between the Pocket and Patch FAQ addresses.
            Utils.openWebPage(getActivity(), getString(LibConfig.DeviceIsPocket() ? R.string.PocketFaqWebAddress : R.string.PatchFaqWebAddress));
        });
    }

    //Getting the fragment manager
    FragmentManager getSupportFragmentManager(){
        // getActivity() returns null when the fragment is detached, so this is only valid while
        // attached.
        return getActivity().getSupportFragmentManager();
    }

    //Showing setting up fragment
    public void showSettingUp() {
        //Getting the fragment manager
        FragmentManager manager = getSupportFragmentManager();

        //Getting the fragment transaction
        FragmentTransaction transaction = manager.beginTransaction();
        // Custom animations apply only to operations added after this call, so it must stay before
        // replace. The two-argument form sets no pop animations, so going back is not animated
        // this way.
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);

        //init setting up fragment instance
        if (howTosSettingUpFragment == null)
            howTosSettingUpFragment = HowTosSettingUpFragment.newInstance();

        //Replacing the whole fragment with setting up fragment
        transaction.replace(R.id.whole_fragment, howTosSettingUpFragment);

        //setting a tag to backStack fragment
        transaction.addToBackStack("HowTosSettingUpFragment");

        //Committing the transaction
        transaction.commit();
    }

    //Showing take ECG fragment
    public void showTakeECG() {
        //Getting the fragment manager
        FragmentManager manager = getSupportFragmentManager();

        //Getting the fragment transaction
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);

        //init take ECG fragment instance
        if (howTosTakeECG == null)
            howTosTakeECG = HowTosTakeECGFragment.newInstance();

        //Replacing the whole fragment with take ECG fragment
        transaction.replace(R.id.whole_fragment, howTosTakeECG);

        //setting a tag to backStack fragment
        transaction.addToBackStack("HowTosTakeECGFragment");

        //Committing the transaction
        transaction.commit();
    }
}
