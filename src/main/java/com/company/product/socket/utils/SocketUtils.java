/*
 * Builds the one Gson instance used for all socket JSON and offers small null-aware helpers for
 * receiving-handler threads and socket errors.
 */
package com.company.product.socket.utils;

import com.company.product.socket.handler.ReceivingDataFromSocketHandler;
import com.company.product.utils.serialization.JodaDateTimeDeserializer;
import com.company.product.utils.serialization.JodaDateTimeSerializer;
import com.company.product.utils.serialization.JodaLocalDateDeserializer;
import com.company.product.utils.serialization.JodaLocalDateSerializer;
import com.company.product.utils.serialization.JodaLocalDateTimeDeserializer;
import com.company.product.utils.serialization.JodaLocalDateTimeSerializer;
import com.company.product.utils.serialization.TimeTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.SocketException;
import java.sql.Time;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class SocketUtils {
	/**
	 * Created once when the class loads; Gson instances are thread-safe, so every sender can share
	 * this one.
	 */
	private final static Gson sharedGsonInstance = createGsonSerializer().create();

	/**
	 * Returns the builder rather than a Gson so callers can add settings before create().
	 * serializeNulls writes null fields out explicitly, and disableHtmlEscaping keeps characters
	 * such as < and = literal in the JSON.
	 */
	public static GsonBuilder createGsonSerializer() {
		return new GsonBuilder()
				.registerTypeAdapter(LocalDate.class, new JodaLocalDateSerializer())
				.registerTypeAdapter(LocalDate.class, new JodaLocalDateDeserializer())
				.registerTypeAdapter(DateTime.class, new JodaDateTimeSerializer())
				.registerTypeAdapter(DateTime.class, new JodaDateTimeDeserializer())
				.registerTypeAdapter(LocalDateTime.class, new JodaLocalDateTimeSerializer())
				.registerTypeAdapter(LocalDateTime.class, new JodaLocalDateTimeDeserializer())
				.registerTypeAdapter(Time.class, new TimeTypeAdapter())
				.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
				.serializeNulls()
				.disableHtmlEscaping();
	}

	public static String getPartnerHostAddress(ReceivingDataFromSocketHandler connectThread) {
		// A null handler gives a null address instead of throwing.
		return connectThread != null ? connectThread.getPartnerHostAddress() : null;
	}

	public static boolean isConnected(ReceivingDataFromSocketHandler connectThread) {
		// The handler must not be null; the thread has to be alive and also report itself
		// connected.
		return connectThread.isAlive() && connectThread.isConnected();
	}

	/**
	 * Walks the cause chain and does a case-insensitive check on each SocketException message. For
	 * example, an IOException wrapping a SocketException "Socket closed" matches at the second
	 * level; the loop returns false once getCause returns null.
	 */
	public static boolean isSocketClosed(Throwable err) {
		while (err != null) {
			if (err instanceof SocketException) {
				String msg = err.getMessage();
				if (msg != null) {
					msg = msg.toLowerCase(Locale.ROOT);
					if (msg.contains("socket") && msg.contains("closed")) {
						return true;
					}
				}
			}
			err = err.getCause();
		}
		return false;
	}

	public static Gson getSharedGsonInstance() {
		return sharedGsonInstance;
	}
}
