/*
 * One serializable block of a message as it travels over the object stream: the message id, an
 * order value, the block bytes and whether it ends the message; setters return this so calls can
 * chain.
 */
package com.company.product.socket.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class SocketBlockDataDto implements Serializable {

	private static final long serialVersionUID = 8770836685982159110L;
	private String messageId;
	private int order;
	private byte[] data;
    private boolean last;
}
