/*
 * Video stream that checks whether the operator is allowed before opening. If so, it records the
 * banner choice in bit 0 of Flags and passes the stream to the application's stream-XML
 * processing. Otherwise it shows dialog 5 when opened from the main screen. The Parcelable creator
 * rebuilds it from a Parcel.
 */
package com.norvolin.tv.digivive;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvolin.tvlib.app.activity.MainScreenActivity;
import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlibauth.TvApplicationUseAuth;
import com.norvolin.tvlibauth.VideoStreamUseAuth;

public class DigiviveVideoStream extends VideoStreamUseAuth {
    public static final Parcelable.Creator<DigiviveVideoStream> CREATOR = new Parcelable.Creator<DigiviveVideoStream>() {
        public DigiviveVideoStream createFromParcel(Parcel in) {
            return new DigiviveVideoStream(in);
        }

        public DigiviveVideoStream[] newArray(int size) {
            return new DigiviveVideoStream[size];
        }
    };

    public DigiviveVideoStream(Cursor channel, Cursor clip) {
        super(channel, clip);
    }

    protected DigiviveVideoStream(Parcel in) {
        super(in);
    }

    @Override
    public void Open(TvActivity ctx, boolean skipBanner) {
        if (TvApplication.isOperatorAllowed()) {
            if (skipBanner) {
                // Bit 0 of Flags records skipBanner; setting and clearing it leave the other bits
                // untouched.
                Flags |= 1;
            } else {
                Flags &= ~1;
            }

            TvApplicationUseAuth.getInstance().processStreamXml(ctx, this);
        } else {
            // From any other activity, a disallowed operator opens nothing and shows no dialog.
            if (ctx instanceof MainScreenActivity) {
                ctx.showDialog(5);
            }
        }
    }
}
