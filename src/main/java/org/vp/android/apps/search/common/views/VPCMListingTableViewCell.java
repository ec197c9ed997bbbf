/*
 * Renders a property listing row from a map: a header, an optional information line, price,
 * status, four text lines, a sold overlay and a photo. configureCellForValues reads every key
 * first and then writes each view. It resets the overlay and the info line text so they do not
 * carry over from an earlier row. Last, it loads the photo with Picasso at a fixed size.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPCMListingTableViewCell extends VPTableViewCell
{
	private static final String _TAG = VPCMListingTableViewCell.class.getName();

	public VPCMListingTableViewCell(Object delegate, ViewGroup parent)
	{
		super(delegate, parent);

		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_cm_listing_table_view_cell, parent, false);
	}

	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values)
	{
		super.configureCellForValues(ctx, values);

		String INFORMATION_LINE = HashMapHelper.getString(values, "INFORMATION_LINE");
		String HEADER = HashMapHelper.getString(values, "HEADER");

		boolean ISSOLD = HashMapHelper.getBoolean(values, "ISSOLD");
		String LSALE_AMT_SALE_PRICE = HashMapHelper.getString(values, "LSALE_AMT_SALE_PRICE");

		String L_LISTING_PRICE = HashMapHelper.getString(values, "L_LISTING_PRICE");
		String L_LISTINGSTATUS = HashMapHelper.getString(values, "L_LISTINGSTATUS");
		String LINE1 = HashMapHelper.getString(values, "LINE1");
		String LINE2 = HashMapHelper.getString(values, "LINE2");
		String LINE3 = HashMapHelper.getString(values, "LINE3");
		String LINE4 = HashMapHelper.getString(values, "LINE4");
		String PHOTO = HashMapHelper.getString(values, "PHOTO");

		final TextView addressWithInfoLine = (TextView) mView.findViewById(R.id.address_with_info_line);
		final TextView infoLine = (TextView) mView.findViewById(R.id.info_line);
		final View soldOverlay = mView.findViewById(R.id.soldOverlay);
		final TextView soldOverlayLabel = (TextView) mView.findViewById(R.id.soldOverlayLabel);
		final TextView soldOverlayValue = (TextView) mView.findViewById(R.id.soldOverlayValue);

		final TextView price = (TextView) mView.findViewById(R.id.price);
		final TextView status = (TextView) mView.findViewById(R.id.status);
		final TextView line1 = (TextView) mView.findViewById(R.id.line1);
		final TextView line2 = (TextView) mView.findViewById(R.id.line2);
		final TextView line3 = (TextView) mView.findViewById(R.id.line3);
		final TextView line4 = (TextView) mView.findViewById(R.id.line4);

		final ImageView photo = (ImageView) mView.findViewById(R.id.photo);

		addressWithInfoLine.setText(HEADER);

		// The information line depends on whether the key is present, not on its content: a key
		// holding an empty string still makes the line visible. When the key is absent, only the
		// text is cleared.
		if (values.containsKey("INFORMATION_LINE"))
		{
			infoLine.setText(INFORMATION_LINE);
			infoLine.setVisibility(View.VISIBLE);
		}
		else
		{
			infoLine.setText("");
		}

		// When ISSOLD is true the overlay shows "Sold" with LSALE_AMT_SALE_PRICE; otherwise the
		// overlay is hidden and both of its texts are blanked.
		if (ISSOLD)
		{
			soldOverlay.setVisibility(View.VISIBLE);
			soldOverlayLabel.setText("Sold");
			soldOverlayValue.setText(LSALE_AMT_SALE_PRICE);
		}
		else
		{
			soldOverlay.setVisibility(View.GONE);
			soldOverlayLabel.setText("");
			soldOverlayValue.setText("");
		}

		price.setText(L_LISTING_PRICE);
		status.setText(L_LISTINGSTATUS);
		line1.setText(LINE1);
		line2.setText(LINE2);
		line3.setText(LINE3);
		line4.setText(LINE4);

		// Picasso shows loading_small while fetching and nophoto if the load fails. The image is
		// resized to the pixel values dpToPx gives for 150 by 112 and centre-cropped to fill that
		// box. into() replaces any earlier request still pending for this ImageView.
		Picasso.with(ctx)
				.load(PHOTO)
				.placeholder(R.drawable.loading_small)
				.error(R.drawable.nophoto)
				.resize(VPUtil.dpToPx(150, ctx.getResources()), VPUtil.dpToPx(112, ctx.getResources()))
				.centerCrop()
				.into(photo);
	}
}
