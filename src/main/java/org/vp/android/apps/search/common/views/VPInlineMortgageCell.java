/*
 * Shows an inline mortgage calculator inside a table cell. A MortgageCalculator holds price, down
 * payment, rate, term, taxes and insurance, and updateViewValues copies its formatted strings into
 * the labels. The calculator is built on the first configureCellForValues call from the TAXES and
 * PRICE values and then kept, so later configure calls only redraw and do not overwrite the user's
 * edits. Tapping one of six input labels opens a dialog. Only the positive button writes the entry
 * into the calculator and refreshes every label, while Cancel changes nothing.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculator;

public class VPInlineMortgageCell extends VPTableViewCell {

	private static final String _TAG = VPInlineMortgageCell.class.getName();
	
	/**
	 * Created lazily in configureCellForValues. updateViewValues and every tap handler use it
	 * without a null check, so configure must run before any tap.
	 */
	MortgageCalculator mortgageCalculator;

	private TextView headerTotalPaymentString;
	
	private TextView purchasePrice;
	private TextView downPaymentLabel;
	/**
	 * No listener or setter touches this label here; it only shows the calculator's
	 * loanAmountString.
	 */
	private TextView mortgageAmount;
	private TextView mortgageRate;
	private TextView mortgageTerm;
	private TextView insurance;
	private TextView taxes;
	/**
	 * The payment rows are display only and change only through updateViewValues.
	 */
	private TextView mortgagePaymentTotal;
	private TextView mortgagePaymentTaxes;
	private TextView mortgagePaymentPMI;
	private TextView insurancePayment;
	
	public VPInlineMortgageCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_inline_mortgage_cell, parent, false);
		
		headerTotalPaymentString = (TextView)mView.findViewById(R.id.headerTotalPaymentString);
		
		purchasePrice = (TextView)mView.findViewById(R.id.purchasePrice);
		downPaymentLabel = (TextView)mView.findViewById(R.id.downPaymentLabel);
		mortgageAmount = (TextView)mView.findViewById(R.id.mortgageAmount);
		mortgageRate = (TextView)mView.findViewById(R.id.mortgageRate);
		mortgageTerm = (TextView)mView.findViewById(R.id.mortgageTerm);
		insurance = (TextView)mView.findViewById(R.id.insurance);
		taxes = (TextView)mView.findViewById(R.id.taxes);
		mortgagePaymentTotal = (TextView)mView.findViewById(R.id.mortgagePaymentTotal);
		mortgagePaymentTaxes = (TextView)mView.findViewById(R.id.mortgagePaymentTaxes);
		mortgagePaymentPMI = (TextView)mView.findViewById(R.id.mortgagePaymentPMI);
		insurancePayment = (TextView)mView.findViewById(R.id.insurancePayment);
		
		// Only these six labels accept taps; mortgageAmount and the payment rows are read only.
		purchasePrice.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { purchasePriceTap(); } });
		downPaymentLabel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { downPaymentTap(); } });
		mortgageRate.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { rateTap(); } });
		mortgageTerm.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { termTap(); } });
		insurance.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { insuranceTap(); } });
		taxes.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { taxesTap(); } });
		
	}
	
	@Override
	public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		// The null check keeps one calculator per cell. If the TAXES or PRICE values change in a
		// later call on this cell, they are ignored.
		if (mortgageCalculator == null) {
			mortgageCalculator = new MortgageCalculator(ctx);
			mortgageCalculator.setPropertyTaxesString(HashMapHelper.getString(values, "TAXES"));
			mortgageCalculator.setPurchasePriceString(HashMapHelper.getString(values, "PRICE"));
		} 
		
		// This runs on every configure, so a reused cell redraws from its existing calculator
		// state.
		this.updateViewValues();
	}
	
	/**
	 * All twelve labels are refreshed together, since a change to one input may change other
	 * computed strings such as the payments.
	 */
	private void updateViewValues() {
		headerTotalPaymentString.setText(mortgageCalculator.totalPaymentString());
		
		purchasePrice.setText(mortgageCalculator.purchasePriceString());
		downPaymentLabel.setText(mortgageCalculator.downPaymentString());
		mortgageAmount.setText(mortgageCalculator.loanAmountString());
		mortgageRate.setText(mortgageCalculator.rateString());
		mortgageTerm.setText(mortgageCalculator.termString());
		insurance.setText(mortgageCalculator.insuranceString());
		taxes.setText(mortgageCalculator.propertyTaxesString());
		mortgagePaymentTotal.setText(mortgageCalculator.mortgagePaymentString());
		mortgagePaymentTaxes.setText(mortgageCalculator.taxPaymentString());
		mortgagePaymentPMI.setText(mortgageCalculator.pmiPaymentString());
		insurancePayment.setText(mortgageCalculator.insurancePaymentString());
	}
	
	private void taxesTap() {
		
		// A new EditText is made on each tap. TYPE_CLASS_NUMBER gives a numeric keyboard, and the
		// raw text is passed to the calculator as a string.
		final EditText input = new EditText(mView.getContext());
		input.setHint("Yearly Taxes");
		input.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		DialogHelper.showAlert( 
			mView.getContext(),
			input,
			"Taxes", 
			mortgageCalculator.propertyTaxesString(), 
			"OK",
			null,
			"Cancel",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hiding the keyboard needs a UniversalActivity context. If the cast fails the
					// failure is only logged, and the button press is still handled.
					try {
						KeyboardHelper.hide((UniversalActivity)mView.getContext());
					} catch (ClassCastException e) { VPLog.w(_TAG, "Could not close keyboard: " + e.toString()); }
					
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Only OK commits the typed text; Cancel and any other button fall
							// through to default without changing state.
							mortgageCalculator.setPropertyTaxesString(input.getText().toString());
							updateViewValues();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							break;
					}
				}
			}
		);
	}
	
	private void insuranceTap() {
		
		// Works the same way as taxesTap, but the text goes to setInsuranceString.
		final EditText input = new EditText(mView.getContext());
		input.setHint("Yearly Insurance");
		input.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		DialogHelper.showAlert( 
		mView.getContext(),
		input,
		"Insurance", 
		mortgageCalculator.insuranceString(), 
		"OK",
		null,
		"Cancel",
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					KeyboardHelper.hide((UniversalActivity)mView.getContext());
				} catch (ClassCastException e) { VPLog.w(_TAG, "Could not close keyboard: " + e.toString()); }
				
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						mortgageCalculator.setInsuranceString(input.getText().toString());
						updateViewValues();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						break;
				}
			}
		});
	}
	
	private void termTap() {
		// The term is truncated to int so it can match a term-list entry as a string; for example,
		// 30.0 becomes 30 and matches "30".
		final int currentTerm = (int) mortgageCalculator.getTerm();
		VPLog.d(_TAG, "currentTerm: " + currentTerm);
		
		View alertView = LayoutInflater.from(mView.getContext()).inflate(R.layout.mortgage_calculator_one_column_picker_dialog, null);
		final NumberPicker picker = (NumberPicker) alertView.findViewById(R.id.column_one_picker);
		final String[] termList = mortgageCalculator.getTermList();
		
		if (termList.length > 0) {
			// The range 0 to length-1 makes each picker value an index into termList, and
			// setDisplayedValues shows the term labels instead of the indexes.
			picker.setMinValue(0);
			picker.setMaxValue(termList.length -1);
			picker.setDisplayedValues(termList);
			// Blocking focus on the picker's children keeps the soft keyboard from opening for its
			// text field.
			picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);	//prevent keyboard from appearing
		
			// This preselects the entry equal to the current term. If none matches, the picker
			// stays at index 0.
			for (int i = 0; i < termList.length; i++){
				if(termList[i].equals(""+currentTerm)){
					picker.setValue(i);
					break;
				}
			}
		}
		
		DialogHelper.showAlert( 
			mView.getContext(),
			alertView, 
			"Term", 
			null, 
			"OK",
			null,
			"Cancel",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						KeyboardHelper.hide((UniversalActivity)mView.getContext());
					} catch (ClassCastException e) { VPLog.w(_TAG, "Could not close keyboard: " + e.toString()); }
					
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The picker value is an index, so it is mapped back to its term
							// string before being stored.
							mortgageCalculator.setTermString(termList[picker.getValue()]);
				    		updateViewValues();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							break;
					}
				}
			}
		);
	}
	
	private void rateTap() {
		double currentRate = mortgageCalculator.getRate();
		
		// The rate is split into whole and hundredths parts. For example, 4.375 gives 4 and 0.375,
		// and the fraction picker rounds 37.5 to 38 and shows ".38".
		int currentWholeNumber = (int) currentRate;
		double currentFractionNumber = currentRate - currentWholeNumber;
		
		View alertView = LayoutInflater.from(mView.getContext()).inflate(R.layout.mortgage_calculator_two_column_picker_dialog, null);
		final NumberPicker wholePercentPicker = (NumberPicker) alertView.findViewById(R.id.column_one_picker);
		final NumberPicker fractionPercentPicker = (NumberPicker) alertView.findViewById(R.id.column_two_picker);
		// The whole-percent column runs between the calculator's lower and upper rate bounds.
		wholePercentPicker.setMinValue(mortgageCalculator.lowerMtgRate());
		wholePercentPicker.setMaxValue(mortgageCalculator.upperMtgRate());
		wholePercentPicker.setValue(currentWholeNumber); 
		wholePercentPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//prevent keyboard from appearing
		
		// There is one label per hundredth, ".00" to ".99", so fraction picker index i means
		// i/100.
		final String[] fractions = new String[100];
		for (int i = 0; i < fractions.length; i++) {
			// hundredths always use two digits (".05", not ".5")
			fractions[i] = (i < 10 ? ".0" : ".") + i;
		}
		fractionPercentPicker.setMinValue(0);
		fractionPercentPicker.setMaxValue(fractions.length - 1);
		fractionPercentPicker.setDisplayedValues(fractions);
		fractionPercentPicker.setValue((int) Math.round(100*currentFractionNumber));
		fractionPercentPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);	//prevent keyboard from appearing

		DialogHelper.showAlert( 
			mView.getContext(),
			alertView, 
			"Rate", 
			null, 
			"OK",
			null,
			"Cancel",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						KeyboardHelper.hide((UniversalActivity)mView.getContext());
					} catch (ClassCastException e) { VPLog.w(_TAG, "Could not close keyboard: " + e.toString()); }
					
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The whole number and the fraction label are joined as text; for
							// example, 4 and ".38" give "4.38".
							mortgageCalculator.setRateString(wholePercentPicker.getValue() + fractions[fractionPercentPicker.getValue()]);
				    		updateViewValues();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							break;
					}
				}
			}
		);
	}
	
	private void purchasePriceTap() {
		
		// Same flow as taxesTap, but the text goes to setPurchasePriceString.
		final EditText input = new EditText(mView.getContext());
		input.setHint("Price");
		input.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		DialogHelper.showAlert( 
			mView.getContext(),
			input, 
			"Purchase Price", 
			mortgageCalculator.purchasePriceString(), 
			"OK",
			null,
			"Cancel",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						KeyboardHelper.hide((UniversalActivity)mView.getContext());
					} catch (ClassCastException e) { VPLog.w(_TAG, "Could not close keyboard: " + e.toString()); }
					
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							mortgageCalculator.setPurchasePriceString(input.getText().toString());
			           		updateViewValues();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							break;
					}
				}
			}
		);
	}

	/**
	 * Down payment entry takes two steps. A list first picks percent or dollar format, then a
	 * numeric dialog for that format opens, and its text goes to the setter for that format.
	 */
	private void downPaymentTap() {
		
		final CharSequence[] items = {"Percent (%)", "Dollar Value ($)"};
		
		DialogHelper.showAlert(
			mView.getContext(),
			items, 
			"Choose An Entry Format", 
			null, 
			null,
			null,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// One EditText is built per list choice and given to whichever second dialog
					// opens.
					final EditText input = new EditText(mView.getContext());
					input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
					
					switch(which) {
						// Index 0 matches "Percent (%)" in items. The current percent string is
						// passed to the dialog and OK stores the text through
						// setDownPaymentPercentageString.
						case 0:
							DialogHelper.showAlert( 
								mView.getContext(),
								input,
								"Down Payment Percent", 
								mortgageCalculator.downPaymentPercentString(), 
								"OK",
								null,
								"Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											KeyboardHelper.hide((UniversalActivity)mView.getContext());
										} catch (ClassCastException e) { VPLog.w(_TAG, "Could not close keyboard: " + e.toString()); }
										
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												mortgageCalculator.setDownPaymentPercentageString(input.getText().toString());
												updateViewValues();
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												break;
										}
									}
							});
							break;
						// Index 1 matches "Dollar Value ($)". OK stores the text through
						// setDownPaymentString.
						case 1:
							DialogHelper.showAlert( 
								mView.getContext(),
								input,
								"Down Payment Amount", 
								mortgageCalculator.downPaymentString(), 
								"OK",
								null,
								"Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											KeyboardHelper.hide((UniversalActivity)mView.getContext());
										} catch (ClassCastException e) { VPLog.w(_TAG, "Could not close keyboard: " + e.toString()); }
										
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												mortgageCalculator.setDownPaymentString(input.getText().toString());
												updateViewValues();
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												break;
										}
									}
								}
							);
							break;
					}
				}
			},
			null
		);
	}
}
