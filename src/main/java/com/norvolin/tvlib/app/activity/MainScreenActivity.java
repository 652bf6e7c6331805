/*
 * Runs the main screen: a channel gallery with a preview pane and a program guide, plus dialogs
 * that follow sync progress and offered updates. While resumed, it watches TvProvider2.SYNC_URI
 * and an "autoupdate_received" broadcast. Each sync change runs handleStateChange, which shows a
 * progress or error dialog, or clears the dialogs and tries to open a pending startup channel.
 * onTvChannelSelected fills whichever side of mCastSwitcher is displayed, and switchCastView flips
 * that switcher and refills it. onSaveInstanceState writes the channel and cast controller state,
 * the switcher position and the update URL; onCreate reads them back after loadUI has built the
 * views.
 */
package com.norvolin.tvlib.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvolin.tvlib.CastListAdapter2;
import com.norvolin.tvlib.ChannelListAdapter;
import com.norvolin.tvlib.ClipListAdapter;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.app.shared.SpbAboutDialog;
import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.generic.MenuActions;
import com.norvolin.tvlib.generic.Sync2;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.generic.TvProvider2;
import com.norvolin.tvlib.sync.SyncUtil;
import com.norvolin.tvlib.utils.CastController;
import com.norvolin.tvlib.utils.ChannelsController;

import java.util.ArrayList;

public class MainScreenActivity 
	extends ChannelsController.ChannelsBrowserActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener, ClipListAdapter.OnItemInfoClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener 
{
	/**
	 * Dialog ids passed to showDialog and removeDialog and handled in onCreateDialog;
	 * onCreateDialog hands any other id to the superclass.
	 */
	public static final int DIALOG_PROGRESS = 1;
	public static final int DIALOG_ERROR = 2;
	public static final int DIALOG_ABOUT = 3;
	public static final int DIALOG_UPDATE_AVAILABLE = 4;
	public static final int DIALOG_UNSUPPORTED_OPERATOR = 5;
	/*
	 * Update data
	 */
	private BroadcastReceiver autoupdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    // The URL is stored even when empty, so onClick always works with the latest
		    // broadcast; the update dialog is shown only for a non-empty URL.
		    String url = intent.getStringExtra("AUTOUPDATE_URL_EXTRA");
		    MainScreenActivity.this.autoupdateUrl = url;
		    if(!TextUtils.isEmpty(url)) {
		    	showDialog(DIALOG_UPDATE_AVAILABLE);
		    }			
		}
	};
	/**
	 * URL from the last autoupdate broadcast, kept across recreation under AUTOUPDATE_URL and
	 * opened when the user confirms the update dialog.
	 */
	private String autoupdateUrl;
	
	/**
	 * Registered in onResume for SYNC_URI and its descendants and removed in onPause, so sync
	 * changes are only handled while the screen is in front.
	 */
	private final ContentObserver syncStateObserver =
		new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if(!selfChange) {
					handleStateChange();
				}
			}
		};
		
	private CastController   castController;

	/*
	 * Channel data
	 */
    private   TextView        mChannelInfoView;
    private   ListView        mCastPreviewList; 
    private   CastListAdapter2 mCastAdapter;
    private   ProgressDialog  mProgressDialog;

    /*
     * EPG info
     */
    private   TextView  mCastChannelInfoView;

    /*
     * UI 
     */
    private   ViewSwitcher    mCastSwitcher;

    private final static String CAST_VIEWSWITCHER_POSITION = "vs_position";
    private final static String AUTOUPDATE_URL = "autoupdate_url";

    
    /**
     * INVISIBLE keeps the indicator's space in the title bar; nothing happens if the layout has no
     * title_progress view.
     */
    protected void setProgressVisibile(boolean bVisibility) 
    {
    	View v = findViewById(R.id.title_progress);
    	if(v != null) {
    		v.setVisibility(bVisibility ? View.VISIBLE : View.INVISIBLE);
    	}
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
		tryOpenStartupChannel();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        loadUI();

    	// This runs after loadUI, because castController, mCastSwitcher and mChannels are only
    	// assigned there.
    	if(savedInstanceState != null) {
    		castController.restore(savedInstanceState);
    		mCastSwitcher.setDisplayedChild(savedInstanceState.getInt(CAST_VIEWSWITCHER_POSITION));
    		mChannels.restore(savedInstanceState);
    		autoupdateUrl = savedInstanceState.getString(AUTOUPDATE_URL);
    	}
    }
    
    /**
     * Maps the queried sync state to the UI. PRESYNC and AUTHORIZATION each show the progress
     * dialog with their own message and turn the title progress off. SYNC sets bInProgress and
     * falls into the default branch. There a negative state shows the error dialog, and any other
     * state removes the dialogs and retries the startup channel.
     */
    protected void handleStateChange()
    {
		int state = Sync2.State.query(this);
		boolean bInProgress = false;
	    switch(state) {
	    case Sync2.State.PRESYNC:
	        showProgressDialog(R.string.preparing_data_downloading_channels);
	        break;
	    case Sync2.State.AUTHORIZATION:
	    	showProgressDialog(R.string.preparing_data_authorization);
	        break;
	    case Sync2.State.SYNC:
	        bInProgress = true;
	        // no break here
	    default:
	        if(state < 0) {
	            showErrorDialog();
	        } else {
            	removeDialogs();
	        	tryOpenStartupChannel();
	        } 
	    }
    	setProgressVisibile(bInProgress);
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	// This runs only when the activity is finishing, not when it is recreated for a
    	// configuration change: it runs pending finalizers and then kills the whole process.
    	if(isFinishing()) {
    		System.runFinalization();
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	// The controllers and the switcher index are written before super so they sit in the same
    	// bundle that onCreate reads.
    	mChannels.save(outState);
    	castController.save(outState);
    	outState.putInt(CAST_VIEWSWITCHER_POSITION, mCastSwitcher.getDisplayedChild());
    	outState.putString(AUTOUPDATE_URL, autoupdateUrl);
    	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    	// Restores the gallery position and resumes the preview, then registers the observer. It
    	// calls handleStateChange at once, so a sync change made while paused is applied without
    	// waiting for a notification.
    	mChannels.mGallery.loadPosition();
    	mChannels.mPreview.Resume();
    	mChannels.mPreview.queueIdle();  
	    getContentResolver().registerContentObserver(TvProvider2.SYNC_URI, true, syncStateObserver);
        handleStateChange();
		registerReceiver(autoupdateReceiver, new IntentFilter("autoupdate_received"));
    } 
    
    @Override
    protected void onPause() 
    {
		super.onPause();
		// prepareToPlay hides the title progress and pauses the preview before the listeners are
		// removed.
		prepareToPlay();
    	mChannels.mGallery.savePosition();
	    try {
	    	// Unregistering is wrapped so that an exception, such as for a receiver that was not
	    	// registered, cannot break onPause.
	    	getContentResolver().unregisterContentObserver(syncStateObserver);
        } catch (Throwable e) {}		
		try {
			unregisterReceiver(autoupdateReceiver);
		} catch(Throwable e) {		
		}
    }
    
    @Override
    public void prepareToPlay()
    {
    	setProgressVisibile(false);
    	mChannels.mPreview.Pause();
    }
    
    /**
     * DIALOG_PROGRESS returns the mProgressDialog instance that showProgressDialog builds, so that
     * method must run before showDialog for that id. Both buttons of the update dialog go to this
     * activity's onClick(DialogInterface, int).
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog newDialog = null;
    	switch(id) {
    	case DIALOG_PROGRESS:
    		newDialog = mProgressDialog;
    		break;
    	case DIALOG_ERROR:
    		newDialog = makeErrorDialog();
    		break;
    	case DIALOG_ABOUT:
    		newDialog = SpbAboutDialog.makeDialog(this);
    		break;
    	case DIALOG_UPDATE_AVAILABLE:
    		newDialog = new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_info)
    		.setTitle(R.string.update_available)
    		.setMessage(R.string.update_now_question)
    		.setPositiveButton(android.R.string.ok, this)
    		.setNegativeButton(android.R.string.cancel, this)
    		.create();
    		break;
    	case DIALOG_UNSUPPORTED_OPERATOR:
    		// The app name is formatted into the unsupported-operator message.
    		String message = getString(R.string.unsupported_operator_message, getString(R.string.app_name));
    		newDialog = new AlertDialog.Builder(this)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setTitle(R.string.unsupported_operator_title)
    			.setMessage(message)
    			.setPositiveButton(android.R.string.ok, null)
    			.create();
    		break;
    	default:
    		newDialog = super.onCreateDialog(id);
    		break;
    	}
    	return newDialog;
    }
    /**
     * The error dialog is removed first, so the error and progress dialogs are never both up. The
     * progress dialog is built once and cannot be cancelled. Later calls change only its message,
     * and that change reaches the instance the activity has already cached for DIALOG_PROGRESS.
     */
    protected void showProgressDialog(int messageId)
    {
        try { removeDialog(DIALOG_ERROR); } catch (Throwable e) {}
        if(mProgressDialog == null) {
        	mProgressDialog = new ProgressDialog(this);
        	mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        	mProgressDialog.setTitle(R.string.please_wait);
        	mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(getString(messageId));
        showDialog(DIALOG_PROGRESS);
    }
    private void showErrorDialog()
    {
    	// The field is cleared together with removeDialog, so the next showProgressDialog builds a
    	// fresh dialog that onCreateDialog will return.
    	mProgressDialog = null;
    	try { removeDialog(DIALOG_PROGRESS); } catch (Throwable e) {}
        showDialog(DIALOG_ERROR);
    }
    private Dialog makeErrorDialog() 
    {
    	// An anonymous subclass is used because the AlertDialog(Context) constructor is protected.
    	AlertDialog ErrorDialog = new AlertDialog(this) {};

    	ErrorDialog.setIcon(android.R.drawable.ic_dialog_alert);
    	ErrorDialog.setTitle(R.string.connection_error);
    	ErrorDialog.setMessage(getString(R.string.retry_question));
    	ErrorDialog.setCancelable(true);

    	// Retry asks Sync2 to proceed; the resulting state change reaches handleStateChange
    	// through the observer.
    	ErrorDialog.setButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
    	    	Sync2.proceed(MainScreenActivity.this);
            }
    	});
    	// Cancel and back-cancel both finish the activity, and onDestroy then ends the process.
    	ErrorDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton)
    		{
    			finish();
    		}
    	});
    	ErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
    	{
    		public void onCancel(DialogInterface dialog) 
    		{
    			finish();
    		}
    	});
    	return ErrorDialog;
	}
	/**
	 * Clears both managed dialogs and drops the progress instance, so the next progress message
	 * starts from a new dialog.
	 */
	protected void removeDialogs()
	{
		mProgressDialog = null;
        try { removeDialog(DIALOG_ERROR); } catch (Throwable e) {}
        try { removeDialog(DIALOG_PROGRESS); } catch (Throwable e) {}
	}

    /**
     * The empty views are chained: the preview list falls back to mChannelInfoView, and the guide
     * list falls back to the android.R.id.empty view. Both fallback views switch the cast view
     * when clicked.
     */
    private void loadUI() 
    {
    	setContentView(R.layout.channel_list);

    	findViewById(R.id.preview_cast).setOnClickListener(this);
        // channel info
        mChannelInfoView = (TextView)findViewById(R.id.preview_info);
        mChannelInfoView.setOnClickListener(this);
        mCastPreviewList = (ListView)findViewById(R.id.preview_cast_list);
        mCastPreviewList.setEmptyView(mChannelInfoView);
        mCastPreviewList.setOnItemClickListener(this);
        mCastAdapter = new CastListAdapter2(this, R.layout.cast_item, null);
        mCastPreviewList.setAdapter(mCastAdapter);
        mCastChannelInfoView = (TextView)findViewById(android.R.id.empty);
        mCastChannelInfoView.setOnClickListener(this);

        Button first = (Button)findViewById(R.id.prevDay);
        TextView title = (TextView)findViewById(R.id.title);
        Button last = (Button)findViewById(R.id.nextDay);

        ListView listView = (ListView)findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(mCastChannelInfoView);

        // CastController gets the previous and next day buttons, the title and the guide list.
        castController = new CastController(this, first, last, title, listView);

        mCastSwitcher = (ViewSwitcher)findViewById(R.id.content);
        // mChannels is created after setContentView because createChannelsController looks up
        // R.id.mrss_waiting.
        mChannels = createChannelsController();
        mChannels.mVodAdapter.setOnItemInfoClickListener(this);
		mChannels.mVodList.setOnItemLongClickListener(this);
    }
    
    /**
     * Factory hook, so a subclass can supply its own adapters for the channel gallery and the clip
     * list.
     */
    protected ChannelsController createChannelsController()
    {
    	return new ChannelsController(
            	this,
            	new ChannelListAdapter(this, TvApplication.getLogoCache(), R.layout.channel_item, false),
            	new ClipListAdapter(this, findViewById(R.id.mrss_waiting), R.layout.clip_item, R.drawable.vod_default, 
            		(int)getResources().getDimension(R.dimen.logo_vod_width),
            		(int)getResources().getDimension(R.dimen.logo_vod_height))
            );
    }

	/**
	 * Works only when a startup channel id is above 0 and the state is IDLE or at least SYNC. If
	 * the channel opens, the id is reset so it opens only once. In IDLE, a failed open starts a
	 * sync, and a later handleStateChange call retries. In other states a failure just waits for
	 * the next change.
	 */
	private void tryOpenStartupChannel() {
		int idChannel = TvApplication.getInstance().getStartupChannelId();
		if(idChannel > 0) {
			int state = Sync2.State.query(this);
			if(state == Sync2.State.IDLE || state >= Sync2.State.SYNC) {
				if(mChannels.openChannel(idChannel)) {
					TvApplication.getInstance().resetStartupChannelId();
				} else
				if(state == Sync2.State.IDLE) {
					Sync2.proceed(this);
				}
			}
		}
	}

    /**
     * A null cursor is ignored. Child 0 of the switcher is the preview side, and any other child
     * is the cast side. The info text is chosen in this order: the "mtraffic" storefront gets
     * no_schedule2, otherwise the description is used if it is non-empty, and otherwise the
     * preview shows the name while the cast side shows no_schedule.
     */
    @Override
    public void onTvChannelSelected(Cursor c)
    {
    	if(c != null) {
	        int id = ChannelProvider.getChannelId(c);
	        String desc = ChannelProvider.getChannelDesc(c);
	        String name = ChannelProvider.getChannelName(c);
	        boolean isMtraffic = TvApplication.getStorefront().equalsIgnoreCase("mtraffic");
	        if(mCastSwitcher.getDisplayedChild() == 0) {
	            // preview
	        	mChannels.ShowPreview(c);
	        	if(isMtraffic){
	        		mChannelInfoView.setText(R.string.no_schedule2);
	        	} else if (!TextUtils.isEmpty(desc)) {
	        		mChannelInfoView.setText(desc);
	        	} else {
	        		mChannelInfoView.setText(name);
	        	}
	            // Loads the channel's casts from the current time and scrolls the preview list
	            // back to its top.
	            mCastAdapter.LoadCasts(this, id, System.currentTimeMillis(), false);
	            mCastPreviewList.setSelectionAfterHeaderView();
	        } else {
	            // cast
	             if(isMtraffic){
	            	 mCastChannelInfoView.setText(R.string.no_schedule2);	     
	             } else if (!TextUtils.isEmpty(desc)){
	            	 mCastChannelInfoView.setText(desc);
	             } else {
	            	 mCastChannelInfoView.setText(R.string.no_schedule);
	             } 
	            castController.onChannelChanged(id, name);
	            // The preview is paused while the full guide covers it.
	            mChannels.PausePreview();
	        }
    	}
    }

    public void onClick(View v) 
    {
        /*==========================
         * from channel info views
         *==========================*/
        switchCastView();
    }
    
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    {
        /*==========================
         * from current cast EPG list
         *==========================*/
        switchCastView();
    }

    /**
     * Resets the guide to its first day, flips the switcher, then refills the newly displayed side
     * from the current channel cursor.
     */
    private void switchCastView() {
        castController.resetDay();
        mCastSwitcher.showNext();
        onTvChannelSelected(mChannels.getChannelCursor());
    }

    /**
     * A long press opens the same details screen as the info button and consumes the event.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		onItemInfoClick(position);
		return true;
	}

	/**
	 * Moves the clip cursor to the position and builds a VideoStream from it and the current
	 * channel cursor. Details open only if the clip adapter has a cursor.
	 */
	public void onItemInfoClick(int pos) 
	{
		Cursor c = mChannels.mVodAdapter.getCursor();
		if(c != null) {
			c.moveToPosition(pos);
			Cursor chan = mChannels.getChannelCursor();
			VideoStream vs = TvApplication.getInstance().createVideoStream(chan, c);
			VodDetailsActivity.Show(this, vs, ChannelProvider.getChannelUrl(chan));
		}
	}	

    /**
     * Back first leaves the full guide, but only while the VOD switcher is on its first child;
     * otherwise it goes to the superclass. Left and right keys are forwarded to the gallery, and
     * when mChannels is null they fall through to the default branch.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bHandled = true;
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if(mChannels != null) {
        		if(mChannels.mVodSwitcher.getDisplayedChild() == 0) {
        			if(mCastSwitcher.getDisplayedChild() != 0) {
        				switchCastView();
        				break;
        			}
        		}
        	}
        	bHandled = super.onKeyDown(keyCode, event);
        	break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
    		if(mChannels != null) {
    			mChannels.mGallery.dispatchKeyEvent(event);
    			break;
    		}
    		// no break here
        default: 
        	bHandled = super.onKeyDown(keyCode, event);
        }
        return bHandled;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
  	    inflater.inflate(R.menu.channel_list_menu, menu);

  	    // The registration item stays only when the application enables registration.
  	    if(!TvApplication.getInstance().isShowRegistration()) {
  	    	menu.removeItem(R.id.registration_settings);
  	    }

  	    // With no MenuActions, the subscriptions item stays only if a subscriptions URL exists.
  	    // With MenuActions, that item is replaced by the action items, each carrying an intent for
  	    // the default branch of onOptionsItemSelected.
  	    MenuActions ma = TvApplication.getInstance().getActions();
  	    if(ma == null) {
  	    	if(TextUtils.isEmpty(SyncUtil.getSubscriptionsUrl(this))) {
  	    		menu.removeItem(android.R.id.summary);
  	    	}
  	    } else {
  	    	menu.removeItem(android.R.id.summary);
        	ArrayList<MenuActions.Item> lst = ma.getItems();
        	if(lst != null) {
        		for(MenuActions.Item it : lst) {
        			menu.add(it.mText).setIntent(it.mAction.getIntent(this));
        		}
        	}
  	    }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean bHandled = true;
        switch(item.getItemId()) {
        case R.id.about:
            showDialog(DIALOG_ABOUT);
            break;
        case R.id.registration_settings:
            TvApplication.getInstance().startRegistrationActivity(this, true);
        	break;
        case R.id.channels_reorder: {
            Intent intent = new Intent(this, ChannelSetupActivity.class);
            startActivity(intent);
        	break;
        }
        // Opens the subscriptions URL in WebViewActivity, with EXTRA_TITLE set to true so the page
        // title replaces the header text.
        case android.R.id.summary:
        	Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, 
        			Uri.parse(SyncUtil.getSubscriptionsUrl(this)), 
        			this, WebViewActivity.class);
        	BrowserIntent.putExtra(Intent.EXTRA_TITLE, true);
        	startActivityIfNeeded(BrowserIntent, -1);
        	break;
        default:  {
        	// Items added from MenuActions reach this branch and start their attached intent;
        	// items without an intent go to the superclass.
        	Intent intent = item.getIntent();
        	if(intent != null) {
        		startActivityIfNeeded(intent, -1);
        	}
        	else {
        		bHandled = super.onOptionsItemSelected(item);
        	}
        }
        }
        return bHandled;
    }

	/**
	 * Only the positive button acts: it views autoupdateUrl and finishes, so the process ends in
	 * onDestroy. Cancel just lets the dialog close.
	 */
	public void onClick(DialogInterface dialogInterface, int which) {
		switch(which) {
		default:
			break;
		case AlertDialog.BUTTON_POSITIVE:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(autoupdateUrl));
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * Returning true without calling super swallows the search key.
	 */
	@Override
	public boolean onSearchRequested() {
		// do not start search
		return true;
	}
}
