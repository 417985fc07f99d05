package com.company.product.socket.sending.dto.outgoing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Internal representation of an outgoing file part. The file is opened at the first read, so a file that can't be
 * read fails while its blocks are created.
 */
@RequiredArgsConstructor
public class OutgoingFile implements OutgoingPart
{
    /**
     * The file is opened by the first getStream call, not here, so a missing file fails only when
     * its blocks are created.
     */
    @Getter
    private final File    file;
    private final boolean deleteFile; // the file is deleted when the part is closed

    private InputStream stream;

    /**
     * Every call after the first returns the same stream, so each read goes on where the last one
     * stopped.
     */
    public InputStream getStream() throws IOException
    {
        if (stream == null) {
            stream = new FileInputStream(file);
        }
        return stream;
    }

    public void close()
    {
        // This runs before the delete so the file is closed when it is removed; it also works when
        // the stream was never opened.
        IOUtils.closeQuietly(stream);
        if (deleteFile) {
            FileUtils.deleteQuietly(file);
        }
    }
}
