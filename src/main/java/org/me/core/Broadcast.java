package org.me.core;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import org.me.dataset.BroadcastType;

/**
 * UDP announcements of camera servers. A packet is the text "adress|mac|type".
 */
public final class Broadcast {

	private static final Charset CHARSET = Charset.forName("UTF-8");
	private static final String SEPARATOR = "|";
	/**
	 * How long reciveData waits, so the monitor loop can end.
	 */
	private static final int RECEIVE_TIMEOUT = 500;

	/**
	 * A broadcast socket bound to the port, which other sockets may share; null on failure.
	 */
	public static DatagramSocket createSocker(int port) throws Exception {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		socket.setSoTimeout(RECEIVE_TIMEOUT);
		socket.bind(new InetSocketAddress(port));
		return socket;
	}

	public static void sendData(DatagramSocket socket, BroadcastType data, InetAddress adress, int port) throws Exception {
		byte[] bytes = (data.adress + SEPARATOR + data.mac + SEPARATOR + data.type).getBytes(CHARSET);
		socket.send(new DatagramPacket(bytes, bytes.length, adress, port));
	}

	/**
	 * Waits for one announcement; an empty BroadcastType when none arrived in time or the packet
	 * was not one.
	 */
	public static BroadcastType reciveData(DatagramSocket socket) throws Exception {
		BroadcastType data = new BroadcastType();
		byte[] buffer = new byte[512];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return data;
		}
		String[] fields = new String(packet.getData(), 0, packet.getLength(), CHARSET).split("\\|");
		if (fields.length == 3) {
			data.adress = fields[0];
			data.mac = fields[1];
			try {
				data.type = Integer.parseInt(fields[2]);
			} catch (NumberFormatException e) {
				data.type = BroadcastType.PHONE;
			}
		}
		return data;
	}
}
