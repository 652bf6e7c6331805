/*
 * Saves Android Parcel contents to files and reads them back, either raw (Save/Load) or as bare
 * deflate data with no zlib header (Pack/Unpack). The writers marshall the whole parcel in one go
 * and delete the target file when the parcel is empty. The file readers always return a freshly
 * obtained parcel, which stays empty when the file is missing or reading fails. Both file readers
 * pass their stream to the stream-based Load. Errors are printed, not thrown.
 */
package com.norvolin.tvlib.utils;

import android.os.Parcel;

import com.norvolin.tvlib.app.shared.IOHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ParcelUtil {

    public static void Save(Parcel parcel, File file) {
        // An empty parcel removes any stale file instead of writing zero bytes, so a later load
        // yields an empty parcel.
        if (parcel.dataSize() > 0) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(parcel.marshall());
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                IOHelper.closeSilent(fos);
            }
        } else {
            file.delete();
        }
    }

    public static Parcel Load(File file, int cbChunk) {
        Parcel parcel = Parcel.obtain();
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                Load(parcel, fis, cbChunk);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                IOHelper.closeSilent(fis);
            }
        }
        return parcel;
    }

    private static final int ZIP_BUFFER = 4096;

    public static void Pack(Parcel parcel, File file) {
        if (parcel.dataSize() > 0) {
            FileOutputStream fos = null;
            DeflaterOutputStream zos = null;
            Deflater def = null;
            try {
                fos = new FileOutputStream(file);
                // nowrap true writes deflate data with no header or checksum, so Unpack must read
                // it with a matching nowrap Inflater.
                def = new Deflater(Deflater.BEST_COMPRESSION, true);
                zos = new DeflaterOutputStream(fos, def, ZIP_BUFFER);
                byte[] data = parcel.marshall();
                zos.write(data, 0, data.length);
                // finish flushes the remaining compressed bytes before the streams are closed.
                zos.finish();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // The compressing wrapper is closed before the file stream it writes into.
                IOHelper.closeSilent(zos);
                IOHelper.closeSilent(fos);
                // A supplied Deflater is not ended by closing the stream.
                if (def != null)
                    def.end();
            }
        } else {
            file.delete();
        }
    }

    public static Parcel Unpack(File file, int cbChunk) {
        Parcel parcel = Parcel.obtain();
        if (file.exists()) {
            FileInputStream fis = null;
            InflaterInputStream zis = null;
            Inflater inf = null;
            try {
                fis = new FileInputStream(file);
                // Inflater(true) matches the nowrap Deflater used by Pack.
                zis = new InflaterInputStream(fis, inf = new Inflater(true), ZIP_BUFFER);
                Load(parcel, zis, cbChunk);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                IOHelper.closeSilent(zis);
                IOHelper.closeSilent(fis);
                // A supplied Inflater is not ended by closing the stream.
                if (inf != null)
                    inf.end();
            }
        }
        return parcel;
    }

    public static void Load(Parcel parcel, InputStream is, int cbChunk)
            throws IOException {
        // Starts at twice cbChunk and grows by cbChunk each time it fills, so cbChunk must be
        // positive; e.g. cbChunk 1024 gives 2048 bytes, then 3072 once 2048 bytes have arrived.
        byte[] buffer = new byte[cbChunk << 1];
        int cbOffset = 0;
        while (true) {
            final int cbRead = is.read(buffer, cbOffset,
                    buffer.length - cbOffset);
            if (cbRead < 0) {
                break;
            }
            cbOffset += cbRead;
            // Growing as soon as the buffer is full keeps the next read's length above zero until
            // the end of the stream.
            if (cbOffset >= buffer.length) {
                byte[] buffer2 = new byte[buffer.length + cbChunk];
                System.arraycopy(buffer, 0, buffer2, 0, cbOffset);
                buffer = buffer2;
            }
        }
        parcel.unmarshall(buffer, 0, cbOffset);
        // unmarshall leaves the position at the end of the data; rewinding lets callers read from
        // the first value.
        parcel.setDataPosition(0);
    }
}
