/*
 * Scans a settings XML document for two things. One is an update entry that matches this device's
 * platform, pid and storefront and has a newer build number; its text becomes the returned update
 * URL. The other is channel ids, which are added to a set the caller supplies. parse stores the
 * current build number and the set, and Xml.parse then calls startElement, characters and
 * endElement in document order. Text is buffered per element and cleared at each end tag.
 */
package com.norvolin.tvlib.parsers;

import android.util.Log;
import android.util.Xml;

import com.norvolin.tvlib.generic.TvApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SettingsParser extends DefaultHandler {
    private static final String BUILD_ATTR = "build";
    private static final String PID_ATTR = "pid";
    private static final String PLATFORM_ATTR = "platform";
    private static final String FRONT_ATTR = "front";
    private static final String VERSION_ELEMENT = "version_for";
    private static final String CHANNEL_ELEMENT = "channel";
    private static final String ID_ATTR = "id";

    private final StringBuilder elementText = new StringBuilder();

    private long currentBuildNumber;
    private boolean shouldUpdate = false;
    private String updateUrl = null;

    private Set<Integer> problematicChannels;

    public SettingsParser() {}

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attrs)
            throws SAXException {
        // Reset at every start tag, so the URL is kept only when the matching version_for end tag
        // comes with no element starting in between.
        shouldUpdate = false;
        
        if (localName.equalsIgnoreCase(VERSION_ELEMENT)) {
            String platform = TvApplication.getPlatform();
            String pid = TvApplication.getPid();
            String storefront = TvApplication.getStorefront();
            // All three attributes must match, ignoring case. A missing attribute compares against
            // null and does not match.
            if (platform.equalsIgnoreCase(
                    attrs.getValue(PLATFORM_ATTR)) && pid.equalsIgnoreCase(
                    attrs.getValue(PID_ATTR)) && storefront.equalsIgnoreCase(attrs.getValue(FRONT_ATTR))) {
                try {
                    int buildNumber = Integer.parseInt(attrs.getValue(BUILD_ATTR));
                    // Example: with current build 120, a build attribute of 125 sets the flag,
                    // while 120 or lower leaves it false. A missing or non-numeric build is logged
                    // and skipped.
                    if (currentBuildNumber < buildNumber) {
                        shouldUpdate = true;
                    }
                } catch (NumberFormatException e) {
                    Log.d("SettingsParser", "malformed settings.xml(autoupdate):", e);
                }
            }            
        } else  if (localName.equalsIgnoreCase(CHANNEL_ELEMENT)) {
            // Catches any exception, so a missing or non-numeric id is logged and that channel is
            // skipped.
            try {
                int id = Integer.valueOf(attrs.getValue(ID_ATTR));
                problematicChannels.add(id);
            } catch (Exception e) {
                Log.d("SettingsParser", "malformed settings.xml(problematic channels):", e);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        elementText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (shouldUpdate && localName.equalsIgnoreCase(VERSION_ELEMENT)) {
            updateUrl = elementText.toString().trim();
        }
        elementText.setLength(0);
    }

    public String parse(InputStream settings, long currentBuildNumber,
            Set<Integer> problematicChannels)
            throws IOException, SAXException {
        this.currentBuildNumber = currentBuildNumber;
        this.problematicChannels = problematicChannels;
        Xml.parse(settings, Xml.Encoding.UTF_8, this);
        return updateUrl;
    }
}
