/*
 * Models one search-criteria row: a label, a request field, a type code, a list of [display,
 * value] option pairs, and a current value that starts at the default. The positional-list
 * constructor builds the row from server data, and the setters change the current value.
 * currentDisplayValue turns the value into a summary label by looking it up in the option pairs.
 * Sort items hold their value as "field DIRECTION": setCurrentValue normalizes it, and sortValue
 * and sortDirection split it apart again. serialize and deserialize carry every field through JSON
 * for saved instance state.
 */
package org.vp.android.apps.search.common.helpers;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;

public class VPCriteriaMenuItem implements Serializable, SerializableInstanceStateItem {
    /**
     * Type codes. The constructor maps the server's type names onto them (for example "LIST"
     * becomes TYPE_LIST), and the display, inline and cell-identifier methods branch on them.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_LIST = 1;
    public static final int TYPE_MULTILIST = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_GROUPED = 4;
    public static final int TYPE_SORT = 5;
    public static final int TYPE_KEYWORD_TEXT = 6;

    public static final String IDENTIFIER_LIST = "VPCriteriaPickerTableViewCell";
    public static final String IDENTIFIER_DATE = "VPCriteriaDatePickerTableViewCell";
    public static final String IDENTIFIER_SORT = "VPCriteriaSortPickerTableViewCell";

    /**
     * Positions inside each option row: index 0 is the label shown to the user and index 1 is the
     * value used as the criterion.
     */
    public static final int OPTION_DISPLAY = 0;
    public static final int OPTION_VALUE = 1;

    /**
     * Positions inside the raw list the constructor reads; index 4 may be missing.
     */
    public static final int DISPLAY = 0;
    public static final int FIELD = 1;
    public static final int DEFAULT_VALUE = 2;
    public static final int TYPE = 3;
    public static final int OPTIONS_LIST = 4;
    private static final String _TAG = VPCriteriaMenuItem.class.getName();
    private String defaultValue;
    private String display;
    private String field;
    private int type;
    /**
     * Each inner list is one option row, indexed by OPTION_DISPLAY and OPTION_VALUE. The list
     * constructor replaces a missing list with an empty one; the no-argument constructor leaves it
     * null until deserialize fills it.
     */
    ArrayList<ArrayList<String>> optionsList;
    /**
     * For TYPE_MULTILIST several values are joined with "|", for TYPE_SORT it holds "field
     * DIRECTION", and for TYPE_DATE it holds epoch milliseconds as text.
     */
    private String currentValue;

    public int getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public void setCurrentValue(String currentValue) {
        VPLog.d(_TAG, "--- Start setCurrentValue ---");
        // Sort values are rebuilt from the first space-separated token plus a normalized
        // direction. "price" becomes "price DESC", "price ASC" stays as is, and "price asc"
        // becomes "price DESC" because the comparison is case-sensitive. An empty string becomes "
        // ASC".
        if (type == TYPE_SORT) {
            String[] currentValueSplit = currentValue.split(" ");
            this.currentValue = currentValueSplit[0] + " " + sortDirectionForString(currentValue);
        } else {
            this.currentValue = currentValue;
        }
    }

    /**
     * Stores the value unchanged, skipping the sort normalization done by setCurrentValue.
     */
    public void setCurrentValueDirect(String currentValue) {
        this.currentValue = currentValue;
    }

    public void setCurrentValue(CharSequence currentValue) {
        setCurrentValue(currentValue.toString());
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDisplay() {
        return display;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    /**
     * Phones inline list, date and sort pickers, while tablets inline only date and sort, so a
     * TYPE_LIST row is inline on a phone but not on a tablet. Every other type returns false on
     * both.
     */
    public boolean isInlineable(boolean isTablet) {
        boolean returnBool;
        if (isTablet) {
            switch (type) {
                case TYPE_DATE:
                case TYPE_SORT:
                    returnBool = true;
                    break;
                default:
                    returnBool = false;
                    break;
            }
        } else {
            switch (type) {
                case TYPE_LIST:
                case TYPE_DATE:
                case TYPE_SORT:
                    returnBool = true;
                    break;
                default:
                    returnBool = false;
                    break;
            }
        }
        return returnBool;
    }

    /**
     * Returns null for text, keyword-text, multi-list and grouped items.
     */
    public String cellIdentifier() {
        String returnIdentifier;
        switch (type) {
            case TYPE_LIST:
                returnIdentifier = IDENTIFIER_LIST;
                break;
            case TYPE_DATE:
                returnIdentifier = IDENTIFIER_DATE;
                break;
            case TYPE_SORT:
                returnIdentifier = IDENTIFIER_SORT;
                break;
            default:
                returnIdentifier = null;
                break;
        }
        return returnIdentifier;
    }

    /**
     * Reads positions 0 and 1 directly with no bounds handling, so every option row needs at least
     * two entries. The returned arrays share their indices with optionsList.
     */
    public CharSequence[] getOptionDisplayValues() {
        CharSequence[] ret = new CharSequence[this.optionsList.size()];
        for (int i = 0; i < optionsList.size(); i++) {
            ret[i] = optionsList.get(i).get(0);
        }
        return ret;
    }

    public CharSequence[] getOptionValueValues() {
        CharSequence[] ret = new CharSequence[this.optionsList.size()];
        for (int i = 0; i < optionsList.size(); i++) {
            ret[i] = optionsList.get(i).get(1);
        }
        return ret;
    }

    /**
     * A bad index or a short row is logged and yields "" instead of throwing.
     */
    public String optionValueAtIndex(int index) {
        String returnString;
        try {
            returnString = optionsList.get(index).get(OPTION_VALUE);
        } catch (IndexOutOfBoundsException e) {
            VPLog.w(_TAG, index + " or OPTION_VALUE is out of bounds: " + e.toString());
            returnString = "";
        }
        return returnString;
    }

    public String optionDisplayAtIndex(int index) {
        String returnString;
        try {
            returnString = optionsList.get(index).get(OPTION_DISPLAY);
        } catch (IndexOutOfBoundsException e) {
            VPLog.w(_TAG, index + " or OPTION_DISPLAY is out of bounds: " + e.toString());
            returnString = "";
        }
        return returnString;
    }

    /**
     * Returns the first row whose value equals the argument. When nothing matches it returns 0, so
     * callers get the first option rather than a not-found marker; a short row is skipped after a
     * warning.
     */
    public int indexWithValue(String value) {
        int index;
        for (index = 0; index < this.optionsList.size(); index++) {
            ArrayList<String> list = this.optionsList.get(index);
            try {
                if (list.get(OPTION_VALUE).equals(value)) {
                    return index;
                }
            } catch (IndexOutOfBoundsException e) {
                VPLog.w(_TAG, "OPTION_DISPLAY is out of bounds: " + e.toString());
            }
        }
        return 0;
    }

    /**
     * Same lookup by label, with the same fallback to 0.
     */
    public int indexWithDisplay(String display) {
        for (int index = 0; index < this.optionsList.size(); index++) {
            ArrayList<String> list = this.optionsList.get(index);
            try {
                if (list.get(OPTION_DISPLAY).equals(display)) {
                    return index;
                }
            } catch (IndexOutOfBoundsException e) {
                VPLog.w(_TAG, "OPTION_DISPLAY is out of bounds: " + e.toString());
            }
        }
        return 0;
    }

    public VPCriteriaMenuItem() {

    }

    /**
     * Reads rawData by position: 0 display, 1 field, 2 default, 3 type name, 4 options. Positions
     * 0 to 3 must exist, and the type name must be one of the keys below; otherwise translate.get
     * returns null and unboxing it throws NullPointerException.
     */
    public VPCriteriaMenuItem(ArrayList rawData) {
        HashMap<String, Integer> translate = new HashMap();
        translate.put("GROUPED", Integer.valueOf(TYPE_GROUPED));
        translate.put("LIST", Integer.valueOf(TYPE_LIST));
        translate.put("MULTILIST", Integer.valueOf(TYPE_MULTILIST));
        translate.put("DATE", Integer.valueOf(TYPE_DATE));
        translate.put("TEXT", Integer.valueOf(TYPE_TEXT));
        translate.put("SORT", Integer.valueOf(TYPE_SORT));
        translate.put("KEYWORDTEXT", Integer.valueOf(TYPE_KEYWORD_TEXT));

        this.defaultValue = StringHelper.strSafe(rawData.get(DEFAULT_VALUE));
        this.display = StringHelper.strSafe(rawData.get(DISPLAY));
        this.field = StringHelper.strSafe(rawData.get(FIELD));
        this.type = translate.get(StringHelper.strSafe(rawData.get(TYPE))).intValue();
        // A missing fifth entry or a value that is not a list is logged and falls through to the
        // empty-list default below.
        try {
            this.optionsList = (ArrayList) rawData.get(OPTIONS_LIST);
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            VPLog.w(_TAG, "Could not get OPTIONS_LIST: " + e.toString());
        }
        if (this.optionsList == null) {
            this.optionsList = new ArrayList<>();
        }
        // The item starts at its default, so a fresh item already shows a selection.
        this.currentValue = this.defaultValue;
    }

    public String currentDisplayValue() {
        String returnValue;
        switch (this.type) {
            // Shows "label: option label" when the value matches an option, otherwise only the
            // label. For example, display "Beds" with row ["2+","2"] and value "2" gives "Beds:
            // 2+". Rows here must have two entries.
            case TYPE_LIST:
            case TYPE_GROUPED:
                returnValue = this.display;
                for (ArrayList<String> option : this.optionsList) {
                    if (option.get(OPTION_VALUE).equals(this.currentValue)) {
                        returnValue = this.display + ": " + option.get(OPTION_DISPLAY);
                        break;
                    }
                }
                break;
            case TYPE_MULTILIST:
                ArrayList<String> multiValues;
                // Empty is checked before splitting because "".split returns one empty token
                // rather than no tokens.
                if (this.currentValue.equals("")) {
                    multiValues = new ArrayList<>();
                } else {
                    multiValues = new ArrayList<>(Arrays.asList(this.currentValue.split("\\|")));
                }
                if (!StringHelper.isStringValid(this.currentValue) || multiValues.size() <= 0) {
                    returnValue = this.display;
                } else {
                    ArrayList<String> tmpVals = new ArrayList();
                    for (String value : multiValues) {
                        // indexWithValue returns 0 for an unknown value, so an unmatched entry is
                        // shown with the first option's label.
                        int index = indexWithValue(value);
                        if (index >= 0) {
                            tmpVals.add(optionDisplayAtIndex(index));
                        }
                    }
                    StringBuilder ret = new StringBuilder(this.display);
                    if (tmpVals.size() > 0) {
                        // Labels are joined with ", ", so two labels render as "Name: A, B".
                        ret.append(": ").append(TextUtils.join(", ", tmpVals));
                    }
                    returnValue = ret.toString();
                }
                break;
            case TYPE_DATE:
                // The value is read as epoch milliseconds and formatted as MM/dd/yyyy in the
                // default locale and time zone. An invalid value falls back to the label.
                if (StringHelper.isStringValid(this.currentValue)) {
                    new Date(StringHelper.longValue(this.currentValue));
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    if (this.currentValue.equals("")) {
                        returnValue = this.display;
                    } else {
                        returnValue = sdf.format(new Date(StringHelper.longValue(this.currentValue)));
                    }
                } else {
                    returnValue = this.display;
                }
                break;
            case TYPE_SORT:
                // Combines the sort field's option label with a direction word. With display
                // "Sort", value "price DESC" and row ["Price","price"], the result is "Sort: Price
                // Descending"; any direction other than DESC reads as Ascending.
                returnValue = this.display + ": " + optionDisplayAtIndex(indexWithValue(sortValue())) + " " + (sortDirection().equals("DESC") ? "Descending" : "Ascending");
                break;
            default:
                // Text and keyword items show "label: typed text", or only the label when nothing
                // was entered.
                if (this.currentValue.equals("")) {
                    returnValue = this.display;
                } else {
                    returnValue = this.display + ": " + this.currentValue;
                }
                break;
        }
        return returnValue;
    }

    public String currentValue() {
        return this.currentValue;
    }

    /**
     * Drops the last space-separated token (the direction) and returns the first remaining one, so
     * "price DESC" gives "price". A single token such as "price" leaves an empty list, get(0)
     * throws, and the result is "". Non-sort items always give "".
     */
    public String sortValue() {
        String returnValue = "";
        if (this.type == TYPE_SORT) {
            ArrayList<String> sortSplit = new ArrayList<>(Arrays.asList(this.currentValue.split(" ")));
            try {
                sortSplit.remove(sortSplit.size() - 1);
                returnValue = StringHelper.strSafe(sortSplit.get(0));
            } catch (IndexOutOfBoundsException e) {
                VPLog.w(_TAG, "sortSplit size is zero or cannot remove from sortSplit: " + e.toString());
            }
        }
        return returnValue;
    }

    public String sortDirection() {
        return this.type == TYPE_SORT ? sortDirectionForString(this.currentValue) : "";
    }

    /**
     * Returns the last space-separated token when it is exactly "ASC" or "DESC". An empty last
     * token gives "ASC" and any other token gives "DESC", so "price" gives "DESC". A value of only
     * spaces splits into no tokens, get(-1) throws, and the result is "DESC".
     */
    public String sortDirectionForString(String menuItemValue) {
        String returnValue;
        try {
            ArrayList<String> sortSplit = new ArrayList<>(Arrays.asList(StringHelper.strSafe(menuItemValue).split(" ")));
            returnValue = sortSplit.get(sortSplit.size() - 1);
            if (returnValue.equals("")) {
                returnValue = "ASC";
            } else if (!(returnValue.equals("ASC") || returnValue.equals("DESC"))) {
                returnValue = "DESC";
            }
        } catch (IndexOutOfBoundsException e) {
            VPLog.w(_TAG, "Out of bounds: " + e.toString());
            returnValue = "DESC";
        }
        return returnValue;
    }

    /**
     * Debug text listing every field, one per line.
     */
    public String description() {
        return "Default: " + this.defaultValue + "\nDisplay: " + this.display + "\nField: " + this.field + "\nType: " + this.type + "\nCurrent: " + this.currentValue + "\nOptions: " + this.optionsList;
    }

    @NonNull
    @Override
    public JSONObject serialize() {

        // Each put has its own try, so a failure on one key does not skip the rest. A null String
        // field is not written, because org.json's put removes the key for a null value.
        JSONObject json = new JSONObject();

        try {
            json.put("currentValue", currentValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("defaultValue", defaultValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("display", display);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("field", field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("optionsList", HashMapHelper.toJsonArray(optionsList));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Expects the keys written by serialize. A missing or mistyped key is printed and that field
     * keeps its previous value, so deserializing into a no-argument instance can leave fields
     * null.
     */
    @Override
    public void deserialize(JSONObject json) {
        try {
            currentValue = json.getString("currentValue");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            defaultValue = json.getString("defaultValue");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            display = json.getString("display");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            field = json.getString("field");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            type = json.getInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Option rows come back as whatever HashMapHelper.toList produces, cast to a raw
            // ArrayList.
            optionsList = (ArrayList) HashMapHelper.toList(json.getJSONArray("optionsList"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
