/*
 * Holds one sync step with read-only accessors: TYPE_ADD or TYPE_REMOVE, an id, and a file for
 * adds. The no-argument constructor leaves type at 0, which equals TYPE_ADD.
 */
package com.norvolin.tvlib.sync;

public class SyncItem {
    public static final int TYPE_ADD = 0;
    public static final int TYPE_REMOVE = 1;

    private int type;
    private String file;
    private String id;

    public SyncItem(int type, String file, String id) {
        this.type = type;
        this.file = file;
        this.id = id;
    }

    public SyncItem() {
    }
    
    public int getType() {
        return type;
    }

    public String getFile() {
        return file;
    }

    public String getId() {
        return id;
    }
}
