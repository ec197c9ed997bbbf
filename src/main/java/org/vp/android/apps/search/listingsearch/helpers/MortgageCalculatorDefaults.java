/*
 * A process-wide singleton holding the mortgage defaults map. init stores the caller's map itself
 * rather than a copy, and getDefaults returns a new empty map until init has been called.
 */
package org.vp.android.apps.search.listingsearch.helpers;

import java.util.HashMap;

public class MortgageCalculatorDefaults {

    private static final String _TAG = MortgageCalculatorDefaults.class.getName();

    private static MortgageCalculatorDefaults ourInstance = new MortgageCalculatorDefaults();

    public static MortgageCalculatorDefaults getInstance() {
        return ourInstance;
    }

    private HashMap<String, Object> defaults;

    private MortgageCalculatorDefaults() {
    }

    public void init(HashMap<String, Object> defaults) {
        this.defaults = defaults;
    }

    public HashMap<String, Object> getDefaults() {
        return (defaults != null) ? defaults : new HashMap<String, Object>();
    }
}
