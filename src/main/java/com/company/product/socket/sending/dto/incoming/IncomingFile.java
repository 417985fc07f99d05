/*
 * Holds a received file part: the temporary file and the stream its data is written to.
 * closeStream only ends writing, close also deletes the file to discard it, and renameTo changes
 * only the file's extension.
 */
package com.company.product.socket.sending.dto.incoming;

import java.io.File;
import java.io.OutputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Information related to each incoming message part related to a file.
 */
@AllArgsConstructor
public class IncomingFile implements IncomingPart
{
    @Getter
    private File         file;
    @Getter
    private OutputStream fileStream;

    public void closeStream()
    {
        IOUtils.closeQuietly(this.fileStream);
    }

    public void close()
    {
        IOUtils.closeQuietly(this.fileStream);
        FileUtils.deleteQuietly(file);
    }

    public void renameTo(String newFileName)
    {
        // Example: new name "report.pdf" and temp file "upload_tenant_42.tmp" give
        // "upload_tenant_42.pdf" in the same directory, because only the extension is taken over.
        final String newFileNameWithoutExtension = FilenameUtils.getBaseName(newFileName);
        final String newFileNameExtension        = FilenameUtils.getExtension(newFileName);

        // the file is renamed only when the new name has an extension
        if (newFileNameExtension == null || newFileNameExtension.isEmpty()) {
            return;
        }

        final String newFileNameWithOriginalPath = FilenameUtils.getBaseName(file.getName()) + "." + newFileNameExtension;
        final File newTmpFile = new File(file.getParentFile(), newFileNameWithOriginalPath);

        // If the rename fails, the old file stays and the field keeps pointing to it.
        if (file.renameTo(newTmpFile)) {
            this.file = newTmpFile;
        }
    }
}
