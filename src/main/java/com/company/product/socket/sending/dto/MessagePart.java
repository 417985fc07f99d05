package com.company.product.socket.sending.dto;

import java.io.Serializable;

public interface MessagePart extends Serializable
{
    enum BLOCK_TYPE
    {
        /**
         * These byte values are written as the header byte of each block, so changing one breaks
         * reading blocks written with the old value.
         */
        JSON((byte)1),       // serialized message body
        EXCEPTION((byte)2),  // serialized exception information
        FILE_INFO((byte)3),  // information like file name
        FILE_DATA((byte)4),  // file data; not split into blocks
        ERROR((byte)5),      // error response
        CONTINUE((byte)6),   // next part of block data
        HTTP((byte)7)        // message for HTTP transport
        ;

        /**
         * Linear scan over the constants; an unknown byte throws IllegalArgumentException instead
         * of returning null, so a corrupt header surfaces as an exception.
         */
        public static BLOCK_TYPE fromValue(byte value)
        {
            for (final BLOCK_TYPE type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            throw new IllegalArgumentException("unknown block type: " + value);
        }

        private byte value;

        BLOCK_TYPE(byte value)
        {
            this.value = value;
        }

        public byte getValue()
        {
            return value;
        }
    }

    /**
     * Size of the block header: one byte with the block type at the beginning of each block.
     */
    int BLOCK_HEADER_SIZE = 1;

    BLOCK_TYPE getType();
}
