/*
 * Requests a stream's URL and plays it when the reply is a URL. Otherwise the reply is handled as
 * a subscription list, with no_subscriptions as the empty-list message.
 */
package com.norvolin.tvlibauth;

import com.norvolin.tvlib.app.activity.TvActivity;

public class VideoStreamDownloadTask extends SubscriptionsDownloadTask
{

    protected final VideoStreamUseAuth mVideoStream;

    public VideoStreamDownloadTask(AuthXmlDownloader thread, TvActivity ctx, VideoStreamUseAuth stream, Class<?> cls)
    {
        super(thread, ctx, stream.getUrl(), cls, R.string.no_subscriptions);
        mVideoStream = stream;
    }

    public VideoStreamUseAuth getVideoStream()
    {
        return mVideoStream;
    }

    @Override
    protected void onResponse()
    {
        switch (mResponseType)
        {
        // A URL reply sets the stream's URL and trial flag and starts playback at once; any other
        // reply goes to subscription handling.
        case RESPONSE_URL:
            mVideoStream.setRtspUrl(mResponseText);
            mVideoStream.setTrial(mTrialMode);
            mVideoStream.startFullscreenActivity(mContext);
            break;
        default:
            super.onResponse();
        }
    }

}
