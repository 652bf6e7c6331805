/*
 * Describes one playable stream, a live channel or a VOD clip, built from database cursors and
 * passed between activities as a Parcelable. Open checks that the operator is allowed, records the
 * ad-skip choice in Flags and starts the fullscreen activity with this object in the intent, where
 * getVideoStream reads it back. createSession makes a Session for each playback, which builds the
 * final stream URL with tracking parameters and times buffering. Once playback has begun, the
 * Session sends a statistics request on a background thread, built from a stored URL template. The
 * session counter and the cached template are static and shared by all sessions.
 */
package com.norvolin.tvlib.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.norvolin.tvlib.app.RegistrationPreferencesActivity;
import com.norvolin.tvlib.app.activity.FullscreenActivity;
import com.norvolin.tvlib.app.activity.MainScreenActivity;
import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.generic.ChannelProvider;
import com.norvolin.tvlib.generic.ChannelsXmlParser;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.generic.VodProvider;
import com.norvolin.tvlib.sync.PackagesInfo;
import com.norvolin.tvlib.utils.DeviceIdUtils;
import com.norvolin.tvlib.utils.FileDownloadUtil;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;

public class VideoStream implements Parcelable{

    /**
     * Bits kept in Flags: Open sets or clears FLAG_SKIP_ADV, while FLAG_TRIAL is only read here,
     * adding trial=true to the URL and "true" to the statistics.
     */
    protected static final int FLAG_SKIP_ADV = 1;
    public static final int FLAG_TRIAL = 2;

    public final String Name;
    public final int ChannelId;
    public final int ChannelPosition;
    public final String Logo;
    public final String Package;

    public final String Url;
    public final String UrlLow;
    public final String Guid;

    public final int Bitrate;
    public final int BitrateLow;
    public final int Duration;

    /**
     * Unlike the stream data this field is mutable, so Open can change the skip bit; it is
     * parcelled with the other ints.
     */
    public int Flags;

    /**
     * When set, Session.getUrl returns it without the package key step, in place of Url or UrlLow;
     * only the Parcel constructor assigns it here.
     */
    public String rtspUrl;

    public void Open(TvActivity ctx, boolean skipAdv)
    {
        if(!TvApplication.isOperatorAllowed())
        {
            if(ctx instanceof MainScreenActivity) {
                // operator-not-allowed dialog
                ctx.showDialog(5);
            }
        } else {
            // The skip bit is rewritten on every call, so a reused stream carries no earlier
            // choice; for example, Flags 3 with skipAdv false becomes 2.
            if(skipAdv) {
                Flags |= FLAG_SKIP_ADV;
            } else {
                Flags &= ~FLAG_SKIP_ADV;
            }
            startFullscreenActivity(ctx);
        }
    }

    public Session createSession(Context ctx, boolean lowQuality) {
        return new Session(ctx, this, lowQuality);
    }

    /**
     * Both cursors must already sit on the rows to use. Clip is read only for a VOD channel, so
     * for a live channel it may be null. Live streams get a null Guid and a Duration of -1, and
     * ChannelPosition is the channel cursor's row position.
     */
    public VideoStream(Cursor Channel, Cursor Clip)
    {
        Name = ChannelProvider.getChannelName(Channel);
        Logo = ChannelProvider.getChannelLogo(Channel);
        Package = ChannelProvider.getChannelPkg(Channel);

        ChannelId = ChannelProvider.getChannelId(Channel);
        ChannelPosition = Channel.getPosition();

        if(ChannelProvider.isChannelVOD(Channel))
        {
            Url = VodProvider.getClipUrl(Clip);
            UrlLow = VodProvider.getClipUrlLo(Clip);
            Guid = VodProvider.getClipGuid(Clip);

            Bitrate = VodProvider.getClipBitrate(Clip);
            BitrateLow = VodProvider.getClipBitrateLo(Clip);
            Duration = VodProvider.getClipDuration(Clip);
        }
        else
        {
            Url = ChannelProvider.getChannelUrl(Channel);
            UrlLow = ChannelProvider.getChannelUrlLo(Channel);
            Guid = null;

            Bitrate = ChannelProvider.getChannelBitrate(Channel);
            BitrateLow = ChannelProvider.getChannelBitrateLo(Channel);
            Duration = -1;
        }
    }

    /**
     * Reads back the stream that startFullscreenActivity stored under EXTRA_INTENT, and returns
     * null when the intent has no such extra.
     */
    public static VideoStream getVideoStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    public boolean skipBanner() {
        return (Flags & FLAG_SKIP_ADV)!=0;
    }

    /**
     * Two streams are equal when their Url and UrlLow match, with null equal to null; name,
     * channel, flags and every other field are ignored.
     */
    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        // isInstance on this object's class accepts o of the same class or a subclass, and rejects
        // null.
        if(!getClass().isInstance(o)) {
            return false;
        }

        final VideoStream other = (VideoStream) o;

        return TextUtils.equals(Url, other.Url) && TextUtils.equals(UrlLow, other.UrlLow);
    }

    /**
     * Reads the two arrays in exactly the order writeToParcel writes them, so a new field means
     * changing both methods and their indexes together.
     */
    protected VideoStream(Parcel in) {
        final int[] ia = in.createIntArray();
        ChannelId = ia[0];
        ChannelPosition = ia[1];
        Bitrate = ia[2];
        BitrateLow = ia[3];
        Duration = ia[4];
        Flags = ia[5];

        final String[] sa = in.createStringArray();
        Name = sa[0];
        Package = sa[1];
        Logo = sa[2];
        Url = sa[3];
        UrlLow = sa[4];
        Guid = sa[5];
        rtspUrl = sa[6];
    }

    public static final Creator<VideoStream> CREATOR = new Creator<VideoStream>() {
        @Override
        public VideoStream createFromParcel(Parcel in) {
            return new VideoStream(in);
        }

        @Override
        public VideoStream[] newArray(int size) {
            return new VideoStream[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void startFullscreenActivity(final TvActivity ctx) {
        final Intent i = new Intent(ctx, FullscreenActivity.class);
        i.putExtra(Intent.EXTRA_INTENT, this);
        ctx.startActivity(i);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Six ints, then seven strings; this order is the contract with the Parcel constructor.
        out.writeIntArray(new int[]{
            ChannelId, ChannelPosition,
            Bitrate, BitrateLow,
            Duration,
            Flags
        });
        out.writeStringArray(new String[]{
            Name,
            Package,
            Logo,
            Url, UrlLow, Guid,
            rtspUrl
        });
    }

    /**
     * One playback attempt. It fixes its start time and a unique play id when created, and is
     * itself the Runnable that sends the statistics request.
     */
    public static class Session implements Runnable {

        /**
         * These placeholder groups are replaced at different times: the const ones when a template
         * is stored, the static ones when run first caches it, and the rest on every send.
         */
        private static final String[] STATS_TEMPLATE_FIELDS_CONST = new String[] {
            "$OS", "$DEVICE", "$DID"
        };
        private static final String[] STATS_TEMPLATE_FIELDS_STATIC = new String[] {
            "$VERSION",     "$BUILD",    "$LANGUAGE"
        };
        /**
         * Values are matched by position, so the array in run must keep this exact order and
         * length of sixteen.
         */
        private static final String[] STATS_TEMPLATE_FIELDS = new String[] {
            "$CHANNEL",     "$VOD_CLIP", "$START", "$DURATION", "$BUFFERING", "$BANDWIDTH",
            "$FORMAT",      "$SF",       "$CONNECTION",
            "$GENDER",      "$BIRTHDAY", "$SESSION", "$UNIQUEPLAYID",
            "$OID", "$TRAFFIC",

            "$IS_TRIAL"
        };

        static final String VALUE_FALSE = "false";
        public static final String VALUE_TRUE = "true";

        private static final String PREF_STATS_URLS_TEMPLATE = "stats_urls_template";
        private static final String PREF_SESSION_ID = "session_id";

        /**
         * Shared by all sessions: only next sets mSessionId, and mStatisticsTemplate caches the
         * template with the static fields filled in.
         */
        private static String mSessionId;
        private static String mStatisticsTemplate;

        /**
         * Platform, device and getDeviceId_2 values are filled in before saving, so the stored
         * string already holds them. Clearing the cache makes the next run rebuild from the new
         * template.
         */
        public static void setStatsUrlTemplate(Context ctx, String url) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            final SharedPreferences.Editor editor = prefs.edit();
            url = TextUtils.replace(url, STATS_TEMPLATE_FIELDS_CONST, new String[]{
                TvApplication.getPlatform(),
                TvApplication.getDevice(),
                TvApplication.getDeviceId_2()
            }).toString();
            editor.putString(PREF_STATS_URLS_TEMPLATE, url);
            editor.commit();
            mStatisticsTemplate = null;
        }

        /**
         * Advances the persisted counter and makes it the current session id; with no saved value
         * the first call yields "1", and a saved 4 becomes "5".
         */
        public static void next(final Context ctx) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            int sessionId = prefs.getInt(PREF_SESSION_ID, 0);
            ++sessionId;
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_SESSION_ID, sessionId);
            editor.commit();
            mSessionId = Integer.toString(sessionId);
        }

        private final Context mContext;
        private final VideoStream mStream;
        private final boolean mLowQuality;

        public final long TimeStart;
        public final String Id;

        /**
         * Milliseconds from TimeStart to the first play call; it stays zero until then, and
         * sendStats does nothing while it is not positive.
         */
        private int mtBuffering;

        private Session(Context ctx, VideoStream Stream, boolean lowQuality) {
            mContext = ctx;
            mStream = Stream;
            mLowQuality = lowQuality;
            TimeStart = System.currentTimeMillis();
            // The getDeviceId_2 value followed by System.nanoTime written in base 36.
            Id = TvApplication.getDeviceId_2() + Long.toString(System.nanoTime(), Character.MAX_RADIX);
        }

        /**
         * Checks only the URL for the chosen quality; rtspUrl is not considered.
         */
        public boolean IsBadUrl() {
            return TextUtils.isEmpty(mLowQuality? mStream.UrlLow : mStream.Url);
        }

        /**
         * Returns the playback URL, or null if any step throws, including for a null or unparsable
         * URL.
         */
        public String getUrl() {
            String url;
            try {
                url = mStream.rtspUrl;
                // Every "$" in the chosen URL is replaced by the package key when one exists for
                // the stream's package.
                if(TextUtils.isEmpty(url)) {
                    url = mLowQuality? mStream.UrlLow : mStream.Url;
                    final String pkgKey = PackagesInfo.getInstance().getKey(mStream.Package);
                    if(!TextUtils.isEmpty(pkgKey)) {
                        url = url.replace("$", pkgKey);
                    }
                }
                // For the storefront named here, compared ignoring case, the URL is returned
                // without tracking parameters.
                if(!TvApplication.getStorefront().equalsIgnoreCase("starhub")) {
                    final URI uri = new URI(url);
                    final StringBuilder sb = new StringBuilder(256);
                    final String q = uri.getRawQuery();
                    // The query is the old raw query plus the tracking pairs, so a=1 becomes
                    // a=1&pid=...&os=..., and an empty query starts straight at pid.
                    if(!TextUtils.isEmpty(q)) {
                        sb.append(q).append('&');
                    }

                    sb.append("pid=").append(TvApplication.getPid())
                        .append("&os=").append(TvApplication.getPlatform())
                        .append("&t=").append(DeviceIdUtils.getConnectionType(mContext))
                        .append("&did=").append(TvApplication.getDevice()).append("&uid=").append(TvApplication.getDeviceId_2())
                        .append("&sf=").append(TvApplication.getStorefront())
                        .append("&start=").append(formatTimeStart())
                        .append("&uniqueplayid=").append(Id)

                        ;

                    if((mStream.Flags & FLAG_TRIAL) != 0) {
                        sb.append("&trial=true");
                    }

                    // Without package info, the appv and build pairs are left out.
                    try {
                        final PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        sb.append("&appv=").append(pi.versionName)
                            .append("&build=").append(pi.versionCode);
                    } catch (final Throwable ignored) {
                    }

                    // Scheme, host, port, path and fragment are passed through raw, so only the
                    // query changes.
                    url = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getRawPath(), sb.toString(), uri.getRawFragment()).toString();
                }
            } catch (Throwable e) {
                url = null;
            }
            return url;
        }

        /**
         * Only the first call sets the buffering time. A first measure of zero milliseconds leaves
         * it open, so the next call measures again.
         */
        public void play() {
            if(mtBuffering <= 0) {
                mtBuffering = (int) (System.currentTimeMillis() - TimeStart);
            }
        }

        /**
         * A session that never reached play sends nothing; otherwise run is queued on the shared
         * background executor.
         */
        public void sendStats() {
            if(mtBuffering <= 0) {
                return;
            }
            TvApplication.getBackgroundExecutor().submit(this);
        }

        @Override
        public void run() {
            try {
                // The cached template already holds the const and static fields; it is rebuilt
                // only after setStatsUrlTemplate clears it. With no stored template, no stats are
                // sent. The field is read once, as setStatsUrlTemplate may clear it meanwhile.
                String template = mStatisticsTemplate;
                if(template == null) {
                    template = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_STATS_URLS_TEMPLATE, null);
                    if(TextUtils.isEmpty(template)) {
                        return;
                    }

                    final PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    template = TextUtils.replace(template, STATS_TEMPLATE_FIELDS_STATIC, new String[]{
                        pi.versionName,
                        Integer.toString(pi.versionCode),
                        TvApplication.getLanguage()
                    }).toString();


                    mStatisticsTemplate = template;
                }
                // A live stream's null Guid is sent as an empty clip id. Duration is the time from
                // start to this send, not the clip length.
                final String VodClip = mStream.Guid == null? "" : mStream.Guid;
                final String Buffering = Integer.toString(mtBuffering);
                final String Duration = Integer.toString((int) (System.currentTimeMillis() - TimeStart));

                final String Format = ChannelsXmlParser.getPreferredFormat(mContext);
                final String Connection = DeviceIdUtils.getConnectionType(mContext);

                final String Gender;
                if(RegistrationPreferencesActivity.isGenderValid(mContext)) {
                    Gender = RegistrationPreferencesActivity.getGender(mContext);
                } else {
                    Gender = "";
                }

                // A year of zero or less counts as unknown and is sent empty.
                final int Year = RegistrationPreferencesActivity.getBirthday(mContext);
                final String Birthday;
                if(Year > 0) {
                    Birthday = Integer.toString(Year);
                } else {
                    Birthday = "";
                }
                // $OID and $TRAFFIC are always sent empty, the bandwidth follows the chosen
                // quality, and $SESSION is whatever next last set.
                String Stats = TextUtils.replace(template, STATS_TEMPLATE_FIELDS, new String[]{
                    Integer.toString(mStream.ChannelId), VodClip,
                    formatTimeStart(), Duration,
                    Buffering, Integer.toString(mLowQuality ? mStream.BitrateLow : mStream.Bitrate),
                    Format, TvApplication.getStorefront(), Connection,
                    Gender, Birthday, mSessionId, Id, "",
                    "",
                    (mStream.Flags & FLAG_TRIAL) != 0 ? VALUE_TRUE : VALUE_FALSE
                }).toString();

                // Any failure, including an unparsable statistics URL, is only printed, and the
                // request is not retried.
                FileDownloadUtil.getHttpClient().execute(new HttpGet(Stats));
            } catch (final Throwable ignore) {
                ignore.printStackTrace();
            }
        }

        /**
         * Formats the start time as local ISO-8601 with its UTC offset, writing the plus sign as
         * %2B because the text goes into a URL. For example, gmtoff 19800 s is 330 minutes, giving
         * "...%2B05:30", and gmtoff -18000 gives "-05:00".
         */
        private String formatTimeStart() {
            final Time tm = new Time();
            tm.set(TimeStart);
            final int offset = Math.abs((int)tm.gmtoff) / 60;
            return String.format("%s%s%02d:%02d", tm.format("%Y-%m-%dT%H:%M:%S"), tm.gmtoff<0? "-" : "%2B", offset/60, offset%60);
        }
    }
}
