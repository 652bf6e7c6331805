/*
 * Lists the subscriptions a stream can be bought with, using the stream from the
 * VideoStreamDownloadTask that opened this screen. Rows show the name, description and price
 * label. Both dialog ids get a positive button labelled with the selected entry's subscribe text.
 * Pressing it either opens the entry's redirect in a viewer or submits a SubscribeDownloadTask.
 * When that task returns a URL, it starts playback and closes this screen.
 */
package com.norvolin.tvlibauth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.utils.StringUtils;

public class VideoStreamSubscriptionsActivity extends SubscriptionsActivity
{

    /**
     * Equals DLG_BUTTON, so a row tap and this id share one dialog setup.
     */
    protected static final int BTN_SUBSCRIBE = DLG_BUTTON;
    
    private VideoStreamUseAuth mVideoStream;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mVideoStream = ((VideoStreamDownloadTask)TvApplicationUseAuth.getXmlDownloader().getActiveTask()).getVideoStream();
        ((TextView) findViewById(android.R.id.title)).setText(R.string.available_subscriptions);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        AlertDialog adlg;
        
        switch (id)
        {
            case BTN_SUBSCRIBE:
            case DLG_ITEM:
                dialog = adlg = createAlertDialog(android.R.drawable.ic_dialog_info);
                // The positive label set here is replaced in onPrepareDialog with the selected
                // entry's subscribe text.
                adlg.setButton(AlertDialog.BUTTON_POSITIVE, "window", this);
                adlg.setButton(AlertDialog.BUTTON_NEGATIVE, getText(android.R.string.cancel), (DialogInterface.OnClickListener)null);
                break;
            
            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
    	// The base class fills in the title and message first; the button label is set after it.
    	super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case BTN_SUBSCRIBE:
            case DLG_ITEM:                    
            	Button btn = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setText(mSelectedSubscription.getSubscribeText());
                break;
        }
    }
    
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            if (TextUtils.isEmpty(mSelectedSubscription.mRedirect))
            {
                // The stream is the one of the VideoStreamDownloadTask that opened this screen. With
                // neither href nor redirect nothing happens.
                if (!TextUtils.isEmpty(mSelectedSubscription.mHref))
                    new SubscribeDownloadTask(TvApplicationUseAuth.getXmlDownloader(), this,
                            mVideoStream,
                            mSelectedSubscription.mHref).submit();
            }
            else
            {
                // A redirect opens the converted URL in a viewer and closes this screen right
                // away.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.convertUrl(mSelectedSubscription.mRedirect)));
                startActivityIfNeeded(intent, -1);
                finish();
            }
        }
    }
    
    @Override
    protected View createSubscriptionView(ViewGroup parent)
    {
        // The subscribe row has no button, so no click listener is attached.
        View view = mInflater.inflate(R.layout.subscribe_row, parent, false);
        // the holder stores itself as the view's tag
        new NewSubscriptionViewHolder(view);
        return view;
    }
    
    private static final class NewSubscriptionViewHolder extends SubscriptionViewHolder
    {
        private final TextView mDescriptionView;
        private final TextView mPriceView;
        
        private NewSubscriptionViewHolder(View parent)
        {
            super(parent);
            mDescriptionView = (TextView)parent.findViewById(R.id.description);
            mPriceView = (TextView)parent.findViewById(R.id.price);
        }
        
        @Override
        protected void bind(Subscription item)
        {
            super.bind(item);
            mDescriptionView.setText(item.mDescription);
            // The price column shows the same cached label as the dialog button.
            mPriceView.setText(item.getSubscribeText());
        }
    }
    
    private static final class SubscribeDownloadTask extends UrlDowloadTask
    {
        protected final VideoStreamUseAuth mVideoStream;
        /**
         * Set when the response type is 2. It lets the neutral button retry playback.
         */
        protected boolean mReadyToPlay;
        
        private SubscribeDownloadTask(AuthXmlDownloader thread, TvActivity ctx, VideoStreamUseAuth stream, String url)
        {
            super(thread, ctx, url);
            mVideoStream = stream;
        }
        
        @Override
        protected void onResponse()
        {
            switch (mResponseType)
            {
                case RESPONSE_URL:
                    mVideoStream.setRtspUrl(mResponseText);
                    mVideoStream.setTrial(mTrialMode);
                    mVideoStream.startFullscreenActivity(mContext);
                    // Closes the subscriptions screen once playback has been handed off.
                    mContext.finish();
                    break;
                
                case 2:
                    // Falls through, so the base class still handles this response.
                    mReadyToPlay = true;
                default:
                    super.onResponse();
            }
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_NEUTRAL && mReadyToPlay)
            {
                // Resubmits this same task against the stream's own URL. A URL reply then starts
                // playback through onResponse.
                mUrl = mVideoStream.getUrl();
                submit();
            }
            else
                super.onClick(dialog, which);
        }
    }
    
}
