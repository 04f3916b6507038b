/*
 * Finds a channel id inside an APK's signing block without unpacking the zip. readChannel finds
 * the central directory through the EOCD record, then reads the 24-byte footer just before it (the
 * block size plus the magic). It then walks the block's id-value pairs until one carries
 * CHANNEL_BLOCK_ID. Every read goes through read(), which returns little-endian buffers as both
 * formats need.
 */
package com.fenvitix.tools.apkchannel.v2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * v2-signed APKs carry the channel id in the APK Signing Block (just before the central
 * directory) as the UTF-8 value of the id-value pair CHANNEL_BLOCK_ID.
 */
public class ApkChannelTool {
    public static final int CHANNEL_BLOCK_ID = 0x43484e4c;
    private static final int EOCD_MAGIC = 0x06054b50;
    private static final String BLOCK_MAGIC = "APK Sig Block 42";

    /** The channel id, or null when the file has no signing block or no channel pair. */
    public static String readChannel(String apkPath) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apkPath, "r")) {
            long cdOffset = centralDirectoryOffset(file);
            // A missing EOCD gives -1. An offset under 24 leaves no room for a footer, so both
            // cases mean no block.
            if (cdOffset < 24) {
                return null;
            }
            ByteBuffer footer = read(file, cdOffset - 24, 24);
            // The size counts everything after the block's leading size field: the pairs, the
            // repeated size and the 16-byte magic.
            long blockSize = footer.getLong();
            if (!BLOCK_MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))
                    || blockSize < 24 || blockSize > cdOffset - 8) {
                return null;
            }
            // Example: with cdOffset 1000 and blockSize 200, the footer is bytes 976 to 999, the
            // pairs are the 176 bytes from 800, and the block itself starts at 792.
            ByteBuffer pairs = read(file, cdOffset - blockSize, (int) (blockSize - 24));
            // Each pair is an 8-byte length, a 4-byte id, then the value. Fewer than 12 bytes left
            // cannot hold another pair.
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                // A length too short for the id, or running past the buffer, marks a broken block
                // and ends the search with null.
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int id = pairs.getInt();
                // The length includes the id: a length of 9 means a 4-byte id plus 5 value bytes.
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (id == CHANNEL_BLOCK_ID) {
                    return new String(value, StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    /** From the End Of Central Directory record, found backwards past a comment of up to 64 KB. */
    private static long centralDirectoryOffset(RandomAccessFile file) throws IOException {
        long length = file.length();
        // The EOCD record is 22 bytes plus a comment of at most 65535 bytes, so it lies within the
        // last 65557 bytes or the whole file if that is shorter.
        int span = (int) Math.min(length, 0xffff + 22);
        ByteBuffer tail = read(file, length - span, span);
        for (int i = span - 22; i >= 0; i--) {
            // A match needs the signature and a comment length equal to the bytes after the
            // 22-byte record. This way the record ends exactly at the file's end, and signature
            // bytes inside a comment are rejected. With no comment, the match is at span - 22 with
            // length 0.
            if (tail.getInt(i) == EOCD_MAGIC && (tail.getShort(i + 20) & 0xffff) == span - 22 - i) {
                // Bytes 16 to 19 of the record hold the central directory offset, read as
                // unsigned.
                return tail.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        // readFully throws EOFException when the file ends before size bytes are read.
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
