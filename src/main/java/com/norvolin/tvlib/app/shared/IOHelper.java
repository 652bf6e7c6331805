/*
 * Two stream helpers: closeSilent closes any Closeable, ignoring null and IOException, and
 * readFile uses it to read a raw resource into text.
 */
package com.norvolin.tvlib.app.shared;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class IOHelper {

    public static void closeSilent(Closeable stream) {
        try {
            if(stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Lines are rejoined with '\n', so every line, the last one included, ends with exactly one
     * newline whatever the source's line endings were. On an IOException the result is the empty
     * string, not the lines read so far.
     */
    public static CharSequence readFile(Context ctx, int resourceId) {
        CharSequence val = "";

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(resourceId)));
            StringBuilder builder = new StringBuilder();

            String line;
            while((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }

            val = builder;
        } catch (IOException e) {
        } finally {
            closeSilent(reader);
        }
        return val;
    }

}
