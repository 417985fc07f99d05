/*
 * Turns the parts received for one message into a MessageWrapper holding the decoded object and an
 * optional file name. An empty list gives a null object, and an ERROR part anywhere gives an
 * IOException. Otherwise the first part's block type picks the decoding: a rebuilt exception, a
 * JSON or HTTP body read with the shared Gson instance (with file fields mapped through
 * MessageUtils), or a single received file. Any failure is caught and returned as the object,
 * never thrown.
 */
package com.company.product.socket.utils;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessageFilePart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

public class IncomingMessageUtils
{
    /**
     * Converts the incoming parts into the response object; errors are returned as the response object too.
     *
     * @see com.company.product.socket.sending.dto.MessagePart.BLOCK_TYPE
     */
    public static MessageWrapper fromIncomingParts(List<IncomingPart> parts,
                                                   Class              returnedClass,
                                                   SocketCallLogger   logger)
    {
        // Stays null when the list is empty, so the caller then gets a wrapper with a null
        // message.
        Object trueObjectResponse = null;

        // Set only once the first part has been decoded to text; the catch block uses it to decide
        // whether to wrap the error.
        String responseText        = null;
        String responseCustomFileName = null;

        try {

            boolean stopProcessing = false;

            if (parts.isEmpty()) {
                stopProcessing = true;
            }

            if (!stopProcessing) {
                // An ERROR part wins over every other part in the list; the IOException is
                // returned as the message, not thrown.
                for (IncomingPart incomingPart : parts) {
                    if (incomingPart instanceof IncomingObject && ((IncomingObject)incomingPart).getBlockType().equals(MessagePart.BLOCK_TYPE.ERROR)) {
                        trueObjectResponse = new IOException(Lang.get("lib-socket-call.sending.error.response"));
                        stopProcessing = true;
                        break;
                    }
                }
            }

            if (!stopProcessing) {

                // the first incoming part is expected to be an IncomingObject
                IncomingObject firstPart = (IncomingObject) parts.get(0);

                // The first part is cast to IncomingObject; if it is a file part, the
                // ClassCastException lands in the outer catch. Merging strips each block's header
                // byte.
                byte[] firstPartData = MessagePartBlockUtils.fromBlocks(firstPart.getData());

                // files: exactly 2 parts - file info (always first) + real file data
                // JSON: more than one part only if it contains file references
                int partCount = parts.size();

                switch (firstPart.getBlockType()) {

                    // exception information, reconstructed into the original throwable if possible
                    case EXCEPTION:
                        // An exception response must arrive as exactly one part.
                        if (partCount != 1) {
                            throw new IOException(Lang.get("lib-socket-call.sending.too.many.parts"));
                        }

                        responseText = new String(firstPartData, StandardCharsets.UTF_8);

                        // The JSON carries the class name, the message text and, optionally, the
                        // serialized throwable bytes.
                        MessageExceptionPart messageExceptionPart = SocketUtils.getSharedGsonInstance().fromJson(responseText, MessageExceptionPart.class);
                        if (messageExceptionPart.getException() != null) {
                            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(messageExceptionPart.getException()))) {
                                // The filter is set before readObject. A class it rejects makes
                                // reading fail, and that failure is only logged, so the name-based
                                // fallback below takes over.
                                ois.setObjectInputFilter(IncomingMessageUtils::filterExceptionClass);
                                trueObjectResponse = ois.readObject();
                            } catch (Throwable t) {
                                // logged only, the fallback below reconstructs the exception
                                logger.errorException(t);
                            }
                        }

                        if (trueObjectResponse == null) {
                            // The fallback loads the class without initializing it. The class must
                            // be a Throwable with a public constructor taking one String;
                            // otherwise the exception thrown here goes to the outer catch and
                            // becomes the message. The throwable is returned, not thrown.
                            Class     clazz = Class.forName(messageExceptionPart.getClassCanonicalName(), false, IncomingMessageUtils.class.getClassLoader()).asSubclass(Throwable.class);
                            Constructor ctor  = clazz.getConstructor(String.class);
                            trueObjectResponse = ctor.newInstance(messageExceptionPart.getDetailedMessage());
                        }

                        break;

                    // content related to body
                    case JSON:
                        responseText = new String(firstPartData, StandardCharsets.UTF_8);
                        // Parts after the first carry the data of the File fields of the decoded
                        // object; loadFileParts pairs them with those fields by position.
                        trueObjectResponse = SocketUtils.getSharedGsonInstance().fromJson(responseText, returnedClass);
                        if (partCount > 1) {
                            MessageUtils.loadFileParts(trueObjectResponse, parts);
                        }
                        break;

                    // content related to HTTP message
                    case HTTP:
                        responseText = new String(firstPartData, StandardCharsets.UTF_8);
                        // Decoded the same way as a JSON body.
                        trueObjectResponse = SocketUtils.getSharedGsonInstance().fromJson(responseText, returnedClass);
                        if (partCount > 1) {
                            MessageUtils.loadFileParts(trueObjectResponse, parts);
                        }
                        break;

                    // file information followed by the file data
                    case FILE_INFO:
                        // A file response is exactly two parts: this info block, then the received
                        // file.
                        if (partCount != 2) {
                            throw new IOException(Lang.get("lib-socket-call.sending.too.many.parts2"));
                        }

                        if (!(parts.get(1) instanceof IncomingFile)) {
                            throw new IOException("protocol violation: expected file part at index 1");
                        }

                        MessageFilePart messageFilePart = SocketUtils.getSharedGsonInstance().fromJson(new String(firstPartData, StandardCharsets.UTF_8), MessageFilePart.class);

                        // the temporary file gets the extension of the original file name
                        IncomingFile filePart = (IncomingFile) parts.get(1);
                        // Example: file name "photo.jpg" turns temp file "upload_tenant_7.tmp"
                        // into "upload_tenant_7.jpg"; the caller also gets "photo.jpg" as the file
                        // name.
                        filePart.renameTo(messageFilePart.getFileName());
                        trueObjectResponse = filePart.getFile();
                        responseCustomFileName = messageFilePart.getFileName();

                        break;

                    default:
                        // FILE_DATA and CONTINUE reach this branch; the exception is caught below
                        // and returned as the message.
                        throw new FeatureNotSupportedException("unsupported part type: " + firstPart.getBlockType());
                }
            }

        } catch (Throwable t) {
            // keep the response body together with the error if it could not be parsed
            if (isRuntimeParsing(responseText, returnedClass)) {
                // Example: returnedClass Foo with response text "{bad" that Gson cannot read gives
                // ErrorRuntimeObject("{bad", t). With String or Void as the class, or no text
                // decoded yet, t itself is returned.
                trueObjectResponse = new ErrorRuntimeObject(responseText, t);
            }

            else {
                trueObjectResponse = t;
            }
        }

        // fileName is non-null only for a FILE_INFO response.
        return new MessageWrapper(trueObjectResponse, responseCustomFileName);
    }

    /**
     * The serialized exception of the partner may hold only throwables and what a throwable itself holds: its stack
     * trace, its message and the list of its suppressed exceptions.
     */
    private static ObjectInputFilter.Status filterExceptionClass(ObjectInputFilter.FilterInfo info)
    {
        // serialClass is null when the filter is asked only about limits such as depth or array
        // length; those checks are allowed.
        Class clazz = info.serialClass();
        // Arrays are reduced to their element type, so StackTraceElement[] and Throwable[] pass
        // through the element check.
        while (clazz != null && clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        // ArrayList and the empty-list class cover the list of suppressed exceptions; any other
        // class is rejected.
        boolean allowed = clazz == null || Throwable.class.isAssignableFrom(clazz) || clazz == StackTraceElement.class
                || clazz == ArrayList.class || clazz == Collections.emptyList().getClass();
        return allowed ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    }

    /**
     * True only when a typed object other than String or Void was expected and some response text
     * was already decoded.
     */
    private static boolean isRuntimeParsing(String responseText, Class returnedClass)
    {
        return !returnedClass.equals(Void.class)
                && !returnedClass.equals(String.class)
                && StringUtils.isNotEmpty(responseText);
    }

    @AllArgsConstructor
    @Data
    public static class MessageWrapper
    {
        /**
         * Either the decoded object or the error that replaced it.
         */
        private final Object message;
        private final String fileName;
    }
}
