/*
 * Extends the channel XML parser with handlers for the settings and sync_url elements, whose text
 * is passed through StringUtils.convertUrl and handed to TvApplicationUseAuth when each element
 * ends.
 */
package com.norvolin.tvlibauth;

import android.content.Context;

import com.norvolin.tvlib.generic.ChannelsXmlParser;
import com.norvolin.tvlib.utils.StringUtils;

public class AuthChannelsXmlParser extends ChannelsXmlParser
{

	public AuthChannelsXmlParser(Context ctx, String[] Languages)
	{
		super(ctx, Languages);
		
		XMLElements.put("settings", new ChannelsXmlParser.XMLElementHandler()
		{

			@Override
			public void endElement(final String text)
			{
				TvApplicationUseAuth.setSettingsUrl(StringUtils.convertUrl(text));
			}
		
		});
		
		XMLElements.put("sync_url", new ChannelsXmlParser.XMLElementHandler()
		{

			@Override
			public void endElement(final String text)
			{
				TvApplicationUseAuth.setSyncUrl(StringUtils.convertUrl(text));
			}
		
		});
		
	}

}
