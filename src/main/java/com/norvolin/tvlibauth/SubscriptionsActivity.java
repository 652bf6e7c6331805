/*
 * Lists the subscriptions parsed by the downloader's active SubscriptionsDownloadTask. Tapping a
 * row opens an info dialog, and a row's unsubscribe button opens a confirmation. Choosing Yes
 * submits an UnsubscribeDownloadTask for that entry's href. mSelectedSubscription links the click
 * handlers to the dialogs: it is set before showDialog and read in onPrepareDialog and in the
 * dialog click handler. createSubscriptionView, onSubscriptionClick and the holder classes let a
 * subclass change the rows and what a tap does.
 */
package com.norvolin.tvlibauth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolin.tvlib.app.activity.TvActivity;

import java.util.ArrayList;

public class SubscriptionsActivity extends TvActivity implements DialogInterface.OnClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener
{
    protected static final String EMPTY_STRING = new String();
    /**
     * Dialog ids for showDialog, one for the row info dialog and one for the unsubscribe
     * confirmation; subclasses reuse both ids.
     */
    protected static final int DLG_ITEM = 0, DLG_BUTTON = 1;
    private static final String SELECTED_SUBSCRIPTION = "selected_subscription";
    
    protected LayoutInflater mInflater;
    private AlertDialog.Builder mAlertDlgBuilder;
    /**
     * The entry the open dialog refers to. Every path that calls showDialog sets it first, or
     * onCreate restores it after a rebuild, so it must not be null when a dialog is prepared.
     */
    protected Subscription mSelectedSubscription;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mInflater = getLayoutInflater();
        setContentView(R.layout.subscriptions);
        ((TextView) (findViewById(android.R.id.title))).setText(R.string.active_subscriptions);
        try
        {
            // The active task must be a SubscriptionsDownloadTask. If it is missing or of another
            // type, the exception is swallowed and the list stays without an adapter.
            SubscriptionsDownloadTask task = (SubscriptionsDownloadTask)TvApplicationUseAuth.getXmlDownloader().getActiveTask();
            SubscriptionsAdapter adapter = new SubscriptionsAdapter(task.mSubscriptions);
            ListView listView = (ListView)findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // A dialog restored after a rebuild is prepared for the subscription chosen before it.
            if (savedInstanceState != null && savedInstanceState.getInt(SELECTED_SUBSCRIPTION, -1) >= 0)
                mSelectedSubscription = adapter.getItem(savedInstanceState.getInt(SELECTED_SUBSCRIPTION));
        }
        catch (Throwable e)
        {}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        ListView listView = (ListView)findViewById(android.R.id.list);
        // Without an adapter nothing is saved; getPosition gives -1 for a null or absent
        // selection, which onCreate skips when restoring.
        if (listView.getAdapter() != null)
            outState.putInt(SELECTED_SUBSCRIPTION, ((SubscriptionsAdapter)listView.getAdapter()).getPosition(mSelectedSubscription));
    }
    
    /**
     * Runs once per dialog id. Text that depends on the selected entry is set in onPrepareDialog
     * on each show.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        AlertDialog adlg;
        
        switch (id)
        {
            case DLG_ITEM:
                adlg = createAlertDialog(android.R.drawable.ic_dialog_info);
                dialog = adlg;
                adlg.setButton(AlertDialog.BUTTON_NEGATIVE, getText(android.R.string.ok), (DialogInterface.OnClickListener)null);
                break;
            
            case DLG_BUTTON:
                adlg = createAlertDialog(android.R.drawable.ic_menu_help);
                dialog = adlg;
                // Only Yes gets a listener, and it leads to onClick(DialogInterface, int); No just
                // closes the dialog.
                adlg.setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.yes), this);
                adlg.setButton(AlertDialog.BUTTON_NEGATIVE, getText(android.R.string.no), (DialogInterface.OnClickListener)null);
                adlg.setTitle(R.string.unsubscribe);
                break;
            
            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    protected AlertDialog createAlertDialog(int idIcon)
    {
        // The builder is made once and reused. Each create() returns a separate dialog, and its
        // title and message are overwritten when the dialog is prepared.
        if (mAlertDlgBuilder == null)
            mAlertDlgBuilder = new AlertDialog.Builder(this).setCancelable(true).setTitle("window").setMessage("window");
        
        AlertDialog dlg = mAlertDlgBuilder.create();
        dlg.setIcon(idIcon);
        return dlg;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        switch (id) {
	        case DLG_ITEM:
	        	dialog.setTitle(mSelectedSubscription.mName);
	            ((AlertDialog)dialog).setMessage(mSelectedSubscription.mDescription);
	            break;            
	        case DLG_BUTTON:
	        	((AlertDialog)dialog).setMessage(getString(R.string.unsubscribe_message, mSelectedSubscription.mName));
	        	break;
        }
        super.onPrepareDialog(id, dialog);
    }
    
    public void onClick(DialogInterface dialog, int which)
    {
        // An entry with an empty href sends no request.
        if (which == DialogInterface.BUTTON_POSITIVE &&
                !TextUtils.isEmpty(mSelectedSubscription.mHref))
            new UnsubscribeDownloadTask(TvApplicationUseAuth.getXmlDownloader(), this, mSelectedSubscription.mHref).submit();
    }
    
    public void onClick(View v)
    {
        Object tag = v.getTag();
        // The row's unsubscribe button carries its Subscription as a tag, set in
        // ActiveSubscriptionViewHolder.bind.
        if (tag != null && Subscription.class.isInstance(tag))
        {
            mSelectedSubscription = (Subscription)tag;
            showDialog(DLG_BUTTON);
        }
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        onSubscriptionClick(((SubscriptionsAdapter)parent.getAdapter()).getItem(position));
    }
    
    /**
     * A subclass can override this to change what a row tap does.
     */
    protected void onSubscriptionClick(Subscription item)
    {
        mSelectedSubscription = item;
        showDialog(DLG_ITEM);
    }
    
    /**
     * The holder built here stores itself in the view's tag, which getView reads back to rebind
     * recycled rows.
     */
    protected View createSubscriptionView(ViewGroup parent)
    {
        View view = mInflater.inflate(R.layout.unsubscribe_row, parent, false);
        ActiveSubscriptionViewHolder holder = new ActiveSubscriptionViewHolder(view);
        holder.mButton.setOnClickListener(this);
        return view;
    }
    
    /**
     * The constructor puts the holder into the row's tag. Subclasses look up their own views and
     * extend bind.
     */
    protected abstract static class SubscriptionViewHolder
    {
        protected final TextView mTitleView;
        
        protected SubscriptionViewHolder(View parent)
        {
            mTitleView = (TextView)parent.findViewById(R.id.name);
            parent.setTag(this);
        }
        
        protected void bind(Subscription item)
        {
            mTitleView.setText(item.mName);
        }
    }
    
    private static final class ActiveSubscriptionViewHolder extends SubscriptionViewHolder
    {
        private final TextView mDateView;
        private final ImageView mButton;
        
        private ActiveSubscriptionViewHolder(View parent)
        {
            super(parent);
            mDateView = (TextView)parent.findViewById(R.id.expires);
            mButton = (ImageView)parent.findViewById(R.id.unsubscribe);
        }
        
        @Override
        protected void bind(Subscription item)
        {
            super.bind(item);
            // The tag is set again on each bind because a recycled row shows a different entry.
            mButton.setTag(item);
            mDateView.setText(item.mExpires);
        }
    }
    
    private final class SubscriptionsAdapter extends ArrayAdapter<Subscription>
    {
        public SubscriptionsAdapter(ArrayList<Subscription> subscriptions)
        {
            // The resource ids of 0 are never used, because getView builds the rows itself.
            super(SubscriptionsActivity.this, 0, 0, subscriptions);
            mInflater = getLayoutInflater();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated only when the list offers no recycled view.
            if (convertView == null)
                convertView = createSubscriptionView(parent);
            
            SubscriptionViewHolder holder = (SubscriptionViewHolder)convertView.getTag();
            holder.bind(getItem(position));
            return convertView;
        }
    }
    
    private static final class UnsubscribeDownloadTask extends AuthXmlDownloader.BaseDownloadTask
    {
        private UnsubscribeDownloadTask(AuthXmlDownloader thread, TvActivity ctx, String url)
        {
            super(thread, ctx, url);
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The neutral button of this task's result dialog closes the subscriptions screen;
            // other buttons keep the base behaviour.
            if (which == DialogInterface.BUTTON_NEUTRAL)
                mContext.finish();
            else
                super.onClick(dialog, which);
        }
    }
}
