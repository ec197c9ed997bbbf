// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment, a support-library Fragment
// whose view draws its GoogleMap plainly. getMapAsync calls back on the main looper once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext());
        map.view = new MapCanvas(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (getView() != null) deliver();
    }

    private void deliver() {
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        if (callbacks.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback cb : callbacks) cb.onMapReady(map);
            }
        });
    }

    private static final class MapCanvas extends View {
        private final GoogleMap map;
        private final int slop;
        private float downX, downY;

        MapCanvas(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas);
        }

        /**
         * Only taps reach the map; dragging and pinching move nothing, unlike the library's map,
         * where they pan and zoom the camera.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(e.getX() - downX) < slop && Math.abs(e.getY() - downY) < slop) {
                map.tap(e.getX(), e.getY());
            }
            return true;
        }
    }
}
