/*
 * Serves a channel's broadcast schedule ("casts") as read-only cursors, read from daily XML files
 * on local storage. A query builds a CastCursor covering each local day from the requested time
 * through the timetable end, and gets or creates one CastFileCache per day, shared across cursors.
 * A cache whose file exists hands it to a CastFileParser on the single-thread executor. The parser
 * stores casts per channel and then notifies channel URIs, so cursors requery and merge what is
 * ready. setBaseUri must run before queries, since every URI is built from mBaseUri.
 */
package com.norvolin.tvlib.generic;

import android.app.Activity;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.SparseArray;
import android.util.Xml;

import com.norvolin.tvlib.app.shared.IOHelper;
import com.norvolin.tvlib.sync.SyncUtil;
import com.norvolin.tvlib.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CastProvider {
	
	/**
	 * managedQuery passes this in the sort-order argument when skipFirstItem is set.
	 */
	public static final String DATE="date";
	public static final String CHANNEL_ID="channelId";
	
	/**
	 * Indexes into CURSOR; the ROWID column returns a cast's end time, not a row id.
	 */
	private static final int CURSOR_COLUMN_TITLE=0,
    						 CURSOR_COLUMN_BEGIN=1,
    						 CURSOR_COLUMN_ROWID=2;
	
	private static final String[] CURSOR={
		"title",
		"begin",
		"_id"
	};
	
    /**
     * Raw attribute and text strings, converted to Cast only when a timetable is first read.
     */
    private static class XmlCast
    {
        String mTimeBegin;
        String mTimeEnd;
        String mTitle;
    };
    
    /**
     * Ordered by end time alone, so two casts with equal end times compare equal.
     */
    private static class Cast implements Comparable<Cast>
    {

        final long mTimeBegin;
        final long mTimeEnd;
        final String mTitle;
        
        /**
         * Converts RFC 3339 strings to UTC milliseconds through the shared static Time instance.
         */
        Cast(XmlCast src)
        {
        	mTimeParser.parse3339(src.mTimeBegin);
        	mTimeBegin=mTimeParser.toMillis(true);
        	mTimeParser.parse3339(src.mTimeEnd);
        	mTimeEnd=mTimeParser.toMillis(true);
        	mTitle=src.mTitle;
        }

        /**
         * Search key for getIndex; compareTo only reads the end time.
         */
        Cast(long t)
        {
        	mTimeBegin=mTimeEnd=t;
        	mTitle=null;
        }
 
		@Override
		public int compareTo(Cast o) {
			// Math.signum keeps the long difference from overflowing an int, e.g. ends 1000 and
			// 3000 give signum(-2000) = -1.
			return (int)Math.signum(mTimeEnd-o.mTimeEnd);
		}
    }
    
    
    /**
     * Conversion is deferred to the first getCasts; after it the XML list is dropped and later
     * calls return the same sorted array.
     */
    private static class DailyTimetable
    {

        private ArrayList<XmlCast> mXmlTimetable;
        private Cast[] mTimetable;
        
        DailyTimetable(ArrayList<XmlCast> xmlTimetable)
        {
        	mXmlTimetable=xmlTimetable;
        }
        
        Cast[] getCasts()
        {
        	if(mXmlTimetable!=null)
        	{
               	mTimetable=new Cast[mXmlTimetable.size()];
            	for(int i=0; i<mXmlTimetable.size(); i++)
            		mTimetable[i]=new Cast(mXmlTimetable.get(i));
        		Arrays.sort(mTimetable);
        		mXmlTimetable.clear();
        		mXmlTimetable=null;
        		
        	}
           	
        	return mTimetable;
        }
    }
    
    /**
     * SAX handler run on the executor; it collects the casts of each channel element and hands
     * them to the cache when the channel closes.
     */
    private static class CastFileParser extends DefaultHandler implements Runnable
    {
    	
    	private static final String CHANNEL_ELEMENT="channel";
    	private static final String CAST_ELEMENT="cast",
    								ID_ATTR="id",
    								BEGIN_ATTR="begin",
    								END_ATTR="end";
    	
    	private CastFileParser(File castFile, CastFileCache castCache)
    	{
    		mCastFile=castFile;
    		mCastCache=castCache;
    	}
    	
    	@Override
    	public void run() {
    		BufferedReader xmlReader=null;
    		try
    		{
    			FileReader fileReader=new FileReader(mCastFile);
    			xmlReader=new BufferedReader(fileReader);
    			Xml.parse(xmlReader, this);
    			xmlReader.close();
    			fileReader.close();
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		finally
    		{
    			IOHelper.closeSilent(xmlReader);
    			// Runs even when parsing fails, so the cache leaves the in-progress state and
    			// waiting cursors are notified.
    			mCastCache.MarkParsingFinished();
    		}
    	}

    	@Override
    	public void startElement(String uri, String localName, String qName, Attributes attributes)
    		throws SAXException
    	{
    		if(localName.equalsIgnoreCase(CAST_ELEMENT))
            {
            	mCast=new XmlCast();
            	mCast.mTimeBegin=attributes.getValue(BEGIN_ATTR);
            	mCast.mTimeEnd=attributes.getValue(END_ATTR);
            }
            else if(localName.equalsIgnoreCase(CHANNEL_ELEMENT))
            	mChannelId=attributes.getValue(ID_ATTR);
    	}
    	
    	@Override
    	public void characters(char[] ch, int start, int length)
    		throws SAXException
    	{
    		// Text accumulates until the next end tag clears it, so a cast's title is all text
    		// since the previous end tag.
    		mElementText.append(ch,start,length);
    	}
    	
    	@Override
    	public void endElement(String uri, String localName, String qName)
    		throws SAXException
    	{
    		if(localName.equalsIgnoreCase(CAST_ELEMENT))
    		{
    			mCast.mTitle=mElementText.toString().trim();
               	mTimetable.add(mCast);
            }
            else
            if(mTimetable.size()>0 && localName.equalsIgnoreCase(CHANNEL_ELEMENT))
            {
            	mCastCache.setCasts(Integer.parseInt(mChannelId),mTimetable);
               	mTimetable=new ArrayList<XmlCast>(1);
            }
            mElementText.setLength(0);
    	}

    	private final File mCastFile;
    	private final CastFileCache mCastCache;
    	private XmlCast mCast;
    	private String mChannelId;
    	private final StringBuilder mElementText=new StringBuilder(100);
    	private ArrayList<XmlCast> mTimetable=new ArrayList<XmlCast>(1);
    }
    
    /**
     * One per Julian day; reads the provider's context, executor and base URI.
     */
    private class CastFileCache
    {
    	
    	CastFileCache(int date, int channelId)
    	{
    		mCastFileDate=date;
    		mChannelId=channelId;
    		Reload();
    	}
    	
    	void Reload()
    	{
    		// Setting -1 before submitting keeps a second Reload from queueing the same file. With
    		// no URL template or no file yet, the date stays positive and a later Reload retries.
    		if(mCastFileDate>0)
    		{
    			String castUrl=makeCastsUrl(mCastFileDate);
    			if(!TextUtils.isEmpty(castUrl))
    			{
    				File castFile=FileUtil.makeFile(mContext,castUrl);
    				if(castFile.exists())
    				{
    					mCastFileDate=-1;
    					mParser.submit(new CastFileParser(castFile,this));
    				}
    			}
    		}
    	}
    	
    	void MarkParsingFinished()
    	{
    		mCastFileDate=0;
    		// Notifies the URI of the channel this cache was last requested for, then of every other
    		// channel the file has casts for. Cursors listen on their own channel's URI.
    		mContext.getContentResolver().notifyChange(Uri.withAppendedPath(mBaseUri,Integer.toString(mChannelId)), null);
    		for(int i=0; i<mTimetables.size(); i++)
    			if(mTimetables.keyAt(i)!=mChannelId)
    				mContext.getContentResolver().notifyChange(Uri.withAppendedPath(mBaseUri,Integer.toString(mTimetables.keyAt(i))), null);
    	}
    	
    	private synchronized Cast[] getCasts(int channelId)
    	{
    		DailyTimetable dailyTimetable=mTimetables.get(channelId);
    		return dailyTimetable==null? null : dailyTimetable.getCasts();
    	}
    	
    	private synchronized void setCasts(int channelId, ArrayList<XmlCast> casts)
    	{
    		// SparseArray.append replaces an existing key, so a channel listed twice in one file
    		// keeps its later list.
    		mTimetables.append(channelId,new DailyTimetable(casts));
    	}
    	
    	// >0: julian day of a file not loaded yet, -1: parsing in progress, 0: parsed
     	volatile int mCastFileDate;
    	volatile int mChannelId;
    	final SparseArray<DailyTimetable> mTimetables=new SparseArray<DailyTimetable>();
   	

    }
    
    private class CastCursor extends AbstractCursor
	{
		
		CastCursor(long timeFrom, int channelId, boolean skipFirstItem)
		{
			mTimeFrom=timeFrom;
			mChannelId=channelId;
			mSkipFirstItem=skipFirstItem;
			setNotificationUri(mContext.getContentResolver(),Uri.withAppendedPath(mBaseUri, Integer.toString(channelId)));

			// Hour 24 normalizes to 00:00 of the next day, giving the end of timeFrom's day.
			Time tm=new Time();
			tm.setToNow();
			tm.set(timeFrom);
			tm.hour=24;
			tm.minute=0;
			tm.second=0;
			mTimeMidnight=tm.normalize(false);
			tm.set(timeFrom);
			tm.hour=TvApplication.getTimetableEnd();
			tm.minute=0;
			tm.second=0;
			// If getTimetableEnd returns 30, mTimeTo is 06:00 the next day, dayEnd is day+1 and
			// two caches are used.
			mTimeTo=tm.normalize(false);

			// Day numbers are counted in local time, each with its own offset, as the daily files
			// are named by local date.
			int dayEnd=Time.getJulianDay(mTimeTo,tm.gmtoff);
			tm.set(timeFrom);
			int day=Time.getJulianDay(timeFrom,tm.gmtoff);
			
			mCastFileCache=new CastFileCache[dayEnd-day+1];
			
			for(int i=0; day<=dayEnd; day++,i++)
				mCastFileCache[i]=getCastFileCache(day, mChannelId);
		
			// Days not yet parsed contribute nothing until a requery after their notification.
			Reload();
		}
	
		
		@Override
    	public String[] getColumnNames() {
    		return CURSOR;
    	}

		@Override
		public int getCount() {
			return mCount;
		}

		/**
		 * Only getLong and getString return real values; the other numeric getters give 0 for
		 * every column.
		 */
		@Override
		public short getShort(int col)
		{
			return 0;
		}

		@Override
		public int getInt(int col)
		{
			return 0;
		}


		@Override
		public float getFloat(int col)
		{
			return 0;
		}

		@Override
		public double getDouble(int col)
		{
			return 0;
		}
		
		
		@Override
		public long getLong(int col)
		{
			long ret;
		
			switch(col){
			case CURSOR_COLUMN_BEGIN:
				// mPos is relative to the window, so mFirstItem shifts it into the merged array.
				ret=mCasts[mPos+mFirstItem].mTimeBegin;
				break;
			case CURSOR_COLUMN_ROWID:
				ret=mCasts[mPos+mFirstItem].mTimeEnd;
				break;
			default:
				ret=0;
				break;
			}
			
			return ret;
		}
			
		@Override
		public String getString(int col)
		{
			// Non-title columns are the millisecond values as decimal strings.
			return col==CURSOR_COLUMN_TITLE? mCasts[mPos+mFirstItem].mTitle : Long.toString(getLong(col));
		}

		@Override
		public boolean isNull(int col)
		{
			return col==CURSOR_COLUMN_TITLE && mCasts[mPos+mFirstItem].mTitle==null;
		}

		@Override
		public Bundle getExtras()
		{
			// Stores the window index of the first cast ending at or after now, clamped to 0;
			// getCurrentCast reads it. With no rows the bundle is empty and getCurrentCast falls
			// back to 0.
			Bundle res=new Bundle(1);
			if(mCount>0)
			{
				int iCurrentCast=getIndex(System.currentTimeMillis())-mFirstItem;
				if(iCurrentCast<0)
					iCurrentCast=0;
				res.putInt(BaseColumns._ID,iCurrentCast);
			}
			return res;
		}

		@Override
		public boolean requery()
		{
			// Once every day file is parsed the merged array is never rebuilt.
			if(mctMissedFiles>0)
				Reload();
			return super.requery();
		}

		@Override
		public Bundle respond(Bundle extras)
		{
			// Returns Bundle.EMPTY only while some day is unparsed and at least one is parsing;
			// otherwise null.
			return mctMissedFiles!=0 && mctFilesInParsing>0? Bundle.EMPTY : null;
		}

		private void Reload()
		{
			int ctCasts=0;
			int ctCastItems=0; 
			final int ctFiles=mCastFileCache.length;
			// Counts every day as missed, then subtracts parsed days; days mid-parse still
			// contribute channels already delivered by setCasts.
			mctMissedFiles=ctFiles;
			mctFilesInParsing=0;
			final Cast[][] casts=new Cast[ctFiles][];
			
			for(int i=0; i<ctFiles; i++)
			{
				CastFileCache castCache=mCastFileCache[i];
			
				if(castCache.mCastFileDate>0)
					continue;
				
				if(castCache.mCastFileDate==0)
					mctMissedFiles--;
				else
					mctFilesInParsing++;
					
				Cast[] daily=castCache.getCasts(mChannelId);
						
				if(daily==null)
					continue;
				
				if(daily.length<=0)
					continue;
				
				ctCastItems+=daily.length;
				casts[ctCasts++]=daily;
			}
			
			if(ctCastItems<=0)
			{
				mCasts=null;
				mCount=0;
				return;
			}
			
			mCasts=new Cast[ctCastItems];
			
			int iDst=0;
			
			// Days are visited in date order and each day's array is sorted, forming the array
			// getIndex binary-searches.
			for(int i=0; i<ctCasts; i++)
			{
				int n=casts[i].length;
				System.arraycopy(casts[i], 0, mCasts, iDst, n);
				iDst+=n;
			}
			
			
			
			mFirstItem=getIndex(mTimeFrom);
			// The first cast ending at or after mTimeFrom must begin before midnight, otherwise
			// the window is empty.
			if(mFirstItem<mCasts.length && mCasts[mFirstItem].mTimeBegin<mTimeMidnight)
			{
				// Drops a cast already running at mTimeFrom when skipping is requested.
				if(mSkipFirstItem && mCasts[mFirstItem].mTimeBegin<mTimeFrom)
					mFirstItem++;

				int lastItem=getIndex(mTimeTo);
				// The cast ending at or after mTimeTo is kept if it starts before mTimeTo. E.g.
				// casts 9–10, 10–11, 11–12 with window 9:30–11:30: first is 0, getIndex(11:30) is
				// 2, 11:00 < 11:30 gives lastItem 3, count 3.
				if(lastItem<mCasts.length && mCasts[lastItem].mTimeBegin<mTimeTo)
					lastItem++;

				mCount=lastItem-mFirstItem;
				
				if(mCount<0)
					mCount=0;
			}
			else
				mCount=0;
		}
		
		
		private int getIndex(long time)
		{
			Cast key=new Cast(time);
			int i=Arrays.binarySearch(mCasts, key);
			// A miss returns -(insertion point)-1, converted back to the insertion point, so the
			// result lies in 0..length.
			if(i<0)
				i=-i-1;
			
			return i;
		}
		
		final long mTimeFrom;
		final long mTimeTo;
		final long mTimeMidnight;
		int mCount;
		int mFirstItem;
		int mctMissedFiles;
		int mctFilesInParsing;
		int mChannelId;
		final boolean mSkipFirstItem;
		final CastFileCache[] mCastFileCache;
		Cast[] mCasts;
	}
	

	public static Cursor managedQuery(Activity context, final int channelId, final long time, boolean skipFirstItem)
	{
		// Time goes in the URI path and the channel id as the selection; returns null for a
		// non-positive channel id or time.
		return channelId>0 && time>0 ? context.managedQuery(Uri.withAppendedPath(mBaseUri, Long.toString(time)),
				null, 
				Integer.toString(channelId),
				null,
				skipFirstItem? DATE : null) : null;
	}
	
	public static String getCast(Cursor c)
	{
		return c.getString(CURSOR_COLUMN_TITLE);
	}
	
	public static long getCastBegin(Cursor c)
	{
		return c.getLong(CURSOR_COLUMN_BEGIN);
	}
	
	public static long getCastEnd(Cursor c)
	{
		return c.getLong(CURSOR_COLUMN_ROWID);
	}
	
	public static int getCurrentCast(Cursor c)
	{
		return c.getExtras().getInt(BaseColumns._ID,0);
	}
	
	public static void setBaseUri(Uri uri)
	{
		mBaseUri=uri;
	}
    
	CastProvider(Context context, ThreadFactory threadFactory)
	{
		mContext=context;
		// Files are parsed one at a time in submission order.
		mParser=Executors.newSingleThreadExecutor(threadFactory);
	}

	Cursor query(long time, int channelId, boolean skipFirstItem)
	{
		return new CastCursor(time, channelId, skipFirstItem);
	}
	
	synchronized void Reload()
	{
		// Only caches still holding a positive date start a parse.
		for(int i=0; i<mCasts.size(); i++)
			mCasts.valueAt(i). Reload();
	}
	
	private String makeCastsUrl(int date)
	{
		String castUrlTemplate=SyncUtil.getCastUrlsTemplate(mContext);
		if(TextUtils.isEmpty(castUrlTemplate))
			return null;
		
		mTimeParser.setJulianDay(date);
		
		// Time months are zero-based, hence +1; values are not zero-padded, so March gives "3".
		return castUrlTemplate.replace("$YEAR", Integer.toString(mTimeParser.year))
							.replace("$MONTH", Integer.toString(mTimeParser.month+1))
							.replace("$DAY", Integer.toString(mTimeParser.monthDay));
	}
		
	/**
	 * Caches are shared by day only. The channel id comes from the latest request for that day.
	 */
	private synchronized CastFileCache getCastFileCache(int date, int channelId)
	{
		CastFileCache ret=mCasts.get(date);
		
		if(ret==null)
		{
			ret=new CastFileCache(date, channelId);
			mCasts.append(date, ret);
		}
		else
			ret.mChannelId=channelId;
		return ret;
	}
	
	
	private final Context mContext;
	private static Uri mBaseUri;
	private final ExecutorService mParser;
	/**
	 * Day caches keyed by Julian day.
	 */
	private final SparseArray<CastFileCache> mCasts=new SparseArray<CastFileCache>();
	private static final Time mTimeParser=new Time();
		

}
