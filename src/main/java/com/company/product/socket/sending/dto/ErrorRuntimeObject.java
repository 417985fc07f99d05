package com.company.product.socket.sending.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Keeps the original response body together with the error that occurred while the client was parsing it.
 */
@AllArgsConstructor
public class ErrorRuntimeObject
{
    @Getter
    @Setter
    private String    responseText;
    /**
     * The error raised while parsing; responseText is the body it failed on, kept so the caller
     * can still inspect it.
     */
    @Getter
    @Setter
    private Throwable t;
}
