/*
 * Details screen for a VOD clip. Show passes a VideoStream and an MRSS string as intent extras.
 * selectClip titles the screen with the clip name and has a ClipListAdapter load the channel's
 * clips around that clip's Guid. A click on any list row plays mStreamInfo, the clip from the
 * intent, not the clicked row. A new intent delivered to a running instance reselects the clip.
 */
package com.norvolin.tvlib.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvolin.tvlib.ClipListAdapter;
import com.norvolin.tvlib.R;
import com.norvolin.tvlib.database.VideoStream;

public class VodDetailsActivity extends TvActivity implements AdapterView.OnItemClickListener
{
    private VideoStream mStreamInfo;
    private ClipListAdapter mVodAdapter;

    public static void Show(Activity ctx, VideoStream vs, String Mrss)
    {
        Intent VodDetails = new Intent(ctx, VodDetailsActivity.class);
        // The VideoStream travels as a parcelable under EXTRA_INTENT, and the MRSS string under
        // EXTRA_STREAM; selectClip reads both.
        VodDetails.putExtra(Intent.EXTRA_INTENT, vs);
        VodDetails.putExtra(Intent.EXTRA_STREAM, Mrss);
        ctx.startActivityIfNeeded(VodDetails, -1);
    }
    
    @Override
    public void play()
    {
    	// Opens the stream that the intent selected, whatever row started playback.
    	mStreamInfo.Open(this, false);
    }
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        /*
         * Clip thumbnail was clicked.
         * Start playback
         */
    	play();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectClip(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.vod_details);
    	
       	mVodAdapter = new ClipListAdapter(
    		this,
    		null,	// no mrss progress view
    		R.layout.clip_item_with_description, 
    		R.drawable.vod_default,
    		(int)getResources().getDimension(R.dimen.logo_vod_width),
    		(int)getResources().getDimension(R.dimen.logo_vod_height)
    	);

    	// Must run after mVodAdapter is built, because selectClip calls SelectChannel on it.
    	selectClip(getIntent());
    	
        ListView VodList = (ListView)findViewById(R.id.vod_clip_list);
    	VodList.setOnItemClickListener(this);
    	VodList.setAdapter(mVodAdapter);
    }
    
	private void selectClip(Intent intent) {
		// The intent must carry the VideoStream extra that Show puts in; each later line reads
		// fields of it.
		mStreamInfo = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		SpbTitleActivity.setTitle(this, mStreamInfo.Name);
	    mVodAdapter.SelectChannel(this, 
	    		mStreamInfo.ChannelId, 
	    		intent.getStringExtra(Intent.EXTRA_STREAM), 
	    		":"+mStreamInfo.Guid);
	}
}
