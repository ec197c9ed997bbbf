/*
 * Base for table cells that draw a row from a string-keyed value map and turn taps into calls on a
 * delegate object. Subclasses inflate their own layout into mView in their constructor and call
 * configureCellForValues on super first, which sets the background from "BG" and the click action
 * from "VA". Action names are resolved by reflection on the delegate's class and invoked with the
 * value map, optionally preceded by the cell. getView returns mView, or a blank View when none was
 * set.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

public class VPTableViewCell {
    public final static String _TAG = VPTableViewCell.class.getName();

    public interface PerformActionListener {
        public void performActionIfAvailable(String string, HashMap<String, Object> map);
    }

    protected Object delegate;
    protected View mView;
    protected Context ctx;

    public VPTableViewCell(Object delegate, ViewGroup parent) {
        this.delegate = delegate;
        // Only the parent's context is kept, and subclasses use ctx to inflate their layout.
        this.ctx = parent.getContext();
    }

    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        final String VA = HashMapHelper.getString(values, "VA");
        final String BG = HashMapHelper.getString(values, "BG");

        if (values.containsKey("BG")) {
            // A "BG" key is parsed with red passed as the fallback to parseColor; without the key,
            // the background is reset to transparent, so a reused cell loses an earlier color.
            mView.setBackgroundColor(ColorHelper.parseColor(BG, Color.RED));
        } else {
            mView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mView != null && StringHelper.isStringValid(VA)) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable(VA, values);
                }
            });
        } else {
            if (mView == null) VPLog.w(_TAG, "mView is null");
            // Clearing the listener when "VA" is not valid stops a reused cell from firing the
            // previous row's action.
            if (mView != null && !StringHelper.isStringValid(VA)) mView.setOnClickListener(null);
        }
    }

    public View getView() {
        if (mView == null) {
            mView = new View(ctx);
        }

        return mView;
    }

    public void performActionIfAvailable(String action, HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start performActionIfAvailable ---");
        VPLog.d(_TAG, "action: " + action);
        if (StringHelper.isStringValid(action)) {
            try {
                // Strips one trailing colon, so "openDetail:" and "openDetail" both look up a
                // method named openDetail.
                action = action.replaceAll(":$", "");
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is declared exactly as HashMap; a method taking Map does not match and
                // ends in the NoSuchMethodException log.
                Method method = delegate.getClass().getMethod(action, new Class[] {HashMap.class});
                method.invoke(delegate, values);
            } catch (NoSuchMethodException ex) {
                VPLog.w(_TAG, "Method " + action + " not found in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (IllegalAccessException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (IllegalArgumentException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (InvocationTargetException ex) {
                // An exception thrown inside the delegate method arrives here wrapped and is only
                // logged, so a failing action never reaches the click handler.
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            }
        }
    }

    // Delegate action if you want a reference back to the cell
    // in case you need to make changes to any cell's local controls
    // outside of configureCell...() (e.g. toggling a switch, setting
    // a value on a spinner)
    public void performActionIfAvailable(VPTableViewCell cell, String action, HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start performActionIfAvailable ---");
        VPLog.d(_TAG, "action: " + action);
        if (StringHelper.isStringValid(action)) {
            try {
                action = action.replaceAll(":$", "");
                // This overload needs a public method taking exactly (VPTableViewCell, HashMap),
                // so the delegate can reach the cell's controls; a method taking only the HashMap
                // is not found here.
                Method method = delegate.getClass().getMethod(action, new Class[] {VPTableViewCell.class, HashMap.class});
                method.invoke(delegate, cell, values);
            } catch (NoSuchMethodException ex) {
                VPLog.w(_TAG, "Method " + action + " not found in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (IllegalAccessException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (IllegalArgumentException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            } catch (InvocationTargetException ex) {
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
            }
        }
    }
};
