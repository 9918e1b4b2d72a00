/*
 * Stand-in for the albums' audio server, which can't be had: it serves a placeholder audio file (one
 * second of silence, WAV) for every path ending in ".wav", on this machine only.
 * Start it with:  java stubs/audioserver/AudioServer.java [port]   (port 8765 by default, as in the
 * album data of src/main/res/values/albums.xml)
 */
package audioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioServer {

	private static final int SAMPLE_RATE = 8000;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", AudioServer::serve);
		server.start();
		System.out.println("Audio server stand-in on http://localhost:" + port + "/");
	}

	private static void serve(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith(".wav")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = silence();
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** a mono 8-bit PCM WAV file of one second of silence */
	private static byte[] silence() {
		ByteBuffer wav = ByteBuffer.allocate(44 + SAMPLE_RATE).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + SAMPLE_RATE).put("WAVE".getBytes());
		wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
		wav.put("data".getBytes()).putInt(SAMPLE_RATE);
		while (wav.hasRemaining()) wav.put((byte) 0x80);
		return wav.array();
	}
}
