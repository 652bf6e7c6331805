/*
 * SAX handler base that turns a url element into a RESPONSE_URL response holding the URL and a
 * trial flag. Every other element goes on to the base task.
 */
package com.norvolin.tvlibauth;

import android.text.TextUtils;

import com.norvolin.tvlib.app.activity.TvActivity;

import org.xml.sax.Attributes;

public abstract class UrlDowloadTask extends AuthXmlDownloader.BaseDownloadTask
{
  protected static final int RESPONSE_URL = 4;

  protected static final String ELEMENT_URL = "url";
  protected static final String ATTR_TRIAL = "trial";

  protected boolean mTrialMode;

  public UrlDowloadTask(AuthXmlDownloader thread, TvActivity ctx, String url)
  {
    super(thread, ctx, url);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    // The trial flag is read from the url element's start tag, before its text arrives.
    if (ELEMENT_URL.equalsIgnoreCase(localName))
      mTrialMode = "true".equalsIgnoreCase(attributes.getValue(ATTR_TRIAL));
    else
      super.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
  {
    if (ELEMENT_URL.equalsIgnoreCase(localName))
    {
      String url = mBuffer.toString().trim();

      // Empty url text leaves the response type as it was, so no URL response is reported.
      if (!TextUtils.isEmpty(url))
      {
        mResponseText = url;
        mResponseType = RESPONSE_URL;
      }
    }
    super.endElement(uri, localName, qName);
  }

}
