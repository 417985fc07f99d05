/*
 * checks that a body is split into blocks of at most BLOCK_SIZE_RPC bytes, each headed by a type
 * byte, and joined back, and that file-data bodies and null blocks are refused.
 */
package com.company.product.socket.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.socket.sending.dto.MessagePart.BLOCK_TYPE;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MessagePartBlockUtilsTest
{
    @Test
    void aLongBodyIsSplitIntoTypedBlocksAndJoinedBack() throws IOException
    {
        // 2 * BLOCK_SIZE_RPC + 10 bytes give two full blocks of BLOCK_SIZE_RPC + 1 bytes and a
        // last block of 10 + 1 = 11 bytes, because each block has one type byte in front.
        byte[] body = new byte[2 * MessagePartBlockUtils.BLOCK_SIZE_RPC + 10];
        Arrays.fill(body, (byte) 'x');
        body[body.length - 1] = 'y';

        byte[][] blocks = MessagePartBlockUtils.toBlocks(BLOCK_TYPE.HTTP, body);

        assertEquals(3, blocks.length);
        assertEquals(BLOCK_TYPE.HTTP.getValue(), blocks[0][0]);
        // only the first block carries the given type; the blocks that follow are CONTINUE blocks.
        assertEquals(BLOCK_TYPE.CONTINUE.getValue(), blocks[1][0]);
        assertEquals(BLOCK_TYPE.CONTINUE.getValue(), blocks[2][0]);
        assertEquals(MessagePartBlockUtils.BLOCK_SIZE_RPC + 1, blocks[0].length);
        assertEquals(11, blocks[2].length);
        // the last byte 'y' shows that fromBlocks keeps the order of the data and the last byte
        // when it drops the type bytes.
        assertArrayEquals(body, MessagePartBlockUtils.fromBlocks(Arrays.asList(blocks)));
    }

    @Test
    void fileDataAndNullBlocksAreRefused()
    {
        assertThrows(FeatureNotSupportedException.class, () -> MessagePartBlockUtils.toBlocks(BLOCK_TYPE.FILE_DATA, new byte[] { 1 }));
        IOException e = assertThrows(IOException.class, () -> MessagePartBlockUtils.fromBlocks(new byte[][] { { 1, 2 }, null }));
        // the message names the index of the null block, here 1.
        assertEquals("null block at index 1", e.getMessage());
    }
}
