/*
 * Callback that is told whether writing an outgoing message succeeded.
 */
package com.company.product.socket.sending.dto.outgoing;

public interface OutgoingMessageCallback
{
    void execute(boolean success);
}
