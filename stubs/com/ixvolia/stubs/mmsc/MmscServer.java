/*
 * Stand-in for the carrier's MMSC (the MMS relay/server the configuration names), which can't be
 * had. It listens on 127.0.0.1 only. A POST of an M-Send.req (OMA MMS encapsulation, binary) is
 * stored and answered with an M-Send.conf carrying a new Message-ID; the stored message is then
 * served for download as an M-Retrieve.conf at GET /mms/<id>, and the M-Notification.ind that a
 * WAP push would carry to the recipient at GET /mms/<id>/notification. The From is the sender's
 * number where the carrier's network names it (the X-MSISDN header it adds to its phones' MMS
 * requests), whatever the phone wrote there (an Insert-address-token); else as it came. A body that is no
 * M-Send.req gets HTTP 400, an unknown id HTTP 404.
 * Start: java com.ixvolia.stubs.mmsc.MmscServer [port], then set the MMSC URL of the provisioning
 * stand-in (or the app's Wi-Fi MMS settings) to http://127.0.0.1:<port>/mms.
 */
package com.ixvolia.stubs.mmsc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MmscServer
{
	static final String MMS_TYPE = "application/vnd.wap.mms-message";
	/** The sender's number, as the carrier's network adds it to a phone's MMS request. */
	public static final String SENDER_HEADER = "X-MSISDN";
	private static final int CONTENT_TYPE = 0x84, DATE = 0x85, FROM = 0x89, MESSAGE_ID = 0x8B,
			MESSAGE_TYPE = 0x8C, MMS_VERSION = 0x8D, RESPONSE_STATUS = 0x92, TO = 0x97,
			TRANSACTION_ID = 0x98;
	private static final int SEND_REQ = 0x80, SEND_CONF = 0x81, NOTIFICATION_IND = 0x82,
			RETRIEVE_CONF = 0x84, VERSION_1_2 = 0x92, STATUS_OK = 0x80, ADDRESS_PRESENT = 0x80;

	/** One accepted M-Send.req. */
	static final class Stored
	{
		String transactionId;
		/** The From and To fields as they came (the From with the sender's number), field byte and value. */
		final ByteArrayOutputStream addresses = new ByteArrayOutputStream();
		/** The From field alone. */
		byte[] from;
		/** Content-Type field and the message body, as they came. */
		byte[] content;
		long date;
	}

	private final Map<String, Stored> messages = new ConcurrentHashMap<String, Stored>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private HttpServer server;
	private int port;

	public static void main(String[] args) throws IOException {
		int port = new MmscServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8514);
		System.out.println("MMSC stand-in on http://127.0.0.1:" + port + "/mms");
	}

	/** Starts listening on the loopback address; port 0 picks a free port. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		this.port = server.getAddress().getPort();
		return this.port;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Where the message with this id is downloaded. */
	public String contentLocation(String id) {
		return "http://127.0.0.1:" + port + "/mms/" + id;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				byte[] body = readAll(exchange.getRequestBody());
				Stored message = parseSendReq(body, exchange.getRequestHeaders().getFirst(SENDER_HEADER));
				if (message == null) {
					send(exchange, 400, "text/plain", "not an M-Send.req".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String id = Integer.toString(nextId.getAndIncrement());
				messages.put(id, message);
				System.out.println("MMS " + id + " stored, " + message.content.length
						+ " bytes, download at " + contentLocation(id));
				send(exchange, 200, MMS_TYPE, sendConf(message.transactionId, id));
				return;
			}
			String[] path = exchange.getRequestURI().getPath().split("/");
			// "", "mms", id [, "notification"]
			Stored message = path.length >= 3 ? messages.get(path[2]) : null;
			if (!"GET".equals(exchange.getRequestMethod()) || message == null) {
				send(exchange, 404, "text/plain", "no such message".getBytes(StandardCharsets.UTF_8));
			} else if (path.length == 4 && "notification".equals(path[3])) {
				send(exchange, 200, MMS_TYPE, notificationInd(message, path[2]));
			} else {
				send(exchange, 200, MMS_TYPE, retrieveConf(message, path[2]));
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * Reads the header fields up to Content-Type; null when this is no M-Send.req. The From is the
	 * sender's number when the network named it.
	 */
	static Stored parseSendReq(byte[] pdu, String sender) {
		Stored message = new Stored();
		int i = 0;
		boolean sendReq = false;
		while (i < pdu.length) {
			int field = pdu[i] & 0xFF;
			if (field == CONTENT_TYPE) {
				message.content = Arrays.copyOfRange(pdu, i, pdu.length);
				break;
			}
			int end = skipValue(pdu, i + 1);
			if (end < 0) {
				return null;
			}
			if (field == MESSAGE_TYPE) {
				sendReq = (pdu[i + 1] & 0xFF) == SEND_REQ;
			} else if (field == TRANSACTION_ID) {
				message.transactionId = new String(pdu, i + 1, end - i - 2, StandardCharsets.US_ASCII);
			} else if (field == FROM && sender != null) {
				// Value-length, Address-present-token, the address as an encoded string.
				byte[] address = (sender + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
				message.from = new byte[address.length + 3];
				message.from[0] = (byte) FROM;
				message.from[1] = (byte) (address.length + 1);
				message.from[2] = (byte) ADDRESS_PRESENT;
				System.arraycopy(address, 0, message.from, 3, address.length);
				message.addresses.write(message.from, 0, message.from.length);
			} else if (field == FROM || field == TO) {
				message.addresses.write(pdu, i, end - i);
				if (field == FROM) {
					message.from = Arrays.copyOfRange(pdu, i, end);
				}
			}
			i = end;
		}
		if (!sendReq || message.transactionId == null || message.content == null) {
			return null;
		}
		message.date = System.currentTimeMillis() / 1000;
		return message;
	}

	/** Index after the header value that starts at i (WSP encoding rules), or -1. */
	private static int skipValue(byte[] pdu, int i) {
		if (i >= pdu.length) {
			return -1;
		}
		int b = pdu[i] & 0xFF;
		if (b <= 30) {
			return i + 1 + b;
		}
		if (b == 31) {
			// Length-quote, then a uintvar length.
			long length = 0;
			int j = i + 1;
			int octet;
			do {
				if (j >= pdu.length) {
					return -1;
				}
				octet = pdu[j++] & 0xFF;
				length = (length << 7) | (octet & 0x7F);
			} while ((octet & 0x80) != 0);
			return (int) (j + length);
		}
		if (b < 128) {
			// A text string, ended by NUL.
			int j = i;
			while (j < pdu.length && pdu[j] != 0) {
				j++;
			}
			return j < pdu.length ? j + 1 : -1;
		}
		return i + 1;
	}

	static byte[] sendConf(String transactionId, String messageId) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MESSAGE_TYPE);
		out.write(SEND_CONF);
		text(out, TRANSACTION_ID, transactionId);
		out.write(MMS_VERSION);
		out.write(VERSION_1_2);
		out.write(RESPONSE_STATUS);
		out.write(STATUS_OK);
		text(out, MESSAGE_ID, messageId);
		return out.toByteArray();
	}

	private byte[] retrieveConf(Stored message, String id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MESSAGE_TYPE);
		out.write(RETRIEVE_CONF);
		text(out, TRANSACTION_ID, message.transactionId);
		out.write(MMS_VERSION);
		out.write(VERSION_1_2);
		text(out, MESSAGE_ID, id);
		out.write(DATE);
		longInteger(out, message.date);
		byte[] addresses = message.addresses.toByteArray();
		out.write(addresses, 0, addresses.length);
		out.write(message.content, 0, message.content.length);
		return out.toByteArray();
	}

	private byte[] notificationInd(Stored message, String id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MESSAGE_TYPE);
		out.write(NOTIFICATION_IND);
		text(out, TRANSACTION_ID, message.transactionId);
		out.write(MMS_VERSION);
		out.write(VERSION_1_2);
		if (message.from != null) {
			out.write(message.from, 0, message.from.length);
		}
		// X-Mms-Message-Class: personal
		out.write(0x8A);
		out.write(0x80);
		// X-Mms-Message-Size
		out.write(0x8E);
		longInteger(out, message.content.length);
		// X-Mms-Expiry: one week from now, relative
		out.write(0x88);
		ByteArrayOutputStream expiry = new ByteArrayOutputStream();
		expiry.write(0x81);
		longInteger(expiry, 7 * 24 * 3600);
		out.write(expiry.size());
		out.write(expiry.toByteArray(), 0, expiry.size());
		text(out, 0x83, contentLocation(id));
		return out.toByteArray();
	}

	private static void text(ByteArrayOutputStream out, int field, String value) {
		out.write(field);
		byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	/** Long-integer: a short length, then the value big-endian in as few octets as it needs. */
	private static void longInteger(ByteArrayOutputStream out, long value) {
		int octets = 1;
		while (octets < 8 && (value >>> (8 * octets)) != 0) {
			octets++;
		}
		out.write(octets);
		for (int k = octets - 1; k >= 0; k--) {
			out.write((int) (value >>> (8 * k)) & 0xFF);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
