/*
 * Gets the authorization document and pulls out its language list. When no auth URL is configured,
 * download takes the presync languages from the application instead. Otherwise it streams the
 * document from that URL and runs a SAX parse, where endElement takes the trimmed text of the
 * status and languages elements. getLanguages then returns the result, which is null if nothing
 * set it.
 */
package com.norvolin.tvlib.sync;

import android.util.Xml;

import com.norvolin.tvlib.app.shared.IOHelper;
import com.norvolin.tvlib.generic.TvApplication;
import com.norvolin.tvlib.utils.FileDownloadUtil;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AuthorizationInfo extends DefaultHandler {


    private final String ELEMENT_STATUS = "status";
    private final String ELEMENT_SUBSCRIPTION = "subscription";
    private final String ELEMENT_KEY = "key";
    private final String ELEMENT_ACTION = "action";
    private final String ELEMENT_LANGUAGES = "languages";
    private final String LANGUAGES_SPLITTER = " *, *";

    private final String ATTR_TYPE = "type";
    private final String ATTR_VALUE = "value";
    private final String ATTR_END_DATE = "end-date";

    private final String ATTR_VAL_OK = "OK";

    /**
     * Buffers text between tags and is emptied after every end tag, so each element's value starts
     * fresh.
     */
    private final StringBuilder mElementText = new StringBuilder();

    private String[] mLanguages;
    private boolean mStatusOK = false;

    public void download() throws IOException {
        if (TvApplication.getAuthUrl() == null) {
            mLanguages = TvApplication.getPresyncLanguages();
        } else {
            InputStream authStream = null;

            try {
                authStream = FileDownloadUtil.getStream(TvApplication.getAuthUrl(), null, null,
                        null);
                Xml.parse(authStream, Xml.Encoding.UTF_8, this);
            } catch (SAXException e) {
                e.printStackTrace();
            } finally {
                IOHelper.closeSilent(authStream);
            }
        }
    }

    public String[] getLanguages() {
        return mLanguages;
    }

    @Override
    public void startElement(String uri, String localName, String qname, Attributes attrs)
            throws SAXException {

        if (localName.equalsIgnoreCase(ELEMENT_SUBSCRIPTION)) {
        } else if (localName.equalsIgnoreCase(ELEMENT_KEY)) {
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        mElementText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equalsIgnoreCase(ELEMENT_STATUS)) {
            mStatusOK = mElementText.toString().trim().toUpperCase().equals(ATTR_VAL_OK);
        } else if (localName.equalsIgnoreCase(ELEMENT_LANGUAGES)) {
            // Lower-cased and split on commas with any spaces around them, so "EN , ru,De" becomes
            // [en, ru, de]. Empty text gives one empty string.
            mLanguages = mElementText.toString().trim().toLowerCase().split(LANGUAGES_SPLITTER);
        }
        mElementText.setLength(0);
    }
}
