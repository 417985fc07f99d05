/*
 * Turns an outgoing socket message into the ordered list of OutgoingPart values that gets sent.
 * The message's runtime type picks the block type: a File gets a FILE_INFO header followed by the
 * file itself, a Throwable becomes an EXCEPTION block, an HttpMessage becomes HTTP and anything
 * else becomes JSON. Every header or body is written as JSON with the shared Gson from
 * SocketUtils, encoded as UTF-8 and split into blocks by MessagePartBlockUtils before being
 * wrapped in an OutgoingObject.
 */
package com.company.product.socket.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.dto.HttpMessage;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessageFilePart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OutgoingMessageUtils {
	private static final int EXCEPTION_SERIALIZATION_BUFFER_SIZE = 4096;

	public static List<OutgoingPart> toOutgoingParts(Object message, boolean deleteFile, boolean useMultipartResponse, @N String responseCustomFileName, SocketCallLogger logger) throws IllegalAccessException {
		List<OutgoingPart> outgoingParts;

		if (message != null) {
			if (message instanceof File) {
				// A non-null custom name wins over the file's own name; for example, a null custom
				// name and the file /tmp/a.pdf give "a.pdf".
				MessageFilePart messageFilePart = new MessageFilePart().setFileName((String) ObjectUtils.firstNonNull(responseCustomFileName, ((File) message).getName()));
				byte[] jsonBytes = SocketUtils.getSharedGsonInstance().toJson(messageFilePart).getBytes(StandardCharsets.UTF_8);
				byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.FILE_INFO, jsonBytes);
				// The header part comes before the file part, so the receiver gets the file name
				// before the file content; deleteFile is handed to OutgoingFile unchanged.
				outgoingParts = CollectionUtils.arl(new OutgoingObject(partBlocks), new OutgoingFile((File) message, deleteFile));

			} else if (message instanceof Throwable) {
				// The class name and message are always set, but the serialized exception can be
				// null when serializeException fails.
				MessageExceptionPart messageExceptionPart = new MessageExceptionPart()
						.setClassCanonicalName(message.getClass().getCanonicalName())
						.setDetailedMessage(((Throwable) message).getMessage())
						.setException(serializeException((Throwable) message, logger));
				byte[] jsonBytes = SocketUtils.getSharedGsonInstance().toJson(messageExceptionPart).getBytes(StandardCharsets.UTF_8);
				byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.EXCEPTION, jsonBytes);
				outgoingParts = CollectionUtils.arl(new OutgoingObject(partBlocks));

			} else if (message instanceof HttpMessage) {
				byte[] jsonBytes = SocketUtils.getSharedGsonInstance().toJson(message).getBytes(StandardCharsets.UTF_8);
				byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.HTTP, jsonBytes);
				// In multipart mode the list must be a mutable ArrayList, because addFileParts
				// appends the file parts found in the message after the HTTP block.
				if (useMultipartResponse) {
					outgoingParts = new ArrayList<>();
					outgoingParts.add(new OutgoingObject(partBlocks));
					MessageUtils.addFileParts(message, deleteFile, outgoingParts);
				} else {
					outgoingParts = CollectionUtils.arl(new OutgoingObject(partBlocks));
				}

			} else {
				byte[] jsonBytes = SocketUtils.getSharedGsonInstance().toJson(message).getBytes(StandardCharsets.UTF_8);
				byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.JSON, jsonBytes);
				if (useMultipartResponse) {
					outgoingParts = new ArrayList<>();
					outgoingParts.add(new OutgoingObject(partBlocks));
					MessageUtils.addFileParts(message, deleteFile, outgoingParts);
				} else {
					outgoingParts = CollectionUtils.arl(new OutgoingObject(partBlocks));
				}
			}

		} else {
			// A null message still yields exactly one part, an OutgoingObject with null blocks, so
			// callers never get an empty list.
			outgoingParts = CollectionUtils.arl(new OutgoingObject(null));
		}
		return outgoingParts;
	}

	/**
	 * Uses Java serialization to turn the throwable into bytes; on any IOException it logs the
	 * error and returns null. NotSerializableException is one such case, for example when the
	 * throwable holds a field that cannot be serialized.
	 */
	private static byte[] serializeException(Throwable t, SocketCallLogger logger) {
		// The 4096 capacity only presizes the buffer, which grows for larger exceptions.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(EXCEPTION_SERIALIZATION_BUFFER_SIZE);
			 ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(t);
			// The flush pushes the data buffered in ObjectOutputStream into baos; without it,
			// toByteArray could return incomplete bytes.
			oos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			logger.errorException(e);
		}
		return null;
	}
}
