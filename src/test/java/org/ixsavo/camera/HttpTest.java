/*
 * Starts Engine through Active's service intent with http_server on at a free port, then talks to
 * it as a browser over plain sockets. get sends one HTTP/1.1 GET and reads until the server
 * closes; head and body split the reply at the first blank line, and text also requires a 200
 * status. The first test covers the page, frames, the client flag, capture, static files, 404 and
 * a stop that frees the port. The second reads the config.html flags after flash and focus
 * requests, and the rotation stylesheet after an accelerometer event.
 */
package org.ixsavo.camera;

import static org.ixsavo.camera.Helpers.freePort;
import static org.ixsavo.camera.Helpers.isFree;
import static org.ixsavo.camera.Helpers.pictures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.media.FrameSaver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import host.Android;
import host.Host;

/**
 * The browser preview: Engine in network mode with http_server on, asked for by the intent Main
 * sends, and a browser's requests on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	private Android mAndroid;
	/**
	 * The HTTP port, apart from connection_port; get connects here.
	 */
	private int mPort;

	@After
	public void tearDown() {
		if (mAndroid != null) {
			mAndroid.shutdown();
		}
	}

	/**
	 * Starts Engine as Main's switch does and waits for the camera.
	 */
	private Application start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		/* the phone's accelerometer, which Engine's orientation listener reads */
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		mPort = freePort();
		Host.settings(app, "connection_mode", "1", "connection_port", freePort(), "http_server", true, "http_port", mPort);
		mAndroid = new Android(app);
		// The same intent sent again later stops the server, as the first test does at its end.
		app.startService(Active.getServiceIntent(app, new Bundle()));
		assertTrue("server up", mAndroid.runUntil(() -> Engine.getState() == 1, 5000));
		return app;
	}

	/**
	 * A browser's GET: the status line and headers, then the body after a blank line.
	 */
	private byte[] get(String path) {
		try (Socket socket = new Socket("127.0.0.1", mPort)) {
			// With a 5 s read timeout, a server that never closes the connection ends in an
			// IOException and not a hang.
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// Reads to the end of the stream, so a reply is complete only when the server closes
			// the connection.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String head(byte[] response) {
		// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets, which body
		// relies on.
		String text = new String(response, StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\r\n\r\n");
		// A reply with no blank line is all head.
		return end < 0 ? text : text.substring(0, end);
	}

	private static byte[] body(byte[] response) {
		// Skips the head plus the four CRLFCRLF bytes; for a 100-byte reply with a 60-char head,
		// start is 64 and the body is 36 bytes. With no blank line, start is past the end and the
		// body is empty.
		int start = head(response).length() + 4;
		byte[] body = new byte[Math.max(response.length - start, 0)];
		System.arraycopy(response, Math.min(start, response.length), body, 0, body.length);
		return body;
	}

	private String text(String path) {
		byte[] response = get(path);
		assertTrue(path + ": " + head(response), head(response).startsWith("HTTP/1.0 200"));
		return new String(body(response), StandardCharsets.UTF_8);
	}

	/**
	 * Whether /config.html gives those bytes within 3 s (the preview starts after the server).
	 */
	private boolean config(String expected) throws Exception {
		// Each poll requests the page again until its body matches.
		return mAndroid.runUntil(() -> text("/config.html").equals(expected), 3000);
	}

	@Test
	public void browserGetsPageFramesAndCaptures() throws Exception {
		Application app = start();
		File folder = FrameSaver.createFolder(app);
		int before = pictures(folder);
		// Engine runs in the foreground, and its notification text must carry the browser address
		// with the HTTP port.
		String notification = shadowOf(mAndroid.getService(Engine.class)).getLastForegroundNotification().extras
				.getCharSequence("android.text").toString();
		assertTrue(notification, notification.contains("http://127.0.0.1:" + mPort));

		String page = text("/");
		// The index comes as a single line linking every endpoint and carrying a script;
		// /index.html returns the same text.
		assertFalse("one line", page.contains("\n"));
		for (String link : new String[] { "/image.jpg", "/capture.html", "/flash.html", "/focus.html", "/config.html", "/rotation.css", "<script>" }) {
			assertTrue(link, page.contains(link));
		}
		assertEquals(page, text("/index.html"));

		/* as the page does, ask again until the camera gives a frame */
		byte[][] frame = new byte[1][];
		// frame[0] keeps the last reply, so the JPEG body can be decoded after the poll ends.
		assertTrue("a frame", mAndroid.runUntil(() -> head(frame[0] = get("/image.jpg?1")).contains("Content-Type: image/jpeg"), 5000));
		byte[] jpeg = body(frame[0]);
		assertNotNull("decodes", BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));

		// A frame request shows a client as connected; with no further requests the client is
		// dropped again.
		assertTrue("client shown", mAndroid.runUntil(Engine::isConnected, 3000));
		assertTrue("client gone 1 s after the last request", mAndroid.runUntil(() -> !Engine.isConnected(), 5000));

		// A capture request saves a picture into the pictures folder.
		text("/capture.html");
		assertTrue("picture saved", mAndroid.runUntil(() -> pictures(folder) > before, 5000));

		assertTrue(head(get("/favicon.png")).contains("Content-Type: image/png"));
		// The favicon is served as PNG, and an unknown path gets a 404.
		assertTrue(head(get("/missing.png")).startsWith("HTTP/1.0 404"));

		app.startService(Active.getServiceIntent(app, new Bundle()));
		assertTrue("server off", mAndroid.runUntil(() -> !Engine.isWorking(), 5000));
		// Waiting for the port itself, not only for isWorking to turn false, shows the listener
		// was closed.
		assertTrue("port free", mAndroid.runUntil(() -> isFree(mPort), 5000));
	}

	@Test
	public void configFollowsFlashAndFocusAndRotationFollowsOrientation() throws Exception {
		Application app = start();
		// config.html gives one character per flag, in the order the message names them. Flash
		// toggles the last one, 1100 to 1101 and back, and focus sets the third.
		assertTrue("flash, autofocus, focus idle, flash off", config("1100"));
		text("/flash.html");
		assertTrue("flash on", config("1101"));
		text("/focus.html");
		assertTrue("focused", config("1111"));
		text("/flash.html");
		assertTrue("flash off", config("1110"));

		/* the back camera is mounted at 90 degrees */
		assertTrue(text("/rotation.css").contains("rotate(90deg)"));
		/* the orientation listener takes one update a second; the fake clock starts near 0 */
		Host.idle(1000);
		// The sideways phone's 90 degrees add to the camera's 90, so the stylesheet must turn to
		// 180.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		/* the phone turned onto its side: 90 degrees */
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				new float[] { -9.8f, 0, 0 }).build());
		assertTrue(text("/rotation.css").contains("rotate(180deg)"));
	}
}
