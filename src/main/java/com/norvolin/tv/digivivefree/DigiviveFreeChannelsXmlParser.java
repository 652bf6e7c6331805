/*
 * Adds three handlers to the inherited XMLElements map for redirect, cookies and url elements in
 * the channel feed. A redirect element whose action attribute equals "exit", ignoring case, sets
 * mProcessRedirect until its end tag. A url element inside such a block stops parsing by throwing
 * ChannelsXmlParser.Exception with the converted url and SYNC_STATE_REDIRECT. The text of a
 * cookies element is stored through DigiviveFreeTvApplication.setCookies.
 */
package com.norvolin.tv.digivivefree;

import android.content.Context;

import com.norvolin.tv.digivive.DigiviveChannelsXmlParser;
import com.norvolin.tvlib.generic.ChannelsXmlParser;
import com.norvolin.tvlib.utils.StringUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DigiviveFreeChannelsXmlParser extends DigiviveChannelsXmlParser {
	private final String	ELEMENT_COOKIES			= "cookies";

	private final String	ELEMENT_REDIRECT		= "redirect";

	private final String	ELEMENT_URL				= "url";

	private final String	VALUE_EXIT				= "exit";

	private boolean mProcessRedirect;

	private final XMLStartHandler	mUrlHandler;

	DigiviveFreeChannelsXmlParser(Context ctx, String[] Languages) {
		super(ctx, Languages);

		XMLElements.put(ELEMENT_REDIRECT, new XMLHandler() {

			@Override
			public XMLEndHandler startElement(Attributes attr) {
				XMLHandler	handler = this;

				if (VALUE_EXIT.equalsIgnoreCase(attr.getValue("action"))) {
					// The url handler below reads this flag, so only url elements nested in an
					// exit redirect are treated as redirects.
					mProcessRedirect = true;
				} else {
					// For any other action the flag is left unchanged and null is returned instead
					// of this handler.
					handler = null;
				}

				return handler;
			}

			@Override
			public void endElement(String text) {
				// Clearing the flag at the end tag sends later url elements back to the previously
				// registered handler.
				mProcessRedirect = false;
			}
		});

		XMLElements.put(ELEMENT_COOKIES, new XMLElementHandler() {

			@Override
			public void endElement(String text) {
				DigiviveFreeTvApplication.getInstance().setCookies(text);
			}
		});

		// Outside a redirect block the previously registered url handler is used
		mUrlHandler = XMLElements.put(ELEMENT_URL, new XMLHandler() {

			@Override
			public XMLEndHandler startElement(Attributes attr) {
				// Inside an exit redirect this handler is returned, so the url's text reaches the
				// endElement below.
				return !mProcessRedirect ? mUrlHandler.startElement(attr) : this;
			}

			@Override
			public void endElement(String text) throws SAXException {
				// Throwing ends the parse; the state carried is the same value
				// DigiviveFreeMainActivity checks in handleStateChange.
				throw new ChannelsXmlParser.Exception(StringUtils.convertUrl(text), DigiviveFreeTvApplication.SYNC_STATE_REDIRECT);
			}
		});
	}
}
