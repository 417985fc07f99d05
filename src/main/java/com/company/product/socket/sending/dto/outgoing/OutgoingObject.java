package com.company.product.socket.sending.dto.outgoing;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Internal representation of each outgoing message part.
 *
 * See {@link com.company.product.socket.utils.MessagePartBlockUtils#toBlocks(
 * com.company.product.socket.sending.dto.MessagePart.BLOCK_TYPE, byte[])}
 */
@AllArgsConstructor
public class OutgoingObject implements OutgoingPart
{
    /**
     * Blocks as produced by toBlocks: the first row begins with the part type byte, every later
     * row with CONTINUE.
     */
    @Getter
    private byte[][] data;
}
