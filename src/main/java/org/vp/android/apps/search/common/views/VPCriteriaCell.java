/*
 * Base criteria row: it holds the delegate that created it, the parent view group and its context,
 * and binds a criteria menu item's current display value to a label. Clicks and edits are reported
 * to the delegate by reflection: performActionIfAvailable looks up a public method by action name,
 * taking either no arguments or a VPCriteriaCell, and invokes it. Subclasses inflate their own
 * layout in the constructor; otherwise getView inflates the default one. One of these must happen
 * before configureCell, which reads mView.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.common.helpers.VPLog;

public class VPCriteriaCell {

    /**
     * Declares a callback that takes an action name and a values map.
     */
    public interface PerformActionListener {
        // define interface
        abstract void performActionIfAvailable(String action, HashMap<String, Object> values);
    }

    public static final String _TAG = VPCriteriaCell.class.getName();
    protected Object delegate; //delegate that created cell
    protected VPCriteriaMenuItem criteriaItem;
    protected ViewGroup parent;
    protected Context ctx;
    /**
     * Null until a subclass constructor or getView inflates it.
     */
    protected View mView;

    protected TextView label;
    /**
     * Row index set by configureCell and returned by getPosition.
     */
    protected int position;

    // Constructors
    public VPCriteriaCell(Object delegate, ViewGroup parent) {
        // set instance variables
        this.delegate = delegate;
        this.parent = parent;
        // Inflation uses the parent's context, so parent must not be null.
        this.ctx = parent.getContext();
    }

    public void configureCell(VPCriteriaMenuItem criteriaItem, final int position) {
        // set instance variables
        this.criteriaItem = criteriaItem;
        this.position = position;

        // Looks up the label in whichever layout mView holds, so every layout used here needs a
        // view with the id label.
        label = (TextView) mView.findViewById(R.id.label);
        label.setText(criteriaItem.currentDisplayValue());
        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // tap (click) action
                performActionIfAvailable(VPCriteriaCell.this, "didSelectMenuItem");
            }

        });

    }

    //
    // Delegate implementations
    //
    public void didClearValue() {
        // set value to default
        criteriaItem.setCurrentValue(criteriaItem.getDefaultValue());

        // After the reset to the default, the delegate is notified through a public no-argument
        // didFinishEditing; the label is not refreshed here.
        performActionIfAvailable("didFinishEditing");
    }

    public View getView() {
        // Lazy inflation of the default layout; subclasses set mView in their constructors, so
        // their layout is the one returned.
        if (mView == null) {
            mView = LayoutInflater.from(ctx).inflate(R.layout.vp_criteria_cell, parent, false);
        }
        return mView;
    }

    public int getPosition() {
        return position;
    }

    public void performActionIfAvailable(String action) {
        VPLog.d(_TAG, "--- Start performActionIfAvailable ---");
        if (StringHelper.isStringValid(action)) {
            try {
                // A trailing colon is dropped, e.g. didFinishEditing: becomes didFinishEditing.
                action = action.replaceAll(":$", "");

                // getMethod finds only public methods, inherited ones included. Any lookup or
                // invoke failure, including an exception thrown inside the delegate method
                // (wrapped in InvocationTargetException), is logged as a warning and not rethrown.
                Method m = delegate.getClass().getMethod(action);
                m.invoke(delegate); // call event listener

            } catch (NoSuchMethodException e) {
                // Method not found in the delegate
                VPLog.w(_TAG, "Method " + action + " not found in class " + delegate.getClass().getName() + ": " + e.toString());
            } catch (IllegalAccessException e) {
                // Can't access this method
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + e.toString());
            } catch (IllegalArgumentException e) {
                // Invalid arguments for this method
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + e.toString());
            } catch (InvocationTargetException e) {
                // Invocation target exception
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + e.toString());
            }
        }
    }

    public void performActionIfAvailable(VPCriteriaCell vpCriteriaCell, String action) {
        VPLog.d(_TAG, "--- Start performActionIfAvailable ---");
        if (StringHelper.isStringValid(action)) {
            try {
                action = action.replaceAll(":$", "");

                // Same lookup as the one-argument overload, but the delegate method must declare
                // exactly one VPCriteriaCell parameter; a method whose parameter is a subclass
                // type does not match.
                Method m = delegate.getClass().getMethod(action, VPCriteriaCell.class);
                m.invoke(delegate, vpCriteriaCell); // call event listener

            } catch (NoSuchMethodException e) {
                // Method not found in the delegate
                VPLog.w(_TAG, "Method " + action + " not found in class " + delegate.getClass().getName() + ": " + e.toString());
            } catch (IllegalAccessException e) {
                // Can't access this method
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + e.toString());
            } catch (IllegalArgumentException e) {
                // Invalid arguments for this method
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + e.toString());
            } catch (InvocationTargetException e) {
                // Invocation target exception
                VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + e.toString());
            }
        }
    }
}
