/*
 * Parses the channel list XML with SAX into ChannelInfo entries, side settings and menu actions.
 * The constructor maps lowercased element names to handlers. Each SAX start looks one up and lets
 * it inspect the attributes. The end handler it returns, or null to ignore the element, is pushed
 * onto a stack, so each end event pops the entry that belongs to the same element. Text is
 * buffered only while the top entry is non-null and is handed, trimmed, to that handler. Channel
 * child handlers fill the shared mCurrentChannel, which the channel end handler stores and
 * replaces; action handlers share mCurrentAction and mActions.
 */
package com.norvolin.tvlib.generic;

import android.content.Context;
import android.text.TextUtils;

import com.norvolin.tvlib.database.VideoStream;
import com.norvolin.tvlib.sync.SyncUtil;
import com.norvolin.tvlib.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX parser. Overrides methods of DefaultHandler to handle parsing.
 */

public class ChannelsXmlParser extends DefaultHandler
{	
	protected static final String ELEMENT_CHANNEL = "channel";
	private static final String ELEMENT_NAME = "name";
	private static final String ELEMENT_PREVIEW = "preview";
	private static final String ELEMENT_URL = "url";
	private static final String ELEMENT_LOGO = "logo";
	private static final String ELEMENT_DESC = "desc";
	private static final String ELEMENT_CAST_URLS_TEMPLATE = "cast_urls_template";
	private static final String ELEMENT_STATS_URLS_TEMPLATE = "stats_url_template";
	private static final String ELEMENT_LANGUAGES = "languages";
	private static final String ELEMENT_MESSAGE = "message";
	private static final String ELEMENT_PACKAGE = "package";
	private static final String ELEMENT_SUBSCRIPTIONS_URL = "subscriptions_url";
	private static final String ELEMENT_ACTIONS = "actions";
	private static final String ELEMENT_ACTION = "action";	
	
	private static final String ATTR_WIDTH = "width";
	private static final String ATTR_FREE = "free";
	private static final String ATTR_LANG = "lang";
	private static final String ATTR_INTERNATIONAL = "international";
	private static final String ATTR_BITRATE = "bt";
	private static final String ATTR_LOW = "low";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_FORMAT = "format";
	private static final String ATTR_ID = "id";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_TARGET = "target";
	private static final String ATTR_DEF_BROWSER = "default_browser";
	/**
	 * Prefix added to the codec string when stream authorization is off; see getPreferredFormat.
	 */
	private static final String ATTR_VAL_RTSP = "rtsp-";
	private static final String ATTR_VAL_MPEG4 = "mp4a-mp4vsp";
	private static final String ATTR_VAL_H264 = "mp4a-h264";	
	private static final String ATTR_VAL_MRSS = "mrss";
	private static final String ATTR_VAL_HLS = "hls";	
	/**
	 * Only previews whose width attribute equals this exact text are kept.
	 */
	private static final String ATTR_VAL_160 = "160";
	
	protected static final String STR_EMPTY = "";	
	protected static final String STR_VAL_0 = "0";
	
	/**
	 * Icon width as text; a logo is kept only if its width attribute equals it exactly.
	 */
	private final String ATTR_LOGO_WIDTH;
	/**
	 * Chosen once per parser by getPreferredFormat and matched against each url element's format
	 * attribute.
	 */
	private final String ATTR_VAL_FORMAT;
	
	/**
	 * Completed channels in document order; each is added when its channel element ends.
	 */
	public final ArrayList<ChannelInfo> channels;	
	
	/**
	 * Text collected for the innermost open element. It is cleared at every element end, so a
	 * parent handler sees only the text that follows its last closed child.
	 */
	protected final StringBuilder elementText;	
	
	/**
	 * Thrown from a handler to abort parsing, with a code for the caller in Tag; the message
	 * element uses it.
	 */
	public static class Exception extends SAXException
	{
		public final int Tag;
		
		public Exception(String msg, int tag) {
			super(msg);
			Tag = tag;
		}
	}
		
	/**
	 * Called when a mapped element opens. The returned end handler receives the element's text,
	 * and returning null makes the element's text and end event ignored.
	 */
	public static interface XMLStartHandler
	{
		XMLEndHandler startElement(Attributes attr);
	}
	
	/**
	 * Receives the trimmed text of the element it was returned for, and may throw to stop parsing.
	 */
	public static interface XMLEndHandler
	{
		void endElement(String text) throws SAXException;
	}
	
	public static interface XMLHandler extends XMLStartHandler, XMLEndHandler
	{
	
	}
	
	/**
	 * Fills the map with ranks that fall from the list length down to 1, so earlier languages rank
	 * higher: {"en","ru"} gives en=2 and ru=1. A null list just empties the map, and languages
	 * absent from it leave a channel at priority 0.
	 */
	private static void setLanguages(HashMap<String, Integer> LngPriority, String [] Languages)
	{
		LngPriority.clear();
		final int ctLanguages = Languages == null ? 0 : Languages.length;
		for(int i = 0; i < ctLanguages; i++)
			LngPriority.put(Languages[i], ctLanguages - i);
	}	

	public ChannelsXmlParser(Context context, String [] Languages) {
		channels = new ArrayList<>(16);
		elementText = new StringBuilder();
				
		// Shared by the channel and languages handlers, so a languages element changes the ranks
		// of channels that open after it, not of ones already parsed.
		final HashMap<String, Integer> LanguagePriority = new HashMap<>(0);
		setLanguages(LanguagePriority, Languages);			
		
		ATTR_LOGO_WIDTH = String.valueOf(TvApplication.getIconWidth());
		ATTR_VAL_FORMAT = getPreferredFormat(context);
		
		// The channel in progress; child handlers write into it before it is stored.
		mCurrentChannel = new ChannelInfo();
		mEndHandler = new ArrayList<>(8);
		mActions = new MenuActions();
		
		XMLElements = new HashMap<>(14);
				
		XMLElements.put(ELEMENT_CHANNEL, new XMLHandler() {
			@Override public XMLEndHandler startElement(Attributes attr)
			{
				// A non-numeric id makes parseInt throw NumberFormatException, which ends the
				// parse.
				String attrValue = attr.getValue(ATTR_ID);
				if (attrValue != null) 
					mCurrentChannel.setId(Integer.parseInt(attrValue));
				
				attrValue = attr.getValue(ATTR_FREE);
				if (attrValue != null)
					mCurrentChannel.setFree(!attrValue.equals(STR_VAL_0));
								
				mCurrentChannel.setLang(attr.getValue(ATTR_LANG), attr.getValue(ATTR_INTERNATIONAL), LanguagePriority);				
				
				return this;
			}
			@Override public void endElement(String text)
			{
				// A fresh object replaces the stored one, so later children never write into a
				// channel that is already in the list.
				channels.add(mCurrentChannel);
				mCurrentChannel = new ChannelInfo();
			}
		});
		
		// Acts on the opening tag only: returning null skips the text and the end event. Repeated
		// package elements accumulate through addPackage.
		XMLElements.put(ELEMENT_PACKAGE, new XMLStartHandler() {
			@Override public XMLEndHandler startElement(Attributes attr)
			{
				String attrValue = attr.getValue(ATTR_NAME);
				if (attrValue != null)
					mCurrentChannel.addPackage(attrValue);
				
				return null;
			}			
		});	
				
		XMLElements.put(ELEMENT_NAME, new XMLHandler() {
			@Override public XMLEndHandler startElement(Attributes attr)
			{
				XMLEndHandler handler = this;
				// Inside a link action, a name is a localized action label rather than the channel
				// name. Without a lang attribute it is dropped, and empty text adds nothing.
				if (mCurrentAction != null)
				{					
					final String lng = attr.getValue(ATTR_LANG);
					handler = lng == null ? null : new XMLEndHandler()
					{
						@Override public void endElement(String text)
						{
							if (!TextUtils.isEmpty(text))
								mActions.add(mCurrentAction, text, lng);
						}};
				}
				
				return handler;
			}
			
			@Override public void endElement(String text)
			{
				mCurrentChannel.setName(text);
			}
		});
		
		XMLElements.put(ELEMENT_DESC, new XMLElementHandler() {
			@Override public void endElement(String text)
			{
				mCurrentChannel.setDesc(text);
			}
		});
		
		XMLElements.put(ELEMENT_LOGO, new XMLHandler() {
			@Override public XMLEndHandler startElement(Attributes attr)
			{
				// Logos of any other width, or with no width, are skipped by returning null.
				return !ATTR_LOGO_WIDTH.equals(attr.getValue(ATTR_WIDTH)) ? null : this;
			}
			
			@Override public void endElement(String text)
			{
				mCurrentChannel.setLogo(StringUtils.convertUrl(text));				
			}
		});
		
		XMLElements.put(ELEMENT_PREVIEW, new XMLHandler() {
			@Override public XMLEndHandler startElement(Attributes attr)
			{
				return !ATTR_VAL_160.equals(attr.getValue(ATTR_WIDTH)) ? null : this;
			}
			
			@Override public void endElement(String text)
			{
				mCurrentChannel.setPreview(StringUtils.convertUrl(text));
			}
		});
		
		XMLElements.put(ELEMENT_URL, new XMLHandler() {
			private final XMLEndHandler UrlLo = new XMLEndHandler()  {
				@Override public void endElement(String text)
				{
					mCurrentChannel.setUrlLo(StringUtils.convertUrl(text));
				}
			};
			private final XMLEndHandler UrlHi = new XMLEndHandler() {
				@Override public void endElement(String text)
				{
					mCurrentChannel.setUrl(StringUtils.convertUrl(text));
				}
			};
			
			// mrss urls are accepted whatever their format and mark the channel as VOD. Otherwise
			// a missing or empty format passes. With stream authorization the format only has to
			// end with the preferred one; without it the whole value must match, ignoring case.
			// For example, a preferred "mp4a-h264" accepts "rtsp-mp4a-h264" under authorization.
			@Override public XMLEndHandler startElement(Attributes attr)
			{
				final String mrss = attr.getValue(ATTR_TYPE);
				if (ATTR_VAL_MRSS.equalsIgnoreCase(mrss))
					return this;
				
				final String format = attr.getValue(ATTR_FORMAT);
				if (!TextUtils.isEmpty(format))
				{
					if (TvApplication.useStreamAuthorization())
					{
						if (!format.endsWith(ATTR_VAL_FORMAT))
							return null;
					}
					else if (!format.equalsIgnoreCase(ATTR_VAL_FORMAT))
						return null;
				}
				// A missing bt gives bitrate 0, and non-numeric text throws. The bitrate is stored
				// as the tag opens, before the url text arrives.
				final String btStr = attr.getValue(ATTR_BITRATE);
				final int bitrate = btStr == null ? 0 : Integer.parseInt(btStr);
				final String low = attr.getValue(ATTR_LOW);
				// Any low value other than "0" sends the text to the low-quality url; otherwise it
				// becomes the main url.
				if (low != null && !low.equals(STR_VAL_0)) 
				{					
					mCurrentChannel.setBitrateLo(bitrate);
					return UrlLo;
				} 
				
				mCurrentChannel.setBitrate(bitrate);
				return UrlHi;
			}
						
			@Override public void endElement(String text)
			{
				mCurrentChannel.setUrlMrss(StringUtils.convertUrl(text));								
			}
		});

		XMLElements.put(ELEMENT_CAST_URLS_TEMPLATE, new XMLElementHandler() {
			@Override public void endElement(String text)
			{
				SyncUtil.setCastUrlsTemplate(context, StringUtils.convertUrl(text));
			}
		});
		
		XMLElements.put(ELEMENT_SUBSCRIPTIONS_URL, new XMLElementHandler() {
			@Override public void endElement(String text)
			{
				SyncUtil.setSubscriptionsUrl(context, StringUtils.convertUrl(text));
			}
		});		
				
		XMLElements.put(ELEMENT_STATS_URLS_TEMPLATE, new XMLElementHandler() {
			@Override public void endElement(String text)
			{
				VideoStream.Session.setStatsUrlTemplate(context, StringUtils.convertUrl(text));
			}
		});
		
		XMLElements.put(ELEMENT_LANGUAGES, new XMLElementHandler() {
			@Override public void endElement(String text)
			{
				// Splits on commas together with any spaces around them, so "en , ru" gives en and
				// ru.
				setLanguages(LanguagePriority, text.split(" *, *"));
			}
		});
				
		XMLElements.put(ELEMENT_MESSAGE, new XMLElementHandler() {
			@Override public void endElement(String text) throws Exception
			{
				// Any message element aborts the parse, carrying its text and the no-channels
				// state.
				throw new Exception(text, Sync2.State.NO_CHANNELS);
			}
		});

		XMLElements.put(ELEMENT_ACTION, new XMLHandler() {			
			public XMLEndHandler startElement(Attributes attr)
			{
				// createAction yields null unless the element is a link with a target; in that
				// case the name handler treats the names inside as channel names.
				mCurrentAction = MenuActions.createAction(attr.getValue(ATTR_TYPE), attr.getValue(ATTR_DEF_BROWSER), attr.getValue(ATTR_TARGET));
				
				return this;
			}
			
			@Override public void endElement(String text) throws Exception
			{
				// Cleared so that names after this action apply to the channel again.
				mCurrentAction = null;
			}
		});
		
		XMLElements.put(ELEMENT_ACTIONS, new XMLElementHandler() {			
			public void endElement(String text) throws Exception
			{
				// Hands over the actions collected so far when the actions element closes.
				TvApplication.getInstance().setActions(mActions);				
			}
		});			
	}
	
	/**
	 * Picks hls when HTTP live streams are in use. Otherwise it picks the h264 or mpeg4 codec
	 * string, prefixed with "rtsp-" when stream authorization is off, as in "rtsp-mp4a-h264".
	 */
	public static String getPreferredFormat(Context ctx)
	{
		if (TvApplication.useHTTPLiveStreams())
		{	
			return ATTR_VAL_HLS;
		}		

		String format = TvApplication.isH264Support() ? ATTR_VAL_H264 : ATTR_VAL_MPEG4;

		// absence rtsp authentication
		if (!TvApplication.useStreamAuthorization())
			format = ATTR_VAL_RTSP + format;
		
		return format;
	}
	
	/**
	 * Collected data for one channel; instances sort by descending language priority.
	 */
	public static class ChannelInfo implements Comparable<ChannelInfo>
	{
	    private static final String LNG_XX = "xx";
	    private static final String LNG_WW = "-ww";	    
	    
	    /**
	     * Set once an mrss url is seen; after that, plain urls, low urls and previews are ignored.
	     */
	    private static final int CHANNEL_FLAG_VOD = 1 << 0;
		private static final int CHANNEL_FLAG_FREE = 1 << 1;
				
		int mId;
		int mBitrate;
		int mBitrateLo;
		byte mFlags;
		String mName;
		String mDesc;
		String mLogo;
		String mPreview;
		String mUrl;
		String mUrlLo;
		String mPackage;
		String mLang;
		
		/**
		 * Rank taken from the language map, or 0 when no lookup matched.
		 */
		int mLanguagePriority;

		public final void setId(int id)
		{
			mId = id;
		}
		
		public final void setBitrate(int bt)
		{
			mBitrate = bt;
		}
		
		public final void setBitrateLo(int bt)
		{
			mBitrateLo = bt;
		}
		
		public final void setName(String s)
		{
			mName = s;
		}
		
		public final void setDesc(String s)
		{
			mDesc = s;
		}
		
		public final void setLogo(String s)
		{
			mLogo = s;
		}
		
		public final void setPreview(String s)
		{
			if ((mFlags & CHANNEL_FLAG_VOD) == 0) // skip preview of VOD
				mPreview = s;
		}
		
		public final void setUrl(String s)
		{
			if ((mFlags & CHANNEL_FLAG_VOD) == 0) // VOD keeps its mrss url
				mUrl = s;
			//else: mUrl has already contain correct mrss url
		}
		
		public final void setUrlLo(String s)
		{
			if ((mFlags & CHANNEL_FLAG_VOD) == 0) // if VOD - skip lo url
				mUrlLo = s;
		}
		
		public final void setFlag(int mask, boolean set)
		{
			// The result is narrowed back to a byte; both masks fit in its low bits.
			mFlags = set ? (byte)(mFlags | mask) : (byte)(mFlags & ~mask);
		}
		
		public final void setFree(boolean free)
		{
			setFlag(CHANNEL_FLAG_FREE, free);
		}
		
		/**
		 * Builds a list with a semicolon after each name, so "a" then "b" gives "a;b;".
		 */
		public final void addPackage(String s)
        {
			if (mPackage == null)
			    mPackage = s;
			else
			    mPackage += s;
			mPackage += ";";
        }
		
		/**
		 * Overrides any earlier plain url and drops the low url and preview, so the mrss url wins
		 * whatever order the url elements come in.
		 */
		public final void setUrlMrss(String s)
		{			
			mUrl = s;
			mUrlLo = null;
			mPreview = null; // skip preview of VOD
			mFlags |= CHANNEL_FLAG_VOD;
		}

		/**
		 * Lookups run from most to least specific, and the first hit wins: the lowercased
		 * language; that language plus "-ww" when international is set and not "0"; "xx-ww" for
		 * international channels; then "xx". For example, lang "EN" with international "1" and map
		 * {en-ww=3, xx=1} misses "en" and takes 3.
		 */
		public final void setLang(String lng, String international, HashMap<String, Integer> LngMap)
		{
		    boolean ww = !TextUtils.isEmpty(international) && !international.equals(STR_VAL_0);
		    Integer priority;
		    if (!TextUtils.isEmpty(lng))
		    {
		       mLang = lng.toLowerCase();
		       if ((priority = LngMap.get(mLang)) != null)
		       {
		           mLanguagePriority = priority;
		           return;
		       }
		       
		       if (ww && (priority = LngMap.get(mLang + LNG_WW)) != null)
		       {
		           mLanguagePriority = priority;
		           return;
		       }
		    }
		       
		    if (ww && (priority = LngMap.get(LNG_XX + LNG_WW)) != null)
		    { 
		        mLanguagePriority = priority;
	            return;
	        }
	        
	        if ((priority = LngMap.get(LNG_XX)) != null)
	        {
	            mLanguagePriority = priority;
	        }		    
		}
		/**
		 * Higher priority sorts first. Ranks are 0 or list positions counted from 1, so the
		 * subtraction cannot overflow.
		 */
		@Override public int compareTo(ChannelInfo another)
		{
			return another.mLanguagePriority - mLanguagePriority;
		}
	}
	
	/**
	 * Base for handlers that always want the element's text: startElement returns the handler
	 * itself.
	 */
	public static abstract class XMLElementHandler implements XMLStartHandler, XMLEndHandler
	{
		protected XMLElementHandler() {}

		@Override public XMLEndHandler startElement(Attributes attr)
		{ 
			return this; 
		}
	}

	/**
	 * One entry per open element, null for unmapped or rejected ones, so pushes and pops stay
	 * paired with SAX start and end events.
	 */
	protected final ArrayList<XMLEndHandler> mEndHandler;
	protected final HashMap<String, XMLStartHandler> XMLElements;
	protected ChannelInfo mCurrentChannel;
	protected MenuActions mActions;
	/**
	 * Non-null only between the start and end of an action element that produced a link action.
	 */
	protected MenuActions.Action mCurrentAction;

	/**
	 * Matches on the lowercased local name. A null entry is still pushed so that the next pop
	 * belongs to this element.
	 */
	@Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// get element handler if exists
		final XMLStartHandler handler = XMLElements.get(localName.toLowerCase());
	    mEndHandler.add(handler == null ? null : handler.startElement(attributes));
	}
	
	/**
	 * Characters are dropped while the innermost element is ignored. SAX may split one text across
	 * several calls, so each chunk is appended.
	 */
	@Override public void characters(char[] ch, int start, int length) throws SAXException
	{
		final XMLEndHandler handler = getEndHandler();
		if (handler != null)
			elementText.append(ch, start, length);
	}
	
	/**
	 * Pops the entry pushed by the matching start; an empty buffer is passed as an empty string.
	 */
	@Override public void endElement(String uri, String localName, String qName) throws SAXException 
	{
	    final XMLEndHandler handler = popEndHandler();
	    if (handler != null)
            handler.endElement(elementText.length() > 0 ? elementText.toString().trim() : "");
	    
	    // Clearing after every end, including ignored ones, keeps a child's text out of its
	    // parent's buffer.
	    elementText.setLength(0);
	}
	
	private XMLEndHandler getEndHandler()
	{
		final int iLast = mEndHandler.size() - 1;
		return iLast < 0 ? null : mEndHandler.get(iLast);
	}
	
	private XMLEndHandler popEndHandler()
	{
		final int iLast = mEndHandler.size() - 1;
		return iLast < 0 ? null : mEndHandler.remove(iLast);
	}
}
