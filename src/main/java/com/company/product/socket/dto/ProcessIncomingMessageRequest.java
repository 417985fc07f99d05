/*
 * Carries one complete incoming message: the sending host, its connection identifier, the message
 * id and its received parts, set once through the constructor and read through getters.
 */
package com.company.product.socket.dto;

import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ProcessIncomingMessageRequest{

    private String sourceHost;
    private String connectionIdentifier;
    private String messageId;
    private List<IncomingPart> parts;
}
