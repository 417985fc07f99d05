/*
 * Splits a byte array into blocks that each begin with a one-byte type header, and joins blocks
 * back by dropping those headers. Only the first block carries the real type; later blocks are
 * marked CONTINUE.
 */
package com.company.product.socket.utils;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.socket.sending.dto.MessagePart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

public class MessagePartBlockUtils
{
    /**
     * Block size for JSON, exception and other RPC calls.
     */
    public static final int BLOCK_SIZE_RPC  = 4095;

    /**
     * Block size for file and images transportation.
     */
    public static final int BLOCK_SIZE_FILE = 1048575;

    /**
     * Always uses BLOCK_SIZE_RPC. Example: 10000 bytes give ceil(10000/4095) = 3 blocks carrying
     * 4095, 4095 and 1810 data bytes, each one byte longer for its header. An empty source gives
     * zero blocks.
     */
    public static byte[][] toBlocks(MessagePart.BLOCK_TYPE blockType, byte[] source)
    {
        Objects.requireNonNull(source, "source");

        if (blockType == MessagePart.BLOCK_TYPE.FILE_DATA) {
            // file data is not split into blocks here
            throw new FeatureNotSupportedException("unsupported block type");
        }

        if (source.length == 0) {
            return new byte[][]{ };
        }

        int totalLength = source.length;

        int blockSize = BLOCK_SIZE_RPC;

        int blockCount = (int)Math.ceil(((double)totalLength)/((double)blockSize));
        byte[][] result = new byte[blockCount][];

        int start = 0;

        for (int i=0; i<result.length; i++) {
            // Only the last block can be shorter than blockSize.
            int dataLength = ((start + blockSize) > source.length) ? source.length - start : blockSize;
            result[i] = new byte[dataLength + MessagePart.BLOCK_HEADER_SIZE];

            // data is copied after the header byte
            System.arraycopy(source, start, result[i], MessagePart.BLOCK_HEADER_SIZE, dataLength);

            // Example: a JSON source yields headers JSON, CONTINUE, CONTINUE.
            result[i][0] = (i > 0) ? MessagePart.BLOCK_TYPE.CONTINUE.getValue() : blockType.getValue();

            start += blockSize;
        }

        return result;
    }

    public static byte[] fromBlocks(List<byte[]> data) throws IOException
    {
        Objects.requireNonNull(data, "data");

        // Converts the list to an array and merges it with the overload below.
        return fromBlocks(data.toArray(new byte[0][0]));
    }

    public static byte[] fromBlocks(byte[][] data) throws IOException
    {
        Objects.requireNonNull(data, "data");

        // Each block is expected to begin with one header byte. Example: blocks of 4096, 4096 and
        // 1811 bytes give 10003 - 3 = 10000 data bytes.
        int size = 0;
        for (int i=0; i<data.length; i++) {
            if (data[i] == null) {
                throw new IOException("null block at index " + i);
            }
            size += data[i].length;
        }

        size -= data.length * MessagePart.BLOCK_HEADER_SIZE;

        ByteBuffer buffer = ByteBuffer.allocate(size);
        for (byte[] block : data) {
            int length = block.length - MessagePart.BLOCK_HEADER_SIZE;
            // A block holding only its header adds no data.
            if (length > 0) {
                buffer.put(block, MessagePart.BLOCK_HEADER_SIZE, length);
            }
        }

        // The buffer was allocated with exactly the data size, so its backing array is the full
        // result.
        return buffer.array();
    }
}
