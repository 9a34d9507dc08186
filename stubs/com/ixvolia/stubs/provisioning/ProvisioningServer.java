/*
 * Stand-in for the carrier's provisioning (auto-configuration) server, which can't be had.
 * It listens on 127.0.0.1 only and answers what HttpUtil asks: the OTP request (it prints the
 * code it would text to the MSISDN), the configuration GET with the OTP, and the version
 * re-pull with the token. The configuration XML is built from the request (identities from the
 * MSISDN and IMSI) and from provisioning.properties (P-CSCF and MMSC on 127.0.0.1, validity,
 * expiry, a date fixed when the server starts, so a re-pull does not move it); each request is
 * printed; the conference factory URI names the IMS core stand-in's focus in the home domain. Wrong requests get 401 (wrong OTP or token), 403 (blacklisted IMEI, with the blacklist
 * JSON), 404 (IMSI not served), 503 (server unavailable) or 511 (no MSISDN, no subscriber
 * pre-provisioned for the IMSI, and no OTP to go on).
 * Start: java com.ixvolia.stubs.provisioning.ProvisioningServer [port] [settings file], then set
 * the app's activation server URL to http://127.0.0.1:<port>/.
 */
package com.ixvolia.stubs.provisioning;

import com.ixvolia.stubs.ims.ImsCore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class ProvisioningServer
{
	private final Properties settings;
	private final SecureRandom random = new SecureRandom();
	/** OTP sent, by MSISDN. */
	private final Map<String, String> otps = new ConcurrentHashMap<String, String>();
	private volatile String lastOtp;
	/** Tokens handed out, to the MSISDN they were issued for. */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private HttpServer server;
	/** When the client version expires: expiry.days after the server started. */
	private long expiry;

	public ProvisioningServer(Properties settings) {
		this.settings = settings;
	}

	public static Properties defaultSettings() throws IOException {
		Properties p = new Properties();
		try (InputStream in = ProvisioningServer.class.getResourceAsStream("provisioning.properties")) {
			if (in != null) {
				p.load(in);
			}
		}
		return p;
	}

	public static void main(String[] args) throws IOException {
		Properties p = defaultSettings();
		if (args.length > 1) {
			try (InputStream in = new FileInputStream(args[1])) {
				p.load(in);
			}
		}
		int port = new ProvisioningServer(p).start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("Provisioning stand-in on http://127.0.0.1:" + port + "/");
	}

	/** Starts listening on the loopback address; port 0 picks a free port. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		expiry = System.currentTimeMillis() + Long.parseLong(get("expiry.days")) * 86400000L;
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The last OTP "texted" to this MSISDN (what a user would read off the SMS). */
	public String otpFor(String msisdn) {
		return otps.get(msisdn);
	}

	/** The last OTP "texted" to any MSISDN. */
	public String lastOtp() {
		return lastOtp;
	}

	private String get(String key) {
		return settings.getProperty(key, "").trim();
	}

	private void handle(HttpExchange exchange) throws IOException {
		System.out.println("provisioning: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
		// A pre-provisioned subscriber is found by the IMSI when the app leaves out the msisdn.
		String msisdn = q.containsKey("msisdn") ? q.get("msisdn") : settings.getProperty("subscriber." + q.get("IMSI"));
		String imsi = q.get("IMSI");
		String imei = q.get("IMEI");
		String otp = q.get("OTP");
		String token = q.get("token");
		if (Boolean.parseBoolean(get("unavailable"))) {
			reply(exchange, 503, "text/plain", "Service unavailable");
		} else if (imei != null && !get("blacklist.imei").isEmpty()
				&& ("," + get("blacklist.imei") + ",").contains("," + imei + ",")) {
			reply(exchange, 403, "application/json", "{\"errorCode\":\"101\",\"message\":\"Device is not supported\"}");
		} else if (imsi != null && !imsi.startsWith(get("imsi.prefix"))) {
			reply(exchange, 404, "text/plain", "Subscriber not found");
		} else if (token != null && !token.isEmpty()) {
			String owner = tokens.get(token);
			if (owner == null) {
				reply(exchange, 401, "text/plain", "Unknown token");
			} else {
				reply(exchange, 200, "text/xml", configuration(owner, imsi, token));
			}
		} else if (otp != null && !otp.isEmpty()) {
			String key = msisdn != null ? msisdn : otpOwner(otp);
			if (key == null || !otp.equals(otps.get(key))) {
				reply(exchange, 401, "text/plain", "Wrong OTP");
			} else {
				otps.remove(key);
				String newToken = Long.toHexString(random.nextLong()) + Integer.toHexString(random.nextInt());
				tokens.put(newToken, key);
				reply(exchange, 200, "text/xml", configuration(key, imsi, newToken));
			}
		} else if (msisdn != null && !msisdn.isEmpty()) {
			String code = String.format("%04d", random.nextInt(10000));
			otps.put(msisdn, code);
			lastOtp = code;
			// With an alternate number the code is texted there, for the subscriber the msisdn names.
			String to = q.containsKey("alt_msisdn") && !q.get("alt_msisdn").isEmpty() ? q.get("alt_msisdn") : msisdn;
			System.out.println("SMS to " + to + ": your activation code is " + code);
			reply(exchange, 200, "text/xml", document(versChar("0", "0")));
		} else {
			reply(exchange, 511, "text/plain", "Network authentication required");
		}
	}

	private String otpOwner(String otp) {
		for (Map.Entry<String, String> e : otps.entrySet()) {
			if (e.getValue().equals(otp)) {
				return e.getKey();
			}
		}
		return null;
	}

	private String configuration(String msisdn, String imsi, String token) {
		String domain = get("domain");
		String number = msisdn.startsWith("+") ? msisdn : "+" + msisdn;
		String impi = (imsi != null ? imsi : number.substring(1)) + "@" + domain;
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String mmsc = "http://127.0.0.1:" + get("mmsc.port") + "/mms";
		StringBuilder app = new StringBuilder("<characteristic type=\"APPLICATION\">\n");
		parm(app, "AppID", "ap2001");
		parm(app, "Name", "IMS Settings");
		parm(app, "AppRef", "IMS-Settings");
		parm(app, "Private_User_Identity", impi);
		parm(app, "Public_User_Identity", "sip:" + number + "@" + domain);
		parm(app, "Home_network_domain_name", domain);
		app.append("<characteristic type=\"LBO_P-CSCF_Address\">\n");
		parm(app, "Address", "127.0.0.1");
		parm(app, "AddressType", "IPv4");
		app.append("</characteristic>\n");
		parm(app, "AuthType", "Digest");
		parm(app, "Realm", domain);
		parm(app, "UserName", impi);
		parm(app, "UserPwd", ImsCore.subscriberPassword(impi));
		parm(app, "PCSCFPort", get("pcscf.port"));
		parm(app, "TLSPort", get("tls.port"));
		parm(app, "conf-fcty-uri", "sip:conference@" + domain);
		parm(app, "SM-SC_Uri", "sip:" + get("smsc") + "@127.0.0.1");
		parm(app, "expiry", iso.format(new Date(expiry)));
		parm(app, "MMSC_URL", mmsc);
		parm(app, "MMS_PROXY", "");
		parm(app, "MMS_Port", get("mmsc.port"));
		parm(app, "Timer_TR1M", "40");
		parm(app, "roveInWiFiRSSI", "-75");
		parm(app, "roveOutWiFiRSSI", "-85");
		parm(app, "HandoutToCS", "automatic");
		parm(app, "HandoutToCSRoamingAuth", "3");
		parm(app, "HandoutToCSWiFiRSSI", get("handout.wifi.rssi"));
		parm(app, "SMS_Over_IP_Networks_Indication", "1");
		parm(app, "PullbackAuth", get("pullback"));
		parm(app, "SMSoDC", get("smsodc"));
		parm(app, "UssdCommandRouting", "routeOverIP");
		parm(app, "MMS_MaxSize", "300");
		parm(app, "WiFiMMSC_URL", mmsc);
		parm(app, "WiFiMMS_Port", get("mmsc.port"));
		app.append("</characteristic>\n");
		return document(versChar(get("version"), get("validity"))
				+ "<characteristic type=\"TOKEN\">\n" + parmText("token", token)
				+ parmText("validity", get("token.validity")) + "</characteristic>\n" + app);
	}

	private static String versChar(String version, String validity) {
		return "<characteristic type=\"VERS\">\n" + parmText("version", version)
				+ parmText("validity", validity) + "</characteristic>\n";
	}

	private static void parm(StringBuilder sb, String name, String value) {
		sb.append(parmText(name, value));
	}

	private static String parmText(String name, String value) {
		return "<parm name=\"" + name + "\" value=\"" + value.replace("&", "&amp;").replace("\"", "&quot;") + "\"/>\n";
	}

	private static String document(String body) {
		return "<?xml version=\"1.0\"?>\n<wap-provisioningdoc version=\"1.1\">\n" + body + "</wap-provisioningdoc>\n";
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				map.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
