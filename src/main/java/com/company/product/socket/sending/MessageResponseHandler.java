/*
 * Callback through which a finished incoming message is passed to the party waiting for it.
 */
package com.company.product.socket.sending;

import com.company.product.socket.dto.ProcessIncomingMessageRequest;

public interface MessageResponseHandler {

    void processResponse(ProcessIncomingMessageRequest request);
}
