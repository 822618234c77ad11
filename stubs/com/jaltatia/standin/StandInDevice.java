/*
 * Stand-in device (a device cannot be had here): one Wi-Fi extender with powerline adapters, on
 * 127.0.0.1 only. It answers the app's discovery datagram with its description and serves
 * POST /userRpm/appPost (XOR framed, or the RSA+AES envelope when it asks for encryption),
 * keeping its state in memory and computing every reply from the request.
 */
package com.jaltatia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInDevice {
	public final String apMac = "50-C7-BF-00-00-01";
	public final String apMac5g = "50-C7-BF-00-00-02";
	public final String plcMac = "50-C7-BF-00-00-10";
	public String model = "TL-WPA4220";
	public String firmwareVer = "1.0.0 Build 250101 Rel.1";
	public String username = "admin";
	public String adminPassword = "admin123";
	public boolean factoryDefault;
	public boolean loginByPasswordOnly;
	public boolean encrypted;
	public String networkPassword = "HomePlugAV";
	public int ledState = 1;
	/** The function list's firmwareUpgrade: 2 the device upgrades itself, 1 the app uploads, 0 the web form. */
	public int firmwareUpgrade = 1;
	/** The version the device's own firmware server offers (firmwareUpgrade 2); null when none is newer. */
	public String cloudFirmwareVer = "1.1.0 Build 260101 Rel.2";
	/** The images uploaded to it (app post or web form), in order. */
	public final List<String> images = new ArrayList<String>();
	private String upgradeStatus = "idle";
	private int downloadProcess;
	public boolean meshEnabled = true;
	/** The adapters by MAC: each holds mac, model, txrate, ledstate, fver, devpwd, istp. */
	public final Map<String, JSONObject> adapters = new LinkedHashMap<String, JSONObject>();
	/** Device passwords of adapters that may join: devpwd to the adapter that joins. */
	public final Map<String, JSONObject> joinable = new LinkedHashMap<String, JSONObject>();
	public final Map<String, String> names = new LinkedHashMap<String, String>();
	/** The Wi-Fi schedule: enabled (0/1), offtype, entries with their device-assigned index. */
	public final JSONObject schedule = new JSONObject();
	private int nextIndex;
	/** The Wi-Fi settings: mainap and guestap, each with its bands, and guestap.autoshutoff. */
	public final JSONObject wifi = new JSONObject();
	public final List<String> requests = new ArrayList<String>();
	/** Operations ("module.name.method") that the device refuses, with err_code 1. */
	public final Set<String> refusing = new HashSet<String>();
	/** How many times the Wi-Fi settings and the powerline settings (all or by mac) were reset. */
	public int wlanResets;
	public final List<String> plcResets = new ArrayList<String>();

	private DatagramSocket udp;
	private HttpServer http;
	private KeyPair rsa;

	public StandInDevice() throws Exception {
		addAdapter("50-C7-BF-00-00-20", "TL-PA4010", 300, "ADPT-AAAA-BBBB");
		addAdapter("50-C7-BF-00-00-30", "TL-PA7017", 600, "ADPT-CCCC-DDDD");
		names.put(plcMac, "Living room");
		names.put("50-C7-BF-00-00-20", "Office");
		names.put("50-C7-BF-00-00-30", "Bedroom");
		JSONObject spare = adapter("50-C7-BF-00-00-40", "TL-PA4010", 200, "ADPT-EEEE-FFFF");
		joinable.put("ADPT-EEEE-FFFF", spare);
		schedule.put("enabled", 1).put("offtype", 0).put("entries", new JSONArray());
		wifi.put("mainap", new JSONObject().put("2.4G", band("Home", "psk", "homepass1", 1)).put("5G", band("Home-5G", "psk", "homepass5", 1)));
		wifi.put("guestap", new JSONObject().put("2.4G", band("Guest", "none", "", 0)).put("5G", band("Guest-5G", "none", "", 0))
				.put("autoshutoff", new JSONObject().put("enabled", 0).put("delaytime", 30)));
	}

	private static JSONObject band(String ssid, String sectype, String pwd, int on) throws Exception {
		return new JSONObject().put("ssid", ssid).put("sectype", sectype).put("pwd", pwd).put("switch", on).put("hidessid", 0);
	}

	/** Writes every value of from into to, object by object. */
	private static void merge(JSONObject from, JSONObject to) throws Exception {
		for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (from.get(key) instanceof JSONObject && to.optJSONObject(key) != null) {
				merge(from.getJSONObject(key), to.getJSONObject(key));
			} else {
				to.put(key, from.get(key));
			}
		}
	}

	private static JSONObject adapter(String mac, String model, int txrate, String devpwd) throws Exception {
		JSONObject a = new JSONObject();
		a.put("mac", mac).put("model", model).put("txrate", txrate).put("ledstate", 1)
				.put("fver", "1.0.0 Build 240101 Rel.1").put("devpwd", devpwd).put("istp", 1);
		return a;
	}

	private void addAdapter(String mac, String model, int txrate, String devpwd) throws Exception {
		adapters.put(mac, adapter(mac, model, txrate, devpwd));
	}

	/** Starts both servers on free loopback ports; see udpPort() and httpPort(). */
	public StandInDevice start() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		rsa = generator.generateKeyPair();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		udp = new DatagramSocket(0, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/userRpm/appPost", this::serve);
		http.createContext("/admin/firmware", this::serve);
		http.start();
		Thread discovery = new Thread(this::answerDiscovery, "stand-in discovery");
		discovery.setDaemon(true);
		discovery.start();
		return this;
	}

	public void stop() {
		udp.close();
		http.stop(0);
	}

	public int udpPort() {
		return udp.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	private void answerDiscovery() {
		byte[] buf = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				udp.receive(request);
				byte[] reply = describe().toString().getBytes("UTF-8");
				udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (Exception e) {
				// closed
			}
		}
	}

	/** The discovery reply. */
	public synchronized JSONObject describe() throws Exception {
		JSONObject d = new JSONObject();
		d.put("apmac", apMac).put("apmac_5g", apMac5g).put("plcmac", plcMac).put("model", model)
				.put("firmware_ver", firmwareVer).put("hardware_ver", model + " v4").put("product_spec", "EU")
				.put("isFunctionListSupport", "1").put("isFactoryDefault", factoryDefault ? "1" : "0")
				.put("ledstate", ledState).put("nmk", nmk(networkPassword))
				.put("isGDPRSupport", encrypted ? 1 : 0).put("isLoginByPswOnly", loginByPasswordOnly ? 1 : 0);
		if (encrypted) {
			RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
			d.put("rsa_n", key.getModulus().toString(16)).put("rsa_e", key.getPublicExponent().toString(16));
		}
		return d;
	}

	/** The HomePlug AV network key of a password: PBKDF1-SHA-256, its salt, 1000 rounds. */
	static String nmk(String password) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(password.getBytes("UTF-8"));
		byte[] digest = sha.digest(new byte[] {0x08, (byte) 0x85, 0x6D, (byte) 0xAF, 0x7C, (byte) 0xF5, (byte) 0x81, (byte) 0x86});
		for (int i = 1; i < 1000; i++) {
			digest = sha.digest(digest);
		}
		return String.format("%032X", new BigInteger(1, java.util.Arrays.copyOf(digest, 16)));
	}

	private void serve(HttpExchange exchange) {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			byte[] reply;
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			if (exchange.getRequestURI().getPath().startsWith("/admin/firmware")) {
				// the web form: the upload answers its total time, the check after it answers nothing
				reply = new String(body, "ISO-8859-1").equals("operation=check") ? new byte[0]
						: upload(exchange, body, new JSONObject().put("success", true).put("data", new JSONObject().put("totaltime", 2))).toString().getBytes("UTF-8");
			} else if (query.contains("operation=upgradeFw")) {
				reply = xor(upload(exchange, body, new JSONObject().put("err_code", 0).put("firmware", new JSONObject().put("upgrade",
						code(0).put("err_msg", "").put("upgradeTime", 1).put("rebootTime", 1)))).toString().getBytes("UTF-8"));
			} else if (encrypted) {
				JSONObject envelope = new JSONObject(new String(body, "UTF-8"));
				Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
				String sign = new String(rsaCipher.doFinal(Base64.getDecoder().decode(envelope.getString("sign"))), "UTF-8");
				String key = sign.substring(2, sign.indexOf("&i=")), iv = sign.substring(sign.indexOf("&i=") + 3);
				String json = new String(aes(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(envelope.getString("data"))), "UTF-8");
				String answer = handle(new JSONObject(json)).toString();
				reply = new JSONObject().put("data", Base64.getEncoder().encodeToString(
						aes(Cipher.ENCRYPT_MODE, key, iv, answer.getBytes("UTF-8")))).toString().getBytes("UTF-8");
			} else {
				reply = xor(handle(new JSONObject(new String(unxor(body), "UTF-8"))).toString().getBytes("UTF-8"));
			}
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
				// closed
			}
		} finally {
			exchange.close();
		}
	}

	private static byte[] aes(int mode, String key, String iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
		return cipher.doFinal(data);
	}

	static byte[] xor(byte[] plain) {
		byte[] out = new byte[plain.length];
		int k = 0xAB;
		for (int i = 0; i < plain.length; i++) {
			out[i] = (byte) (plain[i] ^ k);
			k = out[i];
		}
		return out;
	}

	static byte[] unxor(byte[] coded) {
		byte[] out = new byte[coded.length];
		int k = 0xAB;
		for (int i = 0; i < coded.length; i++) {
			out[i] = (byte) (coded[i] ^ k);
			k = coded[i];
		}
		return out;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static JSONObject section(String module, String name, JSONObject content) throws Exception {
		return new JSONObject().put("err_code", 0).put(module, new JSONObject().put(name, content));
	}

	private static JSONObject code(int errCode) throws Exception {
		return new JSONObject().put("err_code", errCode);
	}

	/** The reply to one request. */
	synchronized JSONObject handle(JSONObject request) throws Exception {
		requests.add(request.toString());
		String method = request.getString("method");
		for (String module : new String[] {"powerline", "systool", "wlan"}) {
			JSONObject m = request.optJSONObject(module);
			if (m != null) {
				String name = m.keys().next();
				return section(module, name, handle(method, module, name, m.opt(name), request));
			}
		}
		return code(0);
	}

	private JSONObject handle(String method, String module, String name, Object arg, JSONObject request) throws Exception {
		JSONObject a = arg instanceof JSONObject ? (JSONObject) arg : new JSONObject();
		String operation = module + "." + name + "." + method;
		if (refusing.contains(operation)) {
			return code(1).put("err_msg", "refused");
		}
		switch (operation) {
			case "powerline.devicelist.get":
				return devices(a);
			case "powerline.devicelist.set":
				// ledresult: each mac with 1 when its LED was set, 0 when it is not in the list
				JSONArray ledresult = new JSONArray();
				for (int i = 0; i < a.getJSONArray("plclist").length(); i++) {
					String mac = a.getJSONArray("plclist").getJSONObject(i).getString("mac");
					if (adapters.containsKey(mac)) {
						adapters.get(mac).put("ledstate", a.getInt("ledstate"));
					} else if (mac.equalsIgnoreCase(plcMac)) {
						ledState = a.getInt("ledstate");
					}
					ledresult.put(new JSONObject().put(mac, adapters.containsKey(mac) || mac.equalsIgnoreCase(plcMac) ? 1 : 0));
				}
				return code(0).put("ledresult", ledresult);
			case "powerline.devicelist.add":
				// an adapter joins when its device password is one this network knows
				JSONObject joined = joinable.remove(a.getString("devpwd"));
				if (joined == null) {
					return code(8).put("err_msg", "unknown device password");
				}
				adapters.put(joined.getString("mac"), joined);
				return code(0);
			case "powerline.devicelist.del":
				return adapters.remove(a.getString("mac")) != null ? code(0) : code(1).put("err_msg", "no such device");
			case "powerline.reset.do":
				plcResets.add(a.getInt("all") == 1 ? "all" : a.getString("mac"));
				return code(0);
			case "powerline.plcdevname.get":
				return code(0).put("devname", names.containsKey(a.getString("plcmac")) ? names.get(a.getString("plcmac")) : "");
			case "powerline.plcdevname.set":
				names.put(a.getString("plcmac"), a.getString("devname"));
				return code(0);
			case "wlan.wlanpara.get":
				return new JSONObject(wifi.toString()).put("err_code", 0);
			case "wlan.wlanpara.set":
				if (a.has("ledstate")) {
					ledState = a.getInt("ledstate");
					return code(0).put("ledstate", ledState);
				}
				merge(a, wifi);
				return code(0);
			case "powerline.plcntwpara.get":
				return code(0).put("ntwname", networkPassword);
			case "powerline.plcntwpara.set":
				networkPassword = a.getString("ntwname");
				return code(0);
			case "wlan.wlantime.get":
				return wlantime();
			case "wlan.wlantime.add":
				for (int i = 0; i < a.getJSONArray("entries").length(); i++) {
					schedule.getJSONArray("entries").put(a.getJSONArray("entries").getJSONObject(i).put("index", nextIndex++));
				}
				return wlantime();
			case "wlan.wlantime.del":
			case "wlan.wlantime.set":
				if (a.has("enabled")) {
					// the app sends a JSON boolean; the device answers an int
					schedule.put("enabled", a.getBoolean("enabled") ? 1 : 0);
				}
				JSONArray entries = a.optJSONArray("entries") != null ? a.getJSONArray("entries") : new JSONArray();
				for (int i = 0; i < entries.length(); i++) {
					JSONArray kept = new JSONArray();
					for (int j = 0; j < schedule.getJSONArray("entries").length(); j++) {
						JSONObject old = schedule.getJSONArray("entries").getJSONObject(j);
						if (old.getInt("index") != entries.getJSONObject(i).getInt("index")) {
							kept.put(old);
						} else if (method.equals("set")) {
							kept.put(entries.getJSONObject(i));
						}
					}
					schedule.put("entries", kept);
				}
				return wlantime();
			case "wlan.wlanpara.do":
				wlanResets++;
				return code(0);
			case "systool.admin.do":
				return admin(a);
			case "systool.functionList.get":
				return code(0).put("firmwareUpgrade", firmwareUpgrade);
			case "systool.firmwareInfo.get":
				if (firmwareUpgrade != 2) {
					return code(4);
				}
				return code(0).put("valid", cloudFirmwareVer != null ? 1 : 0).put("mode", cloudFirmwareVer != null ? 4 : 0).put("modelName", model)
						.put("versionName", cloudFirmwareVer != null ? cloudFirmwareVer : firmwareVer).put("description", "Fixes and improvements.");
			case "systool.firmwareUpgrade.do":
				upgradeStatus = "downloading";
				downloadProcess = 0;
				return code(0).put("err_msg", "");
			case "systool.firmwareUpgrade.get":
				// each poll moves the upgrade on: downloading 0..100 (100 reported), then upgrading
				JSONObject state = code(0).put("status", upgradeStatus).put("downloadProcess", downloadProcess).put("upgradeTime", 1).put("rebootTime", 1);
				if ("downloading".equals(upgradeStatus) && downloadProcess == 100) {
					upgradeStatus = "upgrading";
					firmwareVer = cloudFirmwareVer;
					cloudFirmwareVer = null;
				} else if ("downloading".equals(upgradeStatus)) {
					downloadProcess = Math.min(100, downloadProcess + 25);
				}
				return state;
			case "systool.onemesh.get":
				JSONObject main24 = wifi.getJSONObject("mainap").getJSONObject("2.4G"), main5 = wifi.getJSONObject("mainap").optJSONObject("5G");
				JSONObject mesh = code(0).put("hostSupportOneMesh", 1).put("mesh_enable", meshEnabled ? 1 : 0).put("same_config", 1)
						.put("enable_2g", main24.getInt("switch") == 1 ? "on" : "off").put("ssid_2g", main24.getString("ssid")).put("password_2g", main24.getString("pwd"));
				// the 5G group only from a device with a 5G band
				return main5 == null ? mesh : mesh.put("enable_5g", main5.getInt("switch") == 1 ? "on" : "off").put("ssid_5g", main5.getString("ssid"))
						.put("password_5g", main5.getString("pwd"));
			case "systool.onemesh.set":
				meshEnabled = a.getInt("mesh_enable") == 1;
				return code(0);
			default:
				return code(4);
		}
	}

	/** Takes the multipart part "image" of body: the image holds the firmware_ver it installs. */
	private JSONObject upload(HttpExchange exchange, byte[] body, JSONObject accepted) throws Exception {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (String part : new String(body, "ISO-8859-1").split(java.util.regex.Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			if (part.contains("name=\"image\"") && start > 0) {
				String image = new String(part.substring(start + 4, part.lastIndexOf("\r\n")).getBytes("ISO-8859-1"), "UTF-8");
				synchronized (this) {
					images.add(image);
					firmwareVer = image;
				}
				return accepted;
			}
		}
		return new JSONObject().put("err_code", 1).put("success", false).put("data", new JSONObject());
	}

	private JSONObject wlantime() throws Exception {
		return new JSONObject(schedule.toString()).put("err_code", 0);
	}

	private JSONObject devices(JSONObject a) throws Exception {
		JSONArray result = new JSONArray();
		String only = a.optString("mac", null);
		String rmac = a.optString("rmac", null);
		JSONObject self = adapter(plcMac, model, 0, "").put("ledstate", ledState);
		if ((only == null || only.equalsIgnoreCase(plcMac)) && !plcMac.equalsIgnoreCase(rmac)) {
			result.put(self);
		}
		for (JSONObject adapter : adapters.values()) {
			// by rmac: the others as seen from rmac, each with its rate
			if ((only == null || only.equalsIgnoreCase(adapter.getString("mac"))) && !adapter.getString("mac").equalsIgnoreCase(rmac)) {
				result.put(adapter);
			}
		}
		return code(0).put("result", result);
	}

	private String token(String password) throws Exception {
		if (encrypted) {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		String credentials = loginByPasswordOnly ? password : username + ":" + password;
		return Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"));
	}

	private JSONObject admin(JSONObject a) throws Exception {
		String cookie = a.optString("cookie");
		if (a.optInt("issetpwd") == 1 && factoryDefault) {
			// the first login sets the admin password from the token the app sends
			factoryDefault = false;
			adminToken = cookie;
		} else if (!cookie.equals(adminToken != null ? adminToken : token(adminPassword))) {
			return code(32);
		}
		return code(0).put("devinfo", adapter(plcMac, model, 0, "").put("ledstate", ledState));
	}

	private String adminToken;

	/** Runs alone: prints its ports and serves until stopped. */
	public static void main(String[] args) throws Exception {
		StandInDevice device = new StandInDevice().start();
		System.out.println("stand-in device: discovery udp 127.0.0.1:" + device.udpPort() + ", http 127.0.0.1:" + device.httpPort());
		Thread.currentThread().join();
	}
}
