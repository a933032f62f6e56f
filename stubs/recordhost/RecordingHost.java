package recordhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the recording host (a device) that the app commands over the network. A loopback
 * TCP server: it keeps the host's record, call and listen state, and answers every command line
 * ({"cmd":N,"open":B}) with one status line computed from the commands received.
 */
public class RecordingHost implements Runnable {
	private static final Pattern CMD = Pattern.compile("\"cmd\":(\\d+)");

	private final ServerSocket server;
	private int recordStatus = 3;
	private long recordedMillis;
	private long recordingSince;
	private int callStatus;
	private final int[] listen = {1, 1, 1};

	public RecordingHost (int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(this, "recording-host");
		thread.setDaemon(true);
		thread.start();
	}

	public void close () throws IOException {
		server.close();
	}

	@Override
	public void run () {
		while (!server.isClosed()) {
			try (Socket socket = server.accept();
				 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				for (String line; (line = in.readLine()) != null; ) {
					out.println(answer(line));
				}
			} catch (IOException e) {
				// The client went away or the server closed: wait for the next client.
			}
		}
	}

	private synchronized String answer (String line) {
		Matcher cmd = CMD.matcher(line);
		long now = System.currentTimeMillis();
		switch (cmd.find() ? Integer.parseInt(cmd.group(1)) : -1) {
			case 1:
				if (recordStatus == 3) {
					recordedMillis = 0;
				}
				if (recordStatus != 1) {
					recordingSince = now;
					recordStatus = 1;
				}
				break;
			case 2:
				if (recordStatus == 1) {
					recordedMillis += now - recordingSince;
					recordStatus = 2;
				}
				break;
			case 0:
				if (recordStatus == 1) {
					recordedMillis += now - recordingSince;
				}
				recordStatus = 3;
				break;
			case 3:
				callStatus = line.contains("\"open\":true") ? 1 : 0;
				break;
			case 5:
			case 6:
			case 7:
				int channel = Integer.parseInt(cmd.group(1)) - 5;
				listen[channel] = listen[channel] == 2 ? 1 : 2;
				break;
		}
		long recorded = recordedMillis + (recordStatus == 1 ? now - recordingSince : 0);
		return "{\"recordTime\":" + recorded / 1000 + ",\"recordStatus\":" + recordStatus
				+ ",\"callStatus\":" + callStatus + ",\"status1\":" + listen[0]
				+ ",\"status2\":" + listen[1] + ",\"status3\":" + listen[2] + "}";
	}
}
