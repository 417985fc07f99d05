/*
 * Groups the parts received for one message id, with setters that return the object so calls can
 * be chained; currentPart starts at 0 and initialBlockType stores a block type for the message.
 */
package com.company.product.socket.sending.dto.incoming;

import com.company.product.socket.sending.dto.MessagePart;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Container around all incoming parts related to source message.
 */
@Getter
@Setter
@Accessors(chain = true)
public class IncomingMessage
{
    private String                 messageId;
    private List<IncomingPart>     parts;

    private MessagePart.BLOCK_TYPE initialBlockType;

    private int currentPart = 0;
}
