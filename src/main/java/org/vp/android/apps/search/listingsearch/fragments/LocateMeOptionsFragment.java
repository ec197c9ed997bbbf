/*
 * Shows a panel of tappable labels that choose the map display type (normal, satellite or hybrid),
 * toggle continuous locating, locate once, or close the panel. newInstance stores the starting map
 * type and locating flag in the arguments, and onCreate reads them. onCreateView then lets saved
 * state override them, tints the label for the current map type and pulses the touring label while
 * locating. Each action tap forwards to the host activity's OnFragmentInteractionListener, which
 * onAttach captures, and then leaves through the activity's onBackPressed. With no listener an
 * action tap only logs and the panel stays open. tintColor is parsed in onAttach, so it is ready
 * before onCreateView applies it.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LocateMeOptionsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LocateMeOptionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LocateMeOptionsFragment extends Fragment {
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String _TAG = LocateMeOptionsFragment.class.getName();
    // the fragment initialization parameters keys
    private static final String ARG_MAP_TYPE = "ARG_MAP_TYPE";
    private static final String ARG_CONTINUOUS_LOCATING = "ARG_CONTINUOUS_LOCATING";
    // ===========================================================
    // Fields
    // ===========================================================
    private TextView lblTouring;
    private TextView lblMap;
    private TextView lblSatellite;
    private TextView lblHybrid;
    private TextView lblCurrentLocation;
    private TextView lblClose;

    /**
     * Holds a GoogleMap MAP_TYPE_ constant, and any value other than hybrid or satellite is shown
     * as the plain map.
     */
    private int mapType;
    /**
     * Decides both how the touring label looks and whether a touring tap stops or starts
     * continuous locating.
     */
    private boolean isContinuousLocating;

    /**
     * Null when the host activity does not implement the interface and after onDetach, so every
     * handler except closeTap checks it before use.
     */
    private OnFragmentInteractionListener mListener;
    private View mView;
    /**
     * Parsed in onAttach from the app default DEFAULT_COLOR, and used to mark the active map type
     * and the touring label while locating.
     */
    private int tintColor;
    // ===========================================================
    // Constructors
    // ===========================================================
    public LocateMeOptionsFragment() {
        // Required empty public constructor
    }
    // ===========================================================
    // Getter & Setter
    // ===========================================================
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mapType map type (standard, satellite, hybrid) set when launching this fragment.
     * @param isContinuousLocating whether or not we're currently continuously locating.
     * @return A new instance of fragment LocateMeOptionsFragment.
     */
    public static LocateMeOptionsFragment newInstance(int mapType, boolean isContinuousLocating) {
        LocateMeOptionsFragment fragment = new LocateMeOptionsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MAP_TYPE, mapType);
        args.putBoolean(ARG_CONTINUOUS_LOCATING, isContinuousLocating);
        fragment.setArguments(args);
        return fragment;
    }
    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults of 0 and false, and a map type of 0
        // lands in the default case below, which highlights the plain map label.
        if (getArguments() != null) {
            mapType = getArguments().getInt(ARG_MAP_TYPE);
            isContinuousLocating = getArguments().getBoolean(ARG_CONTINUOUS_LOCATING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs before the labels are styled, so values saved across recreation replace the ones
        // taken from the arguments in onCreate.
        restoreSavedInstanceState(savedInstanceState);

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_locate_me_options, container, false);

        // Set up UI references
        lblTouring = (TextView) mView.findViewById(R.id.lblTouring);
        lblMap = (TextView) mView.findViewById(R.id.lblMap);
        lblSatellite = (TextView) mView.findViewById(R.id.lblSatellite);
        lblHybrid = (TextView) mView.findViewById(R.id.lblHybrid);
        lblCurrentLocation = (TextView) mView.findViewById(R.id.lblCurrentLocation);
        lblClose = (TextView) mView.findViewById(R.id.lblClose);

        lblClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTap();
            }
        });

        lblTouring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touringTap();
            }
        });

        lblMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapTap();
            }
        });

        lblSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satelliteTap();
            }
        });

        lblHybrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hybridTap();
            }
        });

        lblCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentLocationTap();
            }
        });

        // reconfigure based on map type...
        switch (mapType) {
            // Exactly one of the three map-type labels gets the tint, and the other two keep
            // whatever colour the layout gives them.
            case GoogleMap.MAP_TYPE_HYBRID:
                lblHybrid.setTextColor(tintColor);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                lblSatellite.setTextColor(tintColor);
                break;

            default:
                lblMap.setTextColor(tintColor);
                break;
        }

        // While locating, the touring label is tinted and pulsed through AnimationHelper with 1000
        // and Animation.INFINITE. Otherwise any earlier animation is cleared and the text is set
        // back to black.
        if (isContinuousLocating) {
            lblTouring.setTextColor(tintColor);
            AnimationHelper.pulseView(lblTouring, 1000, Animation.INFINITE);

        } else {
            lblTouring.clearAnimation();
            lblTouring.setTextColor(Color.BLACK);
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");

        super.onSaveInstanceState(bundle);

        // Save stuff here...
        bundle.putInt("mapType", mapType);
        bundle.putBoolean("isContinuousLocating", isContinuousLocating);
    }
    // ===========================================================
    // Methods
    // ===========================================================
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");

        // Each key is checked on its own, so a bundle that lacks one keeps that field's value from
        // the arguments.
        if (savedInstanceState != null) {
            // Restore the class data...
            if (savedInstanceState.containsKey("mapType")) {
                mapType = savedInstanceState.getInt("mapType");
            }

            if (savedInstanceState.containsKey("isContinuousLocating")) {
                isContinuousLocating = savedInstanceState.getBoolean("isContinuousLocating");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the listener is tolerated: the failed cast is only
        // logged, mListener is left unassigned, and the action taps then only log.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }

        tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_COLOR"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void closeTap() {
        VPLog.d(_TAG, "--- Start closeTap ---");

        // Closing needs no listener, because it only leaves through the activity's back handling.
        getActivity().onBackPressed();
    }

    private void mapTap() {
        VPLog.d(_TAG, "--- Start mapTap ---");

        // The listener is told first and the panel is dismissed after, so the host already has the
        // new map type when it regains focus.
        if (mListener != null) {
            mListener.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            getActivity().onBackPressed();

        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void touringTap() {
        VPLog.d(_TAG, "--- Start touringTap ---");

        if (mListener != null) {
            // toggle continuous locating...
            if (isContinuousLocating) {
                mListener.stopContinuousLocating();
                getActivity().onBackPressed();

            } else {
                mListener.startContinuousLocating();
                getActivity().onBackPressed();
            }

        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void satelliteTap() {
        VPLog.d(_TAG, "--- Start satelliteTap ---");

        if (mListener != null) {
            // Same pattern as mapTap: report GoogleMap.MAP_TYPE_SATELLITE to the host, then leave.
            mListener.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            getActivity().onBackPressed();

        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void hybridTap() {
        VPLog.d(_TAG, "--- Start hybridTap ---");

        if (mListener != null) {
            // Same pattern again, this time reporting GoogleMap.MAP_TYPE_HYBRID.
            mListener.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            getActivity().onBackPressed();

        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void currentLocationTap() {
        VPLog.d(_TAG, "--- Start currentLocationTap ---");

        if (mListener != null) {
            // Asks the host for a one-off locate, whatever the continuous locating state is.
            mListener.locateMe();
            getActivity().onBackPressed();

        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }
    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * startContinuousLocating and stopContinuousLocating are only reached from touringTap, and
         * isContinuousLocating chooses which one is called.
         */
        void startContinuousLocating();
        void stopContinuousLocating();
        void locateMe();

        /**
         * Receives MAP_TYPE_NORMAL, MAP_TYPE_SATELLITE or MAP_TYPE_HYBRID from the three map-type
         * taps.
         */
        void setMapType(int mapType);
    }
}
