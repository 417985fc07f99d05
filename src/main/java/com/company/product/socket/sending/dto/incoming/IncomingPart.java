package com.company.product.socket.sending.dto.incoming;

/**
 * A part of an incoming message: an {@link IncomingObject} or an {@link IncomingFile}.
 */
public interface IncomingPart
{
}
