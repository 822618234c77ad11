/*
 * Stand-in firmware server (the maker's cannot be had here), on 127.0.0.1 only: GET /list.json is
 * the firmware list, one entry per zip it serves; GET /fw/<md5>.zip is a zip with its ETag, and
 * 304 when the request's If-None-Match is that ETag.
 */
package com.jaltatia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInFirmwareServer {
	/** The zips by md5. */
	private final Map<String, byte[]> zips = new LinkedHashMap<String, byte[]>();
	private final JSONArray list = new JSONArray();
	/** When set, every zip is served with its last byte changed, so its MD5 no longer matches. */
	public volatile boolean corrupt;
	/** When set, zips are served without an ETag. */
	public volatile boolean noETag;
	/** Zips sent whole (200) and answered unchanged (304). */
	public int downloads, notModified;
	private HttpServer http;

	public StandInFirmwareServer start() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", this::serve);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** The URL of the firmware list, for the app's setting "firmware_list_url". */
	public String listUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/list.json";
	}

	/**
	 * Serves a zip holding fileName, whose content is firmwareVer (what the stand-in device
	 * installs), for model, hardwareVer and productSpec; returns its list entry.
	 */
	public synchronized JSONObject add(String model, String hardwareVer, String productSpec, String firmwareVer, String fileName,
			String releaseNote) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("fw/" + fileName));
			out.write(firmwareVer.getBytes("UTF-8"));
			out.closeEntry();
		}
		byte[] bytes = zip.toByteArray();
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		zips.put(md5, bytes);
		JSONObject entry = new JSONObject().put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/fw/" + md5 + ".zip")
				.put("md5", md5).put("fileName", fileName).put("fileSize", bytes.length).put("model", model)
				.put("hardwareVer", hardwareVer).put("productSpec", productSpec).put("firmwareVer", firmwareVer)
				.put("maxBuild", 0).put("releaseNote", releaseNote);
		list.put(entry);
		return entry;
	}

	private void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			String md5 = path.startsWith("/fw/") ? path.substring(4).replace(".zip", "") : null;
			synchronized (this) {
				if (path.equals("/list.json")) {
					body = list.toString().getBytes("UTF-8");
				} else if (zips.containsKey(md5)) {
					if (!noETag) {
						exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
					}
					if (("\"" + md5 + "\"").equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
						notModified++;
						exchange.sendResponseHeaders(304, -1);
						return;
					}
					downloads++;
					body = zips.get(md5).clone();
					if (corrupt) {
						body[body.length - 1] ^= 1;
					}
				} else {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}
}
