/*
 * Builds log entries that hold the text and byte count of incoming or outgoing parts, and maps a
 * response object's File fields to file parts by reflection. addFileParts, on the sending side,
 * adds one OutgoingFile for each non-null File field. loadFileParts, on the receiving side, swaps
 * each non-null File field for the matching received temp file, starting at part 1. Both pair
 * files with fields by their position in the collectInheritedFields order, so that order and the
 * set of non-null fields must agree on both sides.
 */
package com.company.product.socket.utils;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class MessageUtils
{
    /**
     * Builds a log entry from incoming or outgoing message parts; the logger records errors while reading them.
     */
    public static LogEntry toLogEntry(List parts, SocketCallLogger logger)
    {
        // A null or empty list gives the localized empty text and a length of 0.
        if (parts == null || parts.isEmpty()) {
            return new LogEntry(Lang.get("common.empty"), 0L);
        }

        // The first element picks the branch; later elements of the other kind are logged as
        // unsupported.
        Object candidate = parts.get(0);

        if (candidate instanceof IncomingPart) {
            return toLogEntryForIncoming(parts, logger);
        }
        else if (candidate instanceof OutgoingPart) {
            return toLogEntryForOutgoing(parts, logger);
        }
        else {
            throw new FeatureNotSupportedException("unknown message part type: " + (candidate == null ? "null" : candidate.getClass()));
        }
    }

    private static LogEntry toLogEntryForIncoming(List<IncomingPart> parts, SocketCallLogger logger)
    {
        long length = 0;
        String result = "";

        if (parts != null && !parts.isEmpty()) {
            for (IncomingPart part : parts) {

                // A file adds only its length; its content is never put into the text.
                if (part instanceof IncomingFile) {
                    File file = ((IncomingFile)part).getFile();
                    if (file != null) {
                        try {
                            // File.length returns 0 when the file does not exist.
                            length += file.length();
                        } catch (Throwable t) {
                            logger.errorException(t);
                        }
                    }
                }

                else if (part instanceof IncomingObject) {
                    // blocks are merged before they are logged
                    IncomingObject objectPart = (IncomingObject)part;
                    try {
                        List<byte[]> data = objectPart.getData();
                        if (data != null) {
                            byte[] bytes = MessagePartBlockUtils.fromBlocks(data);
                            length += bytes.length;
                            // Decoded with the platform default charset; parts are joined with " |
                            // ", so two bodies "a" and "b" give "a | b".
                            result += (result.isEmpty() ? "" : " | ") + new String(bytes);
                        }
                    } catch (IOException e) {
                        // A block that fails to merge is logged and skipped; the remaining parts
                        // are still processed.
                        logger.errorException(e);
                    }
                }

                else {
                    result += "unsupported part type";
                }
            }
        }

        // Parts that were all files, or all failed to merge, still get the localized empty text.
        if (result.isEmpty()) {
            result = Lang.get("common.empty");
        }

        return new LogEntry(result, length);
    }

    /**
     * Same as the incoming version, for OutgoingFile and OutgoingObject parts.
     */
    private static LogEntry toLogEntryForOutgoing(List<OutgoingPart> parts, SocketCallLogger logger)
    {
        long length = 0;
        String result = "";

        if (parts != null && !parts.isEmpty()) {
            for (OutgoingPart part : parts) {

                if (part instanceof OutgoingFile) {
                    File file = ((OutgoingFile)part).getFile();
                    if (file != null) {
                        try {
                            length += file.length();
                        } catch (Throwable t ) {
                            logger.errorException(t);
                        }
                    }
                }

                else if (part instanceof OutgoingObject) {
                    OutgoingObject objectPart = (OutgoingObject)part;
                    try {
                        byte[][] data = objectPart.getData();
                        if (data != null) {
                            byte[] bytes = MessagePartBlockUtils.fromBlocks(data);
                            length += bytes.length;
                            result += (result.isEmpty() ? "" : " | ") + new String(bytes);
                        }
                    } catch (IOException e) {
                        logger.errorException(e);
                    }
                }

                else {
                    result += "unsupported part type";
                }
            }
        }

        if (result.isEmpty()) {
            result = Lang.get("common.empty");
        }

        return new LogEntry(result, length);
    }

    public static void addFileParts(Object response, boolean deleteFile, List<OutgoingPart> parts) throws IllegalAccessException
    {
        Class clazz = response.getClass();

        List<Field> fields = collectInheritedFields(clazz);

        for (Field field : fields) {
            Class fieldClass = field.getType();
            if (File.class.isAssignableFrom(fieldClass)) {
                // Needed to read private fields; static File fields found by the field walk are
                // read as well.
                field.setAccessible(true);
                File file = (File)field.get(response);
                // A null field adds no part, so the receiver must skip the same field to keep the
                // positions aligned.
                if (file != null) {
                    parts.add(new OutgoingFile(file, deleteFile));
                }
            }
        }
    }

    public static void loadFileParts(Object response, List<IncomingPart> parts) throws IllegalAccessException
    {
        Class clazz = response.getClass();

        List<Field> fields = collectInheritedFields(clazz);

        // Part 0 is the body itself, so the first file field maps to part 1. Example: fields a
        // (file), b (null), c (file) get parts 1 and 2.
        int filePartIndex = 1;
        for (Field field : fields) {
            Class fieldClass = field.getType();

            if (File.class.isAssignableFrom(fieldClass)) {
                field.setAccessible(true);
                File file = (File) field.get(response);
                if (file != null) { // a null field has no file part
                    // If the part is not an IncomingFile or the index passes the end of the list,
                    // the exception goes to the caller.
                    IncomingFile filePart = (IncomingFile) parts.get(filePartIndex);
                    // The non-null value here is the sender's file, decoded from the body; only
                    // its extension is applied to the temp file.
                    filePart.renameTo(file.getName());
                    field.set(response, filePart.getFile());
                    filePartIndex++;
                }
            } // if
        } // for
    }

    public static File createTemporaryFileForFilePart() throws IOException
    {
        // Creates an empty file in the default temp directory, with the "upload_tenant_" prefix
        // and the ".tmp" suffix; IncomingFile.renameTo later swaps the suffix.
        return File.createTempFile("upload_tenant_", ".tmp");
    }

    private static List<Field> collectInheritedFields(Class type)
    {
        List<Field> fields = new ArrayList<Field>();

        // Subclass fields come first, then each superclass up to but not including Object.
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                fields.add(f);
            }
        }

        return fields;
    }

    @AllArgsConstructor
    @Getter
    public static class LogEntry
    {
        private String text;
        /**
         * The sum of file lengths and merged block data in bytes, counting no block headers.
         */
        private long   dataLength; // in bytes
    }
}
