/*
 * Holds one subscription entry that the XML parser fills in, and builds the text for its subscribe
 * button. getSubscribeText builds the label on its first call and keeps it in mLabel for every
 * later call.
 */
package com.norvolin.tvlibauth;

import android.text.TextUtils;

import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.utils.StringUtils;

import java.text.NumberFormat;
import java.util.Currency;

public class Subscription
{
	public String mHref, mExpires, mName, mDescription, mPrice;
	public String mRedirect, mCurrency, mFormattedPrice, mType, mLabel;
	
	public String getSubscribeText()
	{
	    // The label is built only once, so later changes to the price, currency or type fields do
	    // not change it.
	    if (mLabel == null)
	    {
            String priceStr = mFormattedPrice;
            // A non-empty server-formatted price is used as is; otherwise the raw price is used.
            if (TextUtils.isEmpty(priceStr))
            {
                priceStr = mPrice;
                // With no price at all, the label is the plain subscribe text, with no price or
                // period.
                if (TextUtils.isEmpty(priceStr)) return mLabel = TvApplication.getInstance().getString(R.string.btn_subscribe);
                // A raw price with a currency code is formatted with the locale's currency format,
                // so "4.99" with "EUR" shows the locale's euro form. If the price does not parse,
                // or the code is unknown, the currency symbol is appended instead; an unknown code
                // "XX" stays raw, giving "4.99 XX".
                if (!TextUtils.isEmpty(mCurrency))
                    try
                    {
                        NumberFormat fmtCurrency = NumberFormat.getCurrencyInstance();
                        fmtCurrency.setCurrency(Currency.getInstance(mCurrency));
                        priceStr = fmtCurrency.format(Double.parseDouble(mPrice));
                    }
                    catch (Throwable e)
                    {
                        String currencyStr = mCurrency;
                        try
                        {
                            currencyStr = Currency.getInstance(mCurrency).getSymbol();
                        }
                        catch (Throwable e1)
                        {}
                        priceStr = priceStr + " " + currencyStr;
                    }
            }
            
            // An empty type gives the price-only text; otherwise the text also shows the period
            // from StringUtils.translateTimeSpan.
            return mLabel = TextUtils.isEmpty(mType) ?
            		TvApplication.getInstance().getString(R.string.btn_subscribe_price, priceStr) :
            		TvApplication.getInstance().getString(R.string.btn_subscribe_period, priceStr, StringUtils.translateTimeSpan(mType));
	    }
		return mLabel;
	}
}
