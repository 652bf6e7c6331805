/*
 * Answers a build-flag query: isFull always returns true here.
 */
package com.norvolin.tvlib.app;

public class BuildProperties {
    public static boolean isFull() {
        return true;
    }
}
