package com.company.product.socket.sending.dto;

import lombok.Getter;

/**
 * Internal representation of the {@link java.io.File} information, such as its name.
 */
public class MessageFilePart implements MessagePart
{
    @Getter
    private String fileName;

    @Override
    public BLOCK_TYPE getType()
    {
        return BLOCK_TYPE.FILE_INFO;
    }

    /**
     * Only the extension of this name is applied to the receiver's temporary file; the full name
     * is returned separately.
     */
    public MessageFilePart setFileName(String fileName)
    {
        this.fileName = fileName;
        return this;
    }
}
