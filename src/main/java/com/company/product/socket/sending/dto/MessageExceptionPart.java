package com.company.product.socket.sending.dto;

import lombok.Getter;

/**
 * Internal representation of the {@link Throwable}. The throwable itself is serialized into bytes (if it supports it)
 * and included in the response.
 */
public class MessageExceptionPart implements MessagePart
{
    @Getter
    private String classCanonicalName; // fallback, used when the serialized exception can't be read

    @Getter
    private String detailedMessage;    // fallback, used when the serialized exception can't be read

    @Getter
    private byte[] exception;          // serialized throwable, can't be read on client if not in CLASSPATH

    @Override
    public BLOCK_TYPE getType()
    {
        return BLOCK_TYPE.EXCEPTION;
    }

    /**
     * Setters return this so a part can be built in one chained expression before it is converted
     * to JSON.
     */
    public MessageExceptionPart setClassCanonicalName(String classCanonicalName)
    {
        this.classCanonicalName = classCanonicalName;
        return this;
    }

    public MessageExceptionPart setDetailedMessage(String detailedMessage)
    {
        this.detailedMessage = detailedMessage;
        return this;
    }

    /**
     * May stay null; the reader then rebuilds the throwable from the class name and detailed
     * message alone.
     */
    public MessageExceptionPart setException(byte[] exception)
    {
        this.exception = exception;
        return this;
    }
}
