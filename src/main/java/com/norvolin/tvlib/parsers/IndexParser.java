/*
 * Reads a sync index XML document with SAX and turns it into add and remove work items plus the
 * manifest revision. parse swaps in the caller's list, lets Xml.parse call startElement for each
 * element, and then returns the revision taken from the manifest element.
 */
package com.norvolin.tvlib.parsers;

import android.util.Xml;

import com.norvolin.tvlib.sync.SyncItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IndexParser extends DefaultHandler {

    /**
     * Replaced by the caller's list on each parse call, so items go straight into that list.
     */
    private List<SyncItem> items = new LinkedList<SyncItem>();
    private String revision = null;

    public IndexParser() {}

    @Override
    public void startElement(String uri, String localName, String qname,
            Attributes attrs) throws SAXException {
        // Names match case-insensitively, and other elements are ignored. A missing attribute
        // gives a null id or file.
        if (localName.equalsIgnoreCase("add")) {
            String id = attrs.getValue("id");
            String file = attrs.getValue("file");
            SyncItem item = new SyncItem(SyncItem.TYPE_ADD, file, id);
            items.add(item);
        } else if (localName.equalsIgnoreCase("remove")) {
            String id = attrs.getValue("id");
            SyncItem item = new SyncItem(SyncItem.TYPE_REMOVE, null, id);
            items.add(item);
        } else if (localName.equalsIgnoreCase("manifest")) {
            revision = attrs.getValue("revision");
        }
    }

    public String parse(InputStream includeStream, List<SyncItem> items)
            throws IOException, SAXException {
        this.items = items;
        Xml.parse(includeStream, Xml.Encoding.UTF_8, this);
        return revision;
    }
}
