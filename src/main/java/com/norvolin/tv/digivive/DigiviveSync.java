/*
 * Sync agent that parses the channels XML only once. If that XML supplied a custom APN that was
 * applied while on a mobile connection, it waits for the switch by pinging the settings URL.
 * Before that, setState turns SYNC into PRESYNC until the channels XML has been processed, when
 * the application is configured to wait.
 */
package com.norvolin.tv.digivive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

import com.norvolin.tvlib.generic.CastProvider;
import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.generic.Sync2;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.utils.FileDownloadUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.http.client.methods.HttpGet;
import org.xml.sax.SAXException;

public class DigiviveSync extends Sync2 {
    /**
     * Up to 8 pings, each after a 300 ms sleep, so at least 2.4 s of sleeping before giving up.
     */
    private static final int WAIT_COUNT = 8;
    private static final int WAIT_TIMEOUT = 300;

    protected boolean mChannelsXmlProcessed;
    protected boolean mChannelsXmlResult;

    public DigiviveSync(Context ctx,
                   ChannelProvider channelProvider,
                   CastProvider castProvider,
                   ExecutorService Host) {
        super(ctx, channelProvider, castProvider, Host);
    }

    @Override
    protected boolean doProcessChannelsXml(String channelsUrl, String[] KnownLanguages) throws IOException, SAXException {
        // Later calls return the cached result without reparsing or reapplying the APN.
        if (!mChannelsXmlProcessed) {
            mChannelsXmlResult = super.doProcessChannelsXml(channelsUrl, KnownLanguages);
            // Set before any setState call below, so SYNC is no longer turned into PRESYNC.
            mChannelsXmlProcessed = true;

            int connType = -1;
            try {
                // Stays -1 when no connected network info is available.
                connType = TvApplication.getConnectedNetworkInfo().getType();
            } catch (Throwable ignored) { }
            // applyCustomApn runs first, so the APN is switched even off mobile; only the wait
            // depends on a mobile connection.
            if (DigiviveTvApplication.getInstance().applyCustomApn() && connType == ConnectivityManager.TYPE_MOBILE) {
                HttpGet pingRequest = new HttpGet(TvApplication.getSettingsUrl());
                for (int i = 0; i < WAIT_COUNT; i++) {
                    // Wait for APN switch
                    try {
                        SystemClock.sleep(WAIT_TIMEOUT);
                        FileDownloadUtil.getHttpClient().execute(pingRequest);

                        //successfully switched!
                        setState(State.SYNC);
                        // The first ping that completes without an exception ends the wait.
                        return mChannelsXmlResult;
                    } catch (Throwable ignored) {
                    }
                }
                Log.d("DigiviveSync", "APN switch failed");
                // After all attempts fail, the state becomes IO_ERROR, but the parse result is
                // still returned.
                setState(State.IO_ERROR);
            }
        }
        return mChannelsXmlResult;
    }

    @Override
    protected void setState(int newState) {
        // E.g. SYNC arriving before the XML is processed, with waiting enabled, becomes PRESYNC;
        // every other state passes through unchanged.
        super.setState(
                !mChannelsXmlProcessed &&
                newState == State.SYNC &&
                DigiviveTvApplication.waitForChannelsXml()?

                State.PRESYNC:
                newState);
    }
}
