// Stand-in for the APK expansion zip-file library (not on any registry here): reads the central
// directory of an expansion zip and gives, for an entry stored without compression, a file
// descriptor over the expansion file with the entry's data offset and length, so that the engine
// can read it in place. Zip64 archives are not read.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile {
    private static final int END_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_SIGNATURE = 0x04034b50;
    private static final int END_SIZE = 22;
    private static final int CENTRAL_SIZE = 46;
    private static final int LOCAL_SIZE = 30;
    private static final int MAX_COMMENT = 0xffff;
    private static final int STORED = 0;

    private static final class Entry {
        int method;
        long compressedSize;
        long localHeaderOffset;
    }

    private final File file;
    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    public ZipResourceFile(String zipFileName) throws IOException {
        file = new File(zipFileName);
        RandomAccessFile zip = new RandomAccessFile(file, "r");
        try {
            readCentralDirectory(zip);
        } finally {
            zip.close();
        }
    }

    private void readCentralDirectory(RandomAccessFile zip) throws IOException {
        long length = zip.length();
        if (length < END_SIZE) {
            throw new IOException(file + " is too short to be a zip file");
        }
        // The end record sits at the very end, followed only by a comment of at most 64 KiB.
        int tailSize = (int) Math.min(length, END_SIZE + MAX_COMMENT);
        byte[] tail = new byte[tailSize];
        zip.seek(length - tailSize);
        zip.readFully(tail);
        int end = -1;
        for (int i = tailSize - END_SIZE; i >= 0; i--) {
            if (int32(tail, i) == END_SIGNATURE) {
                end = i;
                break;
            }
        }
        if (end < 0) {
            throw new IOException(file + " has no zip end record");
        }
        int count = int16(tail, end + 10);
        long directorySize = uint32(tail, end + 12);
        long directoryOffset = uint32(tail, end + 16);
        if (directoryOffset + directorySize > length) {
            throw new IOException(file + " has a central directory outside the file");
        }

        byte[] directory = new byte[(int) directorySize];
        zip.seek(directoryOffset);
        zip.readFully(directory);
        int pos = 0;
        for (int n = 0; n < count; n++) {
            if (pos + CENTRAL_SIZE > directory.length || int32(directory, pos) != CENTRAL_SIGNATURE) {
                throw new IOException(file + " has a damaged central directory");
            }
            int nameLength = int16(directory, pos + 28);
            int extraLength = int16(directory, pos + 30);
            int commentLength = int16(directory, pos + 32);
            Entry entry = new Entry();
            entry.method = int16(directory, pos + 10);
            entry.compressedSize = uint32(directory, pos + 20);
            entry.localHeaderOffset = uint32(directory, pos + 42);
            String name = new String(directory, pos + CENTRAL_SIZE, nameLength, StandardCharsets.UTF_8);
            entries.put(name, entry);
            pos += CENTRAL_SIZE + nameLength + extraLength + commentLength;
        }
    }

    // null when the entry is missing or compressed (a compressed entry cannot be read in place).
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = entries.get(assetPath);
        if (entry == null || entry.method != STORED) {
            return null;
        }
        try {
            long dataOffset;
            RandomAccessFile zip = new RandomAccessFile(file, "r");
            try {
                // The local header's name and extra field may differ in length from the central ones.
                byte[] header = new byte[LOCAL_SIZE];
                zip.seek(entry.localHeaderOffset);
                zip.readFully(header);
                if (int32(header, 0) != LOCAL_SIGNATURE) {
                    return null;
                }
                dataOffset = entry.localHeaderOffset + LOCAL_SIZE + int16(header, 26) + int16(header, 28);
            } finally {
                zip.close();
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(fd, dataOffset, entry.compressedSize);
        } catch (IOException e) {
            return null;
        }
    }

    private static int int16(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static int int32(byte[] b, int i) {
        return int16(b, i) | int16(b, i + 2) << 16;
    }

    private static long uint32(byte[] b, int i) {
        return int32(b, i) & 0xffffffffL;
    }
}
