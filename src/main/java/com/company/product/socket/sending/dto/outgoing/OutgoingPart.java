package com.company.product.socket.sending.dto.outgoing;

/**
 * A part of an outgoing message: an {@link OutgoingObject} or an {@link OutgoingFile}.
 */
public interface OutgoingPart
{
}
