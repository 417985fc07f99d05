package com.company.product.socket.sending.dto.incoming;

import com.company.product.socket.sending.dto.MessagePart;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Internal representation of each incoming message part. The part can consist of many blocks.
 * The type of message part is given by the value of {@link #blockType}.
 */
@AllArgsConstructor
public class IncomingObject implements IncomingPart
{
    @Getter
    private MessagePart.BLOCK_TYPE blockType;

    /**
     * One entry per received block, each still starting with its header byte;
     * MessagePartBlockUtils.fromBlocks strips the headers and joins the data.
     */
    @Getter
    private List<byte[]>           data;
}
