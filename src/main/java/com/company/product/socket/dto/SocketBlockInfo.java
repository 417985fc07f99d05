/*
 * Tags a received block with the peer host and the connection identifier it came from.
 */
package com.company.product.socket.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SocketBlockInfo {

    private String sourceHost;
    private String connectionIdentifier;
}
