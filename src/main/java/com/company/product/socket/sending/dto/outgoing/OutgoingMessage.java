/*
 * Tracks one message being sent: its parts, the object stream they are written to, three position
 * counters that all start at 0, and a callback that is told whether writing succeeded.
 */
package com.company.product.socket.sending.dto.outgoing;

import java.io.ObjectOutputStream;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Container around all outgoing parts related to source message.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OutgoingMessage
{
    private String                  messageId;
    private ObjectOutputStream      targetStream;
    private List<OutgoingPart>      parts;
    private int                     currentPart = 0;
    private int                     currentBlockInPart = 0;
    private int                     blockIndex = 0;
    private OutgoingMessageCallback onMessageWriteFinished;
}
