/*
 * Parses a server XML reply as a SAX handler into a list of Subscription entries, and then reacts
 * to it. A subscriptions element resets the list and marks the response type. Each item element
 * becomes the current entry, and the entry's child elements fill its fields until the item closes.
 * Elements outside items go to UrlDowloadTask. onResponse opens the given activity when entries
 * were found, shows an empty-list message when there were none, and leaves other response types to
 * the base class.
 */
package com.norvolin.tvlibauth;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.norvolin.tvlib.app.activity.TvActivity;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class SubscriptionsDownloadTask extends UrlDowloadTask
{

    /**
     * Set when a subscriptions element opens, and checked in onResponse.
     */
    protected static final int RESPONSE_SUBSCRIPTIONS = 5;

    protected static final String ELEMENT_SUBSCRIPTIONS = "subscriptions";
    protected static final String ELEMENT_ITEM = "item";
    protected static final String ELEMENT_NAME = "name";
    protected static final String ELEMENT_DESCRIPTION = "description";
    protected static final String ELEMENT_PRICE = "price";
    protected static final String ELEMENT_EXPIRES = "expires";

    protected static final String ATTR_HREF = "href";
    protected static final String ATTR_REDIRECT = "redirect";
    protected static final String ATTR_FORMATTED_PRICE = "formatted_price";
    protected static final String ATTR_CURRENCY = "currency";
    protected static final String ATTR_TYPE = "type";

    /**
     * Filled while parsing. The activity started from onResponse reads it back through the
     * downloader's active task.
     */
    public final ArrayList<Subscription> mSubscriptions = new ArrayList<>(4);
    protected final Class<?> mSubscriptionActivityClass;
    protected final Time mTimeParser = new Time();
    protected final int mIdEmptyMessage;
    /**
     * Not null only between an item's start and end tags; while set, child elements are routed
     * into this entry.
     */
    protected Subscription mCurrentSubscription;

    public SubscriptionsDownloadTask(AuthXmlDownloader thread, TvActivity ctx, String url, Class<?> cls, int idEmptyMessage)
    {
        super(thread, ctx, url);
        mSubscriptionActivityClass = cls;
        mIdEmptyMessage = idEmptyMessage;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        if (ELEMENT_SUBSCRIPTIONS.equalsIgnoreCase(localName))
        {
            // Each subscriptions element drops entries from earlier parses.
            mSubscriptions.clear();
            mResponseType = RESPONSE_SUBSCRIPTIONS;
        }
        else if (ELEMENT_ITEM.equalsIgnoreCase(localName))
        {
            mSubscriptions.add(mCurrentSubscription = new Subscription());
            mCurrentSubscription.mHref = attributes.getValue(ATTR_HREF);
            mCurrentSubscription.mRedirect = attributes.getValue(ATTR_REDIRECT);
        }
        else if (mCurrentSubscription != null)
        {
            if (ELEMENT_PRICE.equalsIgnoreCase(localName))
            {
                mCurrentSubscription.mFormattedPrice = attributes.getValue(ATTR_FORMATTED_PRICE);
                mCurrentSubscription.mCurrency = attributes.getValue(ATTR_CURRENCY);
                mCurrentSubscription.mType = attributes.getValue(ATTR_TYPE);
            }
        }
        else
            super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // The text gathered for the closing element, trimmed.
        String str = mBuffer.toString().trim();

        if (mCurrentSubscription != null)
        {
            if (ELEMENT_ITEM.equalsIgnoreCase(localName))
                mCurrentSubscription = null;
            else if (mCurrentSubscription != null)
            {
                if (ELEMENT_NAME.equalsIgnoreCase(localName))
                    mCurrentSubscription.mName = str;
                else if (ELEMENT_DESCRIPTION.equalsIgnoreCase(localName))
                    mCurrentSubscription.mDescription = str;
                else if (ELEMENT_PRICE.equalsIgnoreCase(localName))
                    mCurrentSubscription.mPrice = str;
                else if (ELEMENT_EXPIRES.equalsIgnoreCase(localName))
                {
                    try
                    {
                        // insert milliseconds before the zone suffix
                        mTimeParser.parse3339(str.replace("Z", ".000Z"));
                        // Shows the parsed time as an abbreviated date and time in the device's
                        // format. If parsing fails, mExpires is left null.
                        mCurrentSubscription.mExpires =
                                DateUtils.formatDateTime(mContext, mTimeParser.toMillis(false),
                                                         DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME |
                                                                 DateUtils.FORMAT_ABBREV_ALL);
                    }
                    catch (Throwable e)
                    {
                        mCurrentSubscription.mExpires = null;
                    }
                }
            }
        }

        // The base handler always sees the end tag, including that of a url element.
        super.endElement(uri, localName, qName);
    }

    @Override
    protected void onResponse()
    {
        if (mResponseType == RESPONSE_SUBSCRIPTIONS)
        {
            // A non-empty list starts the activity class given to the constructor, which reads
            // mSubscriptions through the downloader.
            if (mSubscriptions.size() > 0)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, null, mContext, mSubscriptionActivityClass);
                mContext.startActivityIfNeeded(intent, -1);
            }
            else
            {
                // An empty list shows an OK dialog with the message id given to the constructor.
                AlertDialog dlg = getOKDialog();
                dlg.setTitle(R.string.subscriptions);
                dlg.setMessage(mContext.getText(mIdEmptyMessage));
                dlg.setOwnerActivity(mContext);
                dlg.show();
            }
        }
        else
            super.onResponse();
    }

}
