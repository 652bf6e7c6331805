/*
 * Holds a channel list, parsed from XML or restored from app files, and exposes it through Android
 * cursors: one lists the enabled channels in the user's order, the other is used to edit that
 * order. Channel data live in parallel arrays in ChannelsStorage. Three ChannelsIndex objects hold
 * ordered storage slots with a disabled bit: the saved user order, the enabled-only view derived
 * from it, and an editable working copy. The static helpers read cursor columns by fixed position
 * and send edit commands as Bundles through Cursor.respond, which ChannelEditCursor handles; a
 * commit copies the edited order into the other two indexes and writes it to disk. query blocks
 * until LoadChannels or a successful ParceChannels has called NotifyReady.
 */
package com.norvolin.tvlib.generic;

import android.app.Activity;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.Xml;

import com.norvolin.tvlib.app.BuildProperties;
import com.norvolin.tvlib.sync.PackagesInfo;
import com.norvolin.tvlib.utils.FileUtil;
import com.norvolin.tvlib.utils.ParcelUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xml.sax.SAXException;

//----------------------------------------------------------------------------
// Playlist proxy
//----------------------------------------------------------------------------
public class ChannelProvider
{
private static final String STR_EMPTY = "";
/**
 * Shared zero-length array, used so ids and indexes can be read before any channels are loaded.
 */
private static final int[] INT_EMPTY = {};
private static Uri mBaseUri;
private static Uri mEditableUri;

/**
 * Column names in the order the CURSOR_COLUMN_* positions below assume; ChannelCursor reports
 * exactly this array.
 */
private static final String[] CURSOR = new String[]{ "name", "desc", "lang", "package", "high", "low", "logo", "preview", "flags", "bthigh", "bt", "enabled", BaseColumns._ID};
// columns order
private static final int CURSOR_COLUMN_NAME        = 0;
private static final int CURSOR_COLUMN_DESC        = 1;
private static final int CURSOR_COLUMN_LANG        = 2;
private static final int CURSOR_COLUMN_PACKAGE     = 3;
private static final int CURSOR_COLUMN_URL         = 4;
private static final int CURSOR_COLUMN_URLLO       = 5;
private static final int CURSOR_COLUMN_LOGO        = 6;
private static final int CURSOR_COLUMN_PREVIEW     = 7;
/**
 * Columns below 8 are strings, read from an 8-slot block per channel; column 8 and up are numbers.
 * That is why the flags column shares the value 8.
 */
private static final int CURSOR_COLUMN_STRINGS     = 8;
private static final int CURSOR_COLUMN_BITRATE_HIGH =9;
private static final int CURSOR_COLUMN_BITRATE_LOW  =10;
private static final int CURSOR_COLUMN_FLAGS        =8;
private static final int CURSOR_COLUMN_DISABLED     =11;
private static final int CURSOR_COLUMN_ROWID        =12;

// flags order
private static final int CHANNEL_FLAG_VOD  =(1<<0);
private static final int CHANNEL_FLAG_FREE =(1<<1);

/**
 * The selection is only a marker. query in this class builds the editable cursor for a null
 * selection and the enabled-channel cursor otherwise.
 */
public static Cursor managedQuery(Activity task, boolean Selected) { return task.managedQuery(mBaseUri, null, Selected ? BaseColumns._ID : null, null, null); }

public static int getChannelId(Cursor cursor) { return cursor.getInt(CURSOR_COLUMN_ROWID); }
public static int getChannelBitrate(Cursor cursor) { return cursor.getInt(CURSOR_COLUMN_BITRATE_HIGH); }
public static int getChannelBitrateLo(Cursor cursor) { return cursor.getInt(CURSOR_COLUMN_BITRATE_LOW); }
public static int getChannelFlags(Cursor cursor) { return cursor.getInt(CURSOR_COLUMN_FLAGS); }
public static boolean isChannelVOD(Cursor cursor) { return (cursor.getInt(CURSOR_COLUMN_FLAGS) & CHANNEL_FLAG_VOD) != 0; }
public static boolean isChannelFree(Cursor cursor) { return (cursor.getInt(CURSOR_COLUMN_FLAGS) & CHANNEL_FLAG_FREE) != 0; }
/**
 * The disabled column is 0 for enabled entries and a nonzero negative value for disabled ones, so
 * only 0 counts as enabled.
 */
public static boolean isChannelEnabled(Cursor cursor) { return cursor.getInt(CURSOR_COLUMN_DISABLED) == 0; }
public static boolean isChannelAvailable(Cursor cursor) 
    { 
        // A full build treats every channel as available; otherwise the channel's package string
        // decides.
        return BuildProperties.isFull () ? true : PackagesInfo.getInstance().isPackageAllowed(cursor.getString(CURSOR_COLUMN_PACKAGE)); 
    }
public static String getChannelName(Cursor cursor) { return cursor.getString(CURSOR_COLUMN_NAME); }
public static String getChannelDesc(Cursor cursor) { return cursor.getString(CURSOR_COLUMN_DESC); }
public static String getChannelLang(Cursor cursor) { return cursor.getString(CURSOR_COLUMN_LANG); }
public static String getChannelPkg(Cursor cursor) { return cursor.getString(CURSOR_COLUMN_PACKAGE); }
public static String getChannelUrl(Cursor cursor) { return cursor.getString(CURSOR_COLUMN_URL); }
public static String getChannelUrlLo(Cursor cursor) { return cursor.getString(CURSOR_COLUMN_URLLO); }
public static String getChannelLogo(Cursor cursor) { return cursor.getString(CURSOR_COLUMN_LOGO); }
public static String getChannelPreview(Cursor cursor) { return cursor.getString(CURSOR_COLUMN_PREVIEW); }

public static void Commit(Cursor cursor) { SwitchChannel(cursor, ChannelEditCursor.CMD_COMMIT); }
public static void ResetChanges(Cursor cursor) { SwitchChannel(cursor, ChannelEditCursor.CMD_RESET); }
public static void EnableAllChannels(Cursor cursor) { SwitchChannel(cursor, ChannelEditCursor.CMD_ENABLE_ALL); }
public static void DisableAllChannels(Cursor cursor) { SwitchChannel(cursor, ChannelEditCursor.CMD_DISABLE_ALL); }
public static void ResetChannelsOrder(Cursor cursor) { SwitchChannel(cursor, ChannelEditCursor.CMD_DEFAULT); }
/**
 * Despite its name, channel is a position in the edit cursor's index, not a channel id. The
 * negative CMD_* values select whole-list commands, and any value of 0 or more toggles that
 * position's disabled bit.
 */
public static void SwitchChannel(Cursor cursor, int channel)
    {
    Bundle cmd = new Bundle(1);
    cmd.putInt(ChannelEditCursor.CMD_SIMPLE, channel);
    cursor.respond(cmd);
    }
/**
 * Here channel is a channel id, looked up through the storage ids, and position is the target
 * slot; the id is narrowed to int.
 */
public static void MoveChannel(Cursor cursor, long channel, int position)
    {
    Bundle cmd = new Bundle(2);
    cmd.putIntArray(ChannelEditCursor.CMD_MOVE, new int[]{(int)channel, position});
    cursor.respond(cmd);
    }

//----------------------------------------------------------------------------
private static class ChannelsStorage
    {
    private static final int FILE_SIGN =0x15521203;
    private static final String FILE_NAME = "channels";
    /**
     * Starts as the shared empty array so that getIndex and mId.length work before the first load.
     */
    int[] mId = INT_EMPTY;

    /**
     * Eight strings per channel in column order, so column c of storage slot k sits at k*8+c.
     */
    String[] mString;
    /**
     * Two 16-bit values per channel: the high bitrate at 2k and the low one at 2k+1. The char cast
     * keeps only the low 16 bits of each rate.
     */
    char[] mBitrate;
    byte[] mFlags;
    /**
     * Counts the leading run of channels with positive language priority, not every such channel.
     */
    int  mctEnabled;//lang priority > 0
    
    void Load(ArrayList<ChannelsXmlParser.ChannelInfo> XmlChannels)
        {
        int nch = XmlChannels.size ();
        mctEnabled = 0;
        mString = new String[nch << 3];
        mId = new int[nch];
        mBitrate = new char[nch << 1];
        mFlags = new byte[nch];
        // Both cursors start at -1 and are pre-incremented, so the first channel's values land at
        // 0.
        for ( int i=0, iStr=-1,iRate=-1; i<nch; i++)
            {
            ChannelsXmlParser.ChannelInfo info = XmlChannels.get(i);
            // The count only grows while it still equals i, which means every earlier channel was
            // positive. For example, priorities 2,1,0,3 give 2, because the zero stops the run.
            if(info.mLanguagePriority>0 && mctEnabled==i) mctEnabled++;
            mString[++iStr] = info.mName;
            mString[++iStr] = info.mDesc;
            mString[++iStr] = info.mLang;
            mString[++iStr] = info.mPackage;
            mString[++iStr] = info.mUrl;
            mString[++iStr] = info.mUrlLo;
            mString[++iStr] = info.mLogo;
            mString[++iStr] = info.mPreview;
            mId[i] = info.mId;
            mBitrate[++iRate]=(char)(info.mBitrate);
            mBitrate[++iRate]=(char)(info.mBitrateLo);
            mFlags[i]=info.mFlags;
            }
        }
    
    /**
     * Reads the file written by Save, in the same field order. It returns true only when the
     * signature matched and at least one id was read. Any exception is printed and yields false,
     * and the parcel is recycled either way.
     */
    boolean Load(Context context)
        {
        int ctItems = 0;
        Parcel parcel = ParcelUtil.Unpack (FileUtil.makeFile(context, FILE_NAME), 0x10000);
        try
            {
            if (parcel.readInt() == FILE_SIGN)
                {
                mctEnabled=parcel.readInt();
                mId = parcel.createIntArray();
                mBitrate = parcel.createCharArray();
                mString = parcel.createStringArray();
                if (mString != null && mBitrate != null && mId != null)
                    {
                    ctItems = mId.length;
                    mFlags = new byte[ctItems];    
                    // flags are stored in the upper 4 bits of the id
                    for(int i=0;i<ctItems;i++)
                        {
                        // The unsigned shift yields 0..15. The mask then leaves only the low 28
                        // bits as the id.
                        mFlags[i]=(byte)(mId[i]>>>28);
                        mId[i] &= 0x0FFFFFFF;
                        }
                    }
                }
            }
        catch (Throwable ex) { ex.printStackTrace(); }
        finally { parcel.recycle(); }
        return ctItems>0;
        }

    /**
     * The write order must stay in step with Load(Context): signature, enabled count, ids,
     * bitrates, strings. The file is written with Pack and read back with Unpack.
     */
    void Save(Context context)
        {
        int ctItems = mId.length;
        // Flags are merged into a copy, so mId in memory keeps its flag-free values.
        int[] Index = new int[ctItems];
        System.arraycopy(mId, 0, Index, 0, ctItems);
        for(int i=0;i<ctItems;i++) Index[i] |= mFlags[i] << 28;
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(FILE_SIGN);
        parcel.writeInt(mctEnabled);
        parcel.writeIntArray(Index);
        parcel.writeCharArray(mBitrate);
        parcel.writeStringArray(mString);
        ParcelUtil.Pack (parcel, FileUtil.makeFile (context, FILE_NAME));
        parcel.recycle();
        }
    }
//----------------------------------------------------------------------------
private static class ChannelsIndex
    {
    static final String FILE_NAME="index";
    private static final int FILE_SIGN_23 =0x20120311;
    // index[i] & 0x8000 //enabled/disabled
    // index[i] & 0x7FFF //channel index
    short[] mIndex;

    boolean isEmpty() { return mIndex==null || mIndex.length<=0; }
    void Empty() { mIndex=null; }
    int IsChannelDisabled(int pos) { return mIndex[pos] & ~0x7FFF; } 
    /**
     * XOR with this mask toggles bit 15 of the short; the higher bits are cut off on narrowing.
     * For example, 5 becomes 0x8005 and then 5 again.
     */
    void Switch(int pos) { mIndex[pos]^=0xFFFF8000; }
    void EnableAll() { for(short i=0,n=(short)mIndex.length;i<n;i++) mIndex[i]&= 0x7FFF; }
    void DisableAll() { for(short i=0,n=(short)mIndex.length;i<n;i++) mIndex[i]|= 0xFFFF8000; }
    /**
     * Rebuilds the order with slot newPos held free while the other entries are copied in their
     * order, then puts the target there with its disabled bit intact. With [A,B,C,D], target C and
     * newPos 0, the result is [C,A,B,D]. It returns false when newPos is out of range or the
     * target already sits there.
     */
    boolean MoveChannelToPos(int idTarget, int newPos, int[] IDs)
        {
        int i=0,j=0,rm=-1, nch=mIndex.length;
        if(nch<=newPos || newPos<0) return false; // index out of bound
        short[] newIndex= new short[nch];
        while(i<nch)
            {
            if(IDs[mIndex[i] & 0x7FFF]==idTarget)
                {
                if(i==newPos) return false;// no need to change order
                rm=i++;//remove this from array
                }
            else if(j==newPos) j++; // keep the slot for the target channel
            else newIndex[j++]=mIndex[i++];
            }
        if(rm>=0) { newIndex[newPos]=mIndex[rm]; mIndex=newIndex; return true; }
        return false;
        }

    int[] getIndex(int[] ChannelId)
        {
        // An empty index returns the shared INT_EMPTY without touching ChannelId, which is still
        // empty before the first load.
        int[] Index=INT_EMPTY;
        if(mIndex!=null && mIndex.length>0)
            {
            int ctItems = mIndex.length;
            Index=new int[ctItems];
            for(int i=0,c;i<ctItems;i++)
                {
                c=mIndex[i];
                // The short is sign-extended, so a disabled entry sets the int's sign bit. For
                // example, 0x8003 with ChannelId[3]=42 gives 42|0x80000000.
                Index[i]=ChannelId[c & 0x7FFF] | (0x80000000&c);
                }
            }
	return Index;
	}

    /**
     * A null source leaves this index untouched; otherwise the array is reused when lengths match.
     */
    void copyFrom(ChannelsIndex src)
        {
        if(src.mIndex!=null)
            {
            final int ctItems = src.mIndex.length;
            if(mIndex==null || mIndex.length!=ctItems) mIndex=new short[ctItems];
            System.arraycopy(src.mIndex, 0, mIndex, 0, ctItems);
            }
        }

    /**
     * Keeps only entries whose short is not negative, which means enabled, in order.
     * ctEnabledItems must equal the number of such entries in src.
     */
    void copyEnabledFrom(ChannelsIndex src, int ctEnabledItems)
        {
        if(mIndex==null || mIndex.length!=ctEnabledItems) mIndex=new short[ctEnabledItems];
        for(int i=0, n=src.mIndex.length, c=-1; i<n; i++)
            {
            short id = src.mIndex[i];
            if(id>=0) mIndex[++c]=id;
            }
        }

    void copyEnabledFrom(ChannelsIndex src)
        {
        int c=0;
        for(int i=0, n=src.mIndex.length; i<n; i++) if(src.mIndex[i]>=0) c++;
        copyEnabledFrom(src, c);
        }

    /**
     * The first ctEnabledItems storage slots are enabled in storage order and the rest are
     * disabled. For example, (4,2) gives [0,1,0x8002,0x8003], and (n,n) gives a plain enabled
     * list.
     */
    void setDefaultOrder (int ctChannels, int ctEnabledItems)
        {
        if(mIndex==null || mIndex.length!=ctChannels) mIndex=new short[ctChannels];
        for (int i = 0; i < ctChannels; i++)
            mIndex[i] = (short) (i < ctEnabledItems ? (i) : (i | 0xFFFF8000));
        }

    boolean isDefaultOrder (int ctChannels, int ctEnabledItems)
        {
        if(mIndex==null || mIndex.length!=ctChannels) return false;
        for (int i = 0; i < ctChannels; i++)
            if( i < ctEnabledItems)
                { if(mIndex[i] !=(i)) return false; }
            else if(mIndex[i] !=(i | 0xFFFF8000)) return false;
        return true;
        }
    
    /**
     * Maps each channel id to its storage slot; with duplicate ids the last slot wins.
     */
    static SparseIntArray prepareIDsMap(int[] ChannelId)
        {
        int ctChannels = ChannelId.length;
        SparseIntArray IDsMap = new SparseIntArray(ctChannels);
        for ( int i = 0; i < ctChannels; i++)
            IDsMap.put(ChannelId[i], i);
        return IDsMap;
        }

    /**
     * Maps a saved id list onto the current storage and returns the number of enabled entries.
     * Saved ids are placed from the end, and ids no longer present or repeated are dropped.
     * Channels not in the saved list then fill the front slots in ascending storage order. Those
     * with priority 0 or less are disabled, but all of them stay enabled when XmlChannels is null.
     */
    int setIndex(int[] Index, int[] ChannelId, SparseIntArray IDsMap/*prepareIDsMap(ChannelId)*/, List<ChannelsXmlParser.ChannelInfo> XmlChannels)
        {
        final int ctChannels = ChannelId.length;
        mIndex = new short[ctChannels];
        boolean[] used = new boolean[ctChannels];
        int iChannel, iResultIndex=ctChannels, nEnabledItems = ctChannels;
        // saved elements are placed from the end keeping their order
        for (int id, iRet=Index.length-1; iRet>=0; iRet--)
                {
                id=Index[iRet]; // load saved element
                // The sign bit carries the disabled flag, so it is stripped before the lookup.
                iChannel = IDsMap.get(id& 0x7fffffff, -1);
                if (iChannel >= 0 && !used[iChannel]) // found and not yet
                    {
                    used[iChannel]=true;//mark as used
                    mIndex[--iResultIndex]=(short)iChannel; // insert element
                    if(id<0) 
                        {
                        mIndex[iResultIndex]|=0xFFFF8000; // set "disabled flag"
                        nEnabledItems--;
                        }
                    }
                }
        // Used plus unused channels add up to ctChannels, so this fills exactly the slots still
        // free. For example, ids [10,20,30] with saved [30, 20|sign] give [0,2,0x8001] and return
        // 2.
        for (int iUnused = used.length-1; iUnused>=0 && iResultIndex>0; iUnused--)
                if(!used[iUnused]) // not yet
                  {
                  if(XmlChannels!=null && XmlChannels.get(iUnused).mLanguagePriority <= 0)
                      {
                      nEnabledItems--;
                      mIndex[--iResultIndex]=(short)(iUnused | 0xFFFF8000);
                      }
                  else
                      mIndex[--iResultIndex]=(short)iUnused;
                  }
        return nEnabledItems;
        }
    
    static void saveIndex (int[] Index, Context context)
        {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(FILE_SIGN_23);
        parcel.writeIntArray(Index);
        // Written with Save and read back in loadIndex with Load, unlike the compressed channel
        // file.
        ParcelUtil.Save (parcel, FileUtil.makeFile(context, FILE_NAME));
        parcel.recycle();
        }
    
    static void deleteIndex(Context context)
        {
        // A failed delete is ignored.
        try { FileUtil.makeFile(context, FILE_NAME).delete();} catch (Throwable ex){}
        }

    static int[] loadIndex(Context context)
        {
        int[] Index=null;
        Parcel parcel = ParcelUtil.Load (FileUtil.makeFile(context, FILE_NAME), 0x1000);
        try { if (parcel.readInt() == FILE_SIGN_23) Index = parcel.createIntArray(); }
        catch (Throwable ex) { ex.printStackTrace(); }
        finally { parcel.recycle(); }
        // A missing file, a signature mismatch or a read error all give the shared empty array.
        return Index != null ? Index : INT_EMPTY;
        }
    }

//----------------------------------------------------------------------------
private class ChannelCursor extends AbstractCursor
    {
    /**
     * The order this cursor walks: entry mPos is read, and its low 15 bits give the storage slot.
     * It reads through the live object, so later changes to the index show without a new cursor.
     */
    protected final ChannelsIndex mIndex;

    ChannelCursor (final ChannelsIndex index, Uri notification)
        {
        mIndex=index;
        setNotificationUri(mContext.getContentResolver(), notification);
        }
    @Override
    public int getCount() { return mIndex.mIndex.length; }
    @Override
    public String[] getColumnNames() { return CURSOR; }
    @Override
    public short getShort(int column) { return 0; }
    @Override
    public float getFloat(int column) { return 0; }
    @Override
    public double getDouble(int column) { return 0; }
    /**
     * Every numeric column is an int, so the long value is the int value widened.
     */
    @Override
    public long getLong(int column) { return getInt(column); }
    @Override
    public int getInt(int column)
        {
        try
            {
            switch (column)
                {
            case CURSOR_COLUMN_FLAGS:
                return mChannels.mFlags[mIndex.mIndex[mPos] & 0x7FFF];
            case CURSOR_COLUMN_BITRATE_HIGH:
                return mChannels.mBitrate[(mIndex.mIndex[mPos] & 0x7FFF) << 1];
            case CURSOR_COLUMN_BITRATE_LOW:
                return mChannels.mBitrate[((mIndex.mIndex[mPos] & 0x7FFF) << 1)+1];
            case CURSOR_COLUMN_DISABLED:
                return mIndex.IsChannelDisabled(mPos);
            case CURSOR_COLUMN_ROWID:
                return mChannels.mId[mIndex.mIndex[mPos] & 0x7FFF];
                }
            }
        catch (Throwable ex) {}
        return 0;
        }
    @Override
    public String getString(int column)
        {
        try
            {
            // For example, the description of storage slot 3 is mString[3*8+1]. Numeric columns
            // are returned as decimal text, and on any failure the result is the empty string.
            return column < CURSOR_COLUMN_STRINGS ? mChannels.mString[((mIndex.mIndex[mPos] & 0x7FFF) << 3) + column] : Long.toString(getLong(column));
            }
        catch (Throwable ex)
            {
            return STR_EMPTY;
            }
        }
    @Override
    public boolean isNull(int column)
        {
        // Strings count as null when empty, and numeric columns are never null. A failure is
        // reported as null.
        try { return column < CURSOR_COLUMN_STRINGS ? TextUtils.isEmpty(mChannels.mString[((mIndex.mIndex[mPos] & 0x7FFF) << 3) + column]) : false; }
        catch (Throwable ex) { return true; }
        }
    }

//----------------------------------------------------------------------------
private class ChannelEditCursor extends ChannelCursor
    {
    /**
     * These values are negative so they never clash with the positions of 0 or more that respond
     * passes to Switch.
     */
    private static final int CMD_COMMIT=-3;
    private static final int CMD_RESET=-4;
    private static final int CMD_DEFAULT=-5;
    private static final int CMD_ENABLE_ALL=-1;
    private static final int CMD_DISABLE_ALL=-2;
    private static final int CMD_INVALID=-6;
    private static final String CMD_SIMPLE="IntArgCmd";
    private static final String CMD_MOVE="moveItem";
    
    /**
     * Reads and edits the shared mEditable. It is seeded only when empty, so unfinished edits
     * survive a new cursor.
     */
    ChannelEditCursor (Uri notification) 
        {
        super(mEditable, notification);
        if(mEditable.isEmpty()) reset();
        }

    @Override
    public Bundle respond (Bundle extras)
        {
        // A missing key returns CMD_INVALID, which sends the request to the move branch.
        int command = extras.getInt(CMD_SIMPLE, CMD_INVALID);
        if(command>CMD_INVALID)
            {
            switch(command)
                {
                case CMD_ENABLE_ALL: mIndex.EnableAll(); break;
                case CMD_DISABLE_ALL: mIndex.DisableAll(); break;
                case CMD_RESET: reset(); break;
                // Returns without onChange; UpdateOrder notifies the base URI itself when the
                // committed order differs.
                case CMD_COMMIT: UpdateOrder(); return null;
                case CMD_DEFAULT: mIndex.setDefaultOrder (mChannels.mId.length, mChannels.mctEnabled); break;
                default: mIndex.Switch(command); break;
                }
            onChange(true);
            }
        else
            {
            int[] move = extras.getIntArray(CMD_MOVE);
            // Extras that carry neither command go to the default AbstractCursor handling.
            if(move==null || move.length<2) return super.respond(extras);
            if(mIndex.MoveChannelToPos(move[0], move[1], mChannels.mId)) onChange(true);
            }
        return null;
        }

    /**
     * Discards edits: back to the saved user order, or to the default order when none is saved.
     */
    private void reset()
        {
        if(mUserIndex.isEmpty())
            mEditable.setDefaultOrder (mChannels.mId.length, mChannels.mctEnabled);
        else
            mEditable.copyFrom(mUserIndex);
        }
    }

//----------------------------------------------------------------------------
private final ChannelsStorage mChannels= new ChannelsStorage();
/**
 * The full saved order, disabled entries included; it is the content of the index file.
 */
private final ChannelsIndex mUserIndex= new ChannelsIndex();
/**
 * The enabled entries only; this is what the non-edit cursor shows.
 */
private final ChannelsIndex mSelected= new ChannelsIndex();
/**
 * The working copy used by ChannelEditCursor until a commit.
 */
private final ChannelsIndex mEditable= new ChannelsIndex();
/**
 * Set by ParceChannels and cleared by SaveChannels, so storage is only rewritten after a parse.
 */
private boolean mChannelsChanged;
/**
 * Gate for the first query. It is nulled once passed, so later queries skip the lock.
 */
private volatile AtomicBoolean mDataReady = new AtomicBoolean();
private final Context mContext;
/**
 * Must be called before any query or notification, because both URIs are read from these statics.
 */
public static void setBaseUri(Uri uri) { mBaseUri=uri; mEditableUri=Uri.withAppendedPath(uri, "edit");}

ChannelProvider(Context context) 
    { 
    mContext=context; 
    // Zero-length arrays make both indexes empty, so getIndex returns the shared empty array
    // before any load. mEditable stays null, which isEmpty also treats as empty.
    mUserIndex.mIndex = mSelected.mIndex = new short[0]; 
    }
/**
 * The null check covers the case where query has already cleared the gate.
 */
void NotifyReady() { final AtomicBoolean ready=mDataReady; if(ready!=null) synchronized(ready) { ready.set(true); ready.notifyAll(); } }
void NotifyUpdate() { mContext.getContentResolver().notifyChange(mBaseUri, null); }

Cursor query(String selection)
    { 
    final AtomicBoolean ready=mDataReady;
    // Only the first caller waits; it waits once, then clears the gate for everyone after it.
    if(ready!=null) synchronized (ready) { try { if (!ready.get()) ready.wait(); } catch (Throwable e) {} mDataReady = null; }
    return selection == null ? new ChannelEditCursor(mEditableUri) : new ChannelCursor(mSelected, mBaseUri); 
    }
//----------------------------------------------------------------------------

boolean ParceChannels(InputStream inputStream, String[] Languages) throws IOException, SAXException
    {
    ChannelsXmlParser parcer = TvApplication.getInstance().createChannelsXmlParser(mContext, Languages);
    Xml.parse(inputStream, Xml.Encoding.UTF_8, parcer);
    if(parcer.channels.size()<=0) return false;
    // Both old orders are turned into channel ids before Load replaces the arrays, because their
    // slots point into the old storage.
    final int[] UserIndex = mUserIndex.getIndex(mChannels.mId);
    final int[] EditableIndex = mEditable.getIndex(mChannels.mId);
    Collections.sort(parcer.channels);
    mChannels.Load(parcer.channels);
    SparseIntArray IDsMap = ChannelsIndex.prepareIDsMap (mChannels.mId);
    if(UserIndex.length>0)
        {
        int nEnabledItems = mUserIndex.setIndex(UserIndex, mChannels.mId, IDsMap, parcer.channels);
        mSelected.copyEnabledFrom(mUserIndex, nEnabledItems);
        }
    else
        mSelected.setDefaultOrder (mChannels.mctEnabled, mChannels.mctEnabled);
    // An empty editable index maps to an empty id list, so it stays empty and is seeded when an
    // edit cursor is made.
    if(EditableIndex.length>0) mEditable.setIndex(EditableIndex, mChannels.mId, IDsMap, parcer.channels);
    mChannelsChanged=true;
    NotifyUpdate();
    NotifyReady();
    return true;
    }
boolean LoadChannels()
    {
    // NotifyReady runs on both paths, so a first query never stays blocked after a load attempt.
    boolean isValid = mChannels.Load (mContext);
    if(isValid)
        {
        final int[] Index=ChannelsIndex.loadIndex(mContext);
        if(Index.length>0)
            {
            int nEnabledItems = mUserIndex.setIndex (Index, mChannels.mId, ChannelsIndex.prepareIDsMap (mChannels.mId), null);
            mSelected.copyEnabledFrom(mUserIndex, nEnabledItems);
            }
        else
            mSelected.setDefaultOrder (mChannels.mctEnabled, mChannels.mctEnabled);
        NotifyUpdate();
	}
    else
	ChannelsIndex.deleteIndex (mContext);
    NotifyReady();
    return isValid;
    }
void SaveChannels()
    {
    if (mChannelsChanged)
        {
        mChannelsChanged = false;
        mChannels.Save (mContext);
        // An empty user order means the default order, so no index file is written.
        if(!mUserIndex.isEmpty()) ChannelsIndex.saveIndex (mUserIndex.getIndex(mChannels.mId), mContext);
        }
    }

void UpdateOrder()
    {
    if(mEditable.isEmpty()) return;
    // A default order is stored as no order at all: the index file is deleted and the user index
    // emptied.
    if (mEditable.isDefaultOrder (mChannels.mId.length, mChannels.mctEnabled))
        {
        mSelected.setDefaultOrder (mChannels.mctEnabled, mChannels.mctEnabled);
        NotifyUpdate();
        mUserIndex.Empty();
        ChannelsIndex.deleteIndex (mContext);
        return;
        }
    
    // Only a real change rebuilds the enabled view, notifies observers and rewrites the index
    // file.
    if (!Arrays.equals(mUserIndex.mIndex, mEditable.mIndex))
        {
        mSelected.copyEnabledFrom(mEditable);
        NotifyUpdate();
	mUserIndex.copyFrom(mEditable);
	ChannelsIndex.saveIndex (mUserIndex.getIndex(mChannels.mId), mContext);
        }
   }
}
