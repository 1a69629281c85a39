/*
 * Serves an endless stream on "/" and listener statistics on "/7.html" from a loopback HttpServer;
 * stream handlers count open connections and statistics reads those counts under the same lock.
 */
package com.meldanor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small Shoutcast-like stand-in for a live stream's server, on 127.0.0.1 only: "/" (and
 * "/stream") serves an endless silent MP3 stream, "/7.html" the statistics it keeps of its
 * listeners. Run alone with: java stubs/com/meldanor/ShoutcastStub.java PORT
 */
public class ShoutcastStub
{
	/** One silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, 417 bytes, 26 ms. */
	private static final byte[] FRAME = new byte[417];

	static
	{
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
	}

	// Settings shown in 7.html.
	public volatile int maxListeners = 32;
	public volatile int bitrate = 128;
	public volatile String songTitle = "Stub Artist - Stub Song";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	// Open stream connections per remote address.
	private final Map<String, Integer> listeners = new HashMap<>();
	private int currentListeners;
	private int peakListeners;

	/**
	 * Binds 127.0.0.1 on the given port, or on any free port for 0.
	 */
	public ShoutcastStub(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::stream);
		server.createContext("/7.html", this::statistics);
		server.setExecutor(executor);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	private void stream(HttpExchange exchange) throws IOException
	{
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this)
		{
			listeners.merge(address, 1, Integer::sum);
			peakListeners = Math.max(peakListeners, ++currentListeners);
		}
		try (OutputStream out = exchange.getResponseBody())
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			while (!Thread.currentThread().isInterrupted())
			{
				out.write(FRAME);
				out.flush();
				Thread.sleep(26);
			}
		}
		catch (InterruptedException e)
		{
			// Stopped.
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
				listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
			}
		}
	}

	private void statistics(HttpExchange exchange) throws IOException
	{
		String figures;
		synchronized (this)
		{
			// currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
			figures = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
					+ listeners.size() + "," + bitrate + "," + songTitle;
		}
		byte[] body = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + figures
				+ "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		ShoutcastStub stub = new ShoutcastStub(Integer.parseInt(args[0]));
		stub.start();
		System.out.println("Shoutcast stub on http://127.0.0.1:" + stub.getPort() + "/");
	}
}
