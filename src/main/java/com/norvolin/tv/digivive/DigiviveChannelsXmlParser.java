/*
 * Extends the authenticated channels parser so that an "apn" element in the channels XML builds an
 * Apn from its attributes and hands it to the application, which keeps only the first one;
 * returning null registers no end handler.
 */
package com.norvolin.tv.digivive;

import android.content.Context;

import com.norvolin.tvlib.generic.ChannelsXmlParser;
import com.norvolin.tvlibauth.AuthChannelsXmlParser;

import org.xml.sax.Attributes;

public class DigiviveChannelsXmlParser extends AuthChannelsXmlParser {
    public DigiviveChannelsXmlParser(Context ctx, String[] Languages) {
        super(ctx, Languages);
        XMLElements.put(Apn.ELEMENT_APN, new ChannelsXmlParser.XMLStartHandler() {
            public XMLEndHandler startElement(Attributes attr) {
                DigiviveTvApplication.getInstance().setCustomApn(new Apn(attr));
                return null;
            }
        });
    }
}
