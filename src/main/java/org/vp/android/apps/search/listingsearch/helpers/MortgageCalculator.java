/*
 * Holds the inputs of a home loan and derives the monthly costs from them: principal and interest
 * by the standard amortization formula, plus property tax, insurance and PMI, each also returned
 * as a whole-dollar string. Setters take user-typed strings, which doubleFromString reduces to
 * digits and decimal points before parsing. Term, rate, rate bounds, term list, standard down
 * payment share and the PMI table come from the MortgageCalculatorDefaults map, read once in the
 * constructor, so that singleton must be initialised before a calculator is built. The purchase
 * price should be set before the down payment percentage, because a zero price forces the down
 * payment to zero.
 */
package org.vp.android.apps.search.listingsearch.helpers;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class MortgageCalculator
{

    private static final String _TAG = MortgageCalculator.class.getName();

    private static final String MORT_CALC_DEFAULTS = "MORT_CALC_DEFAULTS";

    private double purchasePrice;   // P
    private double downPayment;     // D
    private double term;            // n        (in years)
    private double rate;            // r        (i.e.: 6.6 -> 6.6%)
    private double propertyTaxes;   // proptax  (annual)
    private double insurance;       // insure   (annual)

    /**
     * Read once at construction, so a later init of MortgageCalculatorDefaults does not reach an
     * existing calculator.
     */
    private HashMap<String,Object> mortCalcDefaults;

    // Input Strings
    private String purchasePriceString;
    private String totalPaymentString;
    private String propertyTaxesString;

    private DecimalFormat currencyFormat;

    public MortgageCalculator(Context ctx)
    {
        // Formats whole dollars with grouping, e.g. 1234567.8 becomes "$1,234,568".
        currencyFormat = new DecimalFormat("$###,###");

        mortCalcDefaults = MortgageCalculatorDefaults.getInstance().getDefaults();
        term = mortgageTermDefault();
        rate = mortgageRateDefault();
    }

    public double mortgageTermDefault()
    {
        return HashMapHelper.getDouble(mortCalcDefaults, "MORTGAGE_TERM_DEFAULT");
    }

    public double mortgageRateDefault()
    {
        return HashMapHelper.getDouble(mortCalcDefaults, "MORTGAGE_RATE_DEFAULT");
    }

    /**
     * Only zero values are filled from defaults, so a down payment that is already set keeps its
     * dollar amount when the price changes, and its percentage shifts.
     */
    public void setPurchasePriceString(String string)
    {
        // set the purchase price with professional string input
        purchasePrice = doubleFromString(string);

        // update downPayment and insurance with defaults if needed
        if (downPayment == 0.0) updateWithDefaultDownPayment();
        if (insurance == 0.0)   updateWithDefaultInsurance();

    }

    public String downPaymentPercentString()
    {
        String downPaymentPercentString;
        // A zero price would make the ratio a division by zero, so the text "NaN" is returned
        // instead.
        if (this.purchasePrice == 0)
        {
            downPaymentPercentString = "NaN";
        }
        else
        {
            // For example, 60000 down on a 300000 price gives 0.2, shown as "20%".
            double percent = this.downPayment / this.purchasePrice;
            NumberFormat numberFormat = NumberFormat.getPercentInstance();
            numberFormat.setMinimumFractionDigits(0);
            downPaymentPercentString = numberFormat.format(percent);
        }

        return downPaymentPercentString;
    }

    public void setDownPaymentPercentageString(String string)
    {
        if (this.purchasePrice == 0)
        {
            this.downPayment = 0.0;
        }
        else
        {
            // The input is a percentage: "20" on a 300000 price gives 0.2 × 300000 = 60000.
            this.downPayment =  (doubleFromString(string) / 100) * this.purchasePrice;
        }
    }

    public double getTerm() { return this.term; }

    public String[] getTermList()
    {
        ArrayList<Object> termsList = HashMapHelper.getArrayList(mortCalcDefaults, "MORTGAGE_TERM_LIST");

        String[] strings;
        if (termsList.size() == 0)
        {
            strings = new String[] { };
        }
        else
        {
            strings = new String[termsList.size()];
            for (int i = 0; i < termsList.size(); i++)
            {
                strings[i] = StringHelper.strSafe(termsList.get(i));
            }
        }

        return strings;
    }

    public void setInsuranceString(String string)
    {
        this.insurance = doubleFromString(string);
    }

    public void setTermString(String string)
    {
        this.term = doubleFromString(string);
    }

    public double getRate()
    {
        return this.rate;
    }

    public int upperMtgRate()
    {
        return StringHelper.intValue(strUpperMtgRate());
    }

    public String strUpperMtgRate()
    {
        ArrayList<Object> mortgageRateBounds = HashMapHelper.getArrayList(mortCalcDefaults, "MORTGAGE_RATE_BOUNDS");
        // The bounds list is read as lower then upper, so when it is not empty it must hold at
        // least two entries.
        return (mortgageRateBounds.size() > 0) ? StringHelper.strSafe(mortgageRateBounds.get(1)) : "";
    }

    public void setRateString(String string)
    {
        this.rate = doubleFromString(string);
    }

    public int lowerMtgRate()
    {
        return StringHelper.intValue(strLowerMtgRate());
    }

    public String strLowerMtgRate()
    {
        ArrayList<Object> mortgageRateBounds = HashMapHelper.getArrayList(mortCalcDefaults, "MORTGAGE_RATE_BOUNDS");
        return (mortgageRateBounds.size() > 0) ? StringHelper.strSafe(mortgageRateBounds.get(0)) : "";
    }

    public void setDownPaymentString(String string) { downPayment = doubleFromString(string); }

    public String insurancePaymentString() { return priceFormatter(insurancePayment()); }
    public String pmiPaymentString() { return priceFormatter(pmiPayment()); }
    public String taxPaymentString() { return priceFormatter(taxPayment()); }
    public String mortgagePaymentString() { return priceFormatter(mortgagePayment()); }

    public String propertyTaxesString() { return priceFormatter(propertyTaxes); }
    public String insuranceString() { return priceFormatter(insurance); }
    public String termString() {
        NumberFormat numberFormatter = NumberFormat.getInstance();
        numberFormatter.setMinimumFractionDigits(0);
        // Drops a trailing ".0", so a term of 30.0 shows as "30".
        return numberFormatter.format(this.term);
    }
    public String rateString() {
        NumberFormat numberFormatter = NumberFormat.getPercentInstance();
        numberFormatter.setMinimumFractionDigits(2);

        // The rate is stored as a percent number, so 6.6 is divided to 0.066 and shown as "6.60%".
        return numberFormatter.format(this.rate / 100);
    }
    public String purchasePriceString() { return priceFormatter(purchasePrice); }
    public String loanAmountString() { return priceFormatter(loanAmount()); }
    public String downPaymentString() { return priceFormatter(downPayment); }

    // keeps only digits and the decimal point, then parses the result
    private double doubleFromString(String string)
    {
        StringBuilder sb = new StringBuilder();
        ArrayList<Character> chars = new ArrayList<>();
        chars.add('.');
        chars.add('0');
        chars.add('1');
        chars.add('2');
        chars.add('3');
        chars.add('4');
        chars.add('5');
        chars.add('6');
        chars.add('7');
        chars.add('8');
        chars.add('9');

        // The input must not be null; "$1,250.50" keeps "1250.50", and a minus sign is dropped
        // along with every other character outside the list.
        for (int i = 0; i < string.length(); i++)
        {
            char ch = string.charAt(i);
            if (chars.contains(ch)) {
                sb.append(ch);
            }
        }

        return StringHelper.doubleValue(sb.toString());
    }

    public void setPropertyTaxesString(String string)
    {
        this.propertyTaxes = doubleFromString(string);
    }

    /**
     * For a 300000 price this gives 300000 × 0.0035 = 1050 a year.
     */
    private void updateWithDefaultInsurance() {
        // truncated to whole dollars
        this.insurance = (int)(this.purchasePrice * (0.35f / 100f));
    }

    private void updateWithDefaultDownPayment() {
        // DOWN_PAYMENT_STANDARD is stored as a string multiplier of the price; a value of "0.2" on
        // a 300000 price gives 60000.
        this.downPayment = this.purchasePrice * StringHelper.doubleValue(
                HashMapHelper.getString(mortCalcDefaults, "DOWN_PAYMENT_STANDARD"));
    }

    public String totalPaymentString() {
        return priceFormatter(totalPayment());
    }

    /**
     * Sum of the four monthly parts, each already divided by 12 where the input is annual.
     */
    private double totalPayment() { return mortgagePayment() + insurancePayment() + taxPayment() + pmiPayment(); }

    private double pmiPayment()
    {
        if (purchasePrice == 0) { return 0; }
        // Loan-to-value ratio: 30000 down on a 300000 price gives 1 − 0.1 = 0.9.
        double LTV = 1.0 - (this.downPayment / this.purchasePrice);
        // The term is cut to whole years before the PMI lookup.
        double rate = getPMIForTermInYears((int)this.term, LTV);

        // The PMI rate is annual, so a 270000 loan at a rate of 0.005 costs 270000 × 0.005 / 12 =
        // 112.5 a month.
        return loanAmount() * rate / 12.0;
    }

    /**
     * Returns the PMI rate for the given term and loan-to-value ratio,
     * looked up in the PMI_RATES defaults (highest matching ratio key wins).
     */
    private double getPMIForTermInYears(int n, double loanToValue)
    {
        // At or below 80% loan-to-value no PMI applies.
        if (loanToValue <= 0.80) { return 0.0; }

        ArrayList<String> loanToValueRatioTable= new ArrayList<>();
        HashMap<String,Object> rates = HashMapHelper.getHashMap(mortCalcDefaults, "PMI_RATES");
        Set<String> keys = rates.keySet();
        for (String key : keys) { loanToValueRatioTable.add(key); }

        // Keys are sorted in descending string order, so the first key not above the ratio wins;
        // with keys 0.95, 0.90 and 0.85 and a ratio of 0.92 that is 0.90. The string order matches
        // numeric order only while the keys share one format.
        Collections.sort(loanToValueRatioTable, Collections.reverseOrder());

        for (String numberKey : loanToValueRatioTable)
        {
            if (loanToValue >= StringHelper.doubleValue(numberKey))
            {
                HashMap<String,Object> pmiRates = HashMapHelper.getHashMap(mortCalcDefaults, "PMI_RATES");

                HashMap<String,Object> numberKeyMap = HashMapHelper.getHashMap(pmiRates, numberKey);
                // Terms under 30 years, such as 15, use the "20" column, and longer ones use the
                // "30" column.
                if (n < 30) { return HashMapHelper.getDouble(numberKeyMap, "20"); }
                else { return HashMapHelper.getDouble(numberKeyMap, "30"); }
            }
        }

        // Reached when the ratio is above 0.80 but below every key in the table.
        return 0.0;
    }

    private double taxPayment() { return propertyTaxes / 12.0; }

    private double insurancePayment() { return insurance / 12.0; }

    public double mortgagePayment() {
        // Converts the annual percent to a monthly fraction: 6 becomes 0.005.
        double rate = this.rate / 1200;
        // Standard amortization, loan × r(1+r)^N / ((1+r)^N − 1): a 240000 loan at 6% over 30
        // years has r = 0.005 and N = 360, giving about 1438.92 a month.
        double top = rate * Math.pow(1.0 + rate, this.term * 12.0);
        double bottom = Math.pow(1.0 + rate, this.term * 12.0) - 1.0;

        // bottom is zero when the rate or the term is zero, and the payment is then returned as 0.
        return (bottom == 0.0) ? 0.0 : loanAmount() * (top / bottom);
    }

    private double loanAmount() {
        // Becomes negative if the down payment exceeds the purchase price.
        return this.purchasePrice - this.downPayment;
    }

    private String priceFormatter(double d)
    {
        return (currencyFormat != null) ? currencyFormat.format(d) : "";
    }

}
