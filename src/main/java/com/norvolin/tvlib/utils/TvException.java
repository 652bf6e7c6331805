/*
 * A checked exception that carries only a detail message.
 */
package com.norvolin.tvlib.utils;

public class TvException extends Exception {

    public TvException(String detailMessage) {
        super(detailMessage);
    }

}
