/*
 * Connects to the control port, reads the emitter port the server sends first, then joins the
 * emitter by a TCP connection or by an empty UDP datagram. Requests go out on the control
 * connection one at a time, each waiting for its reply. Meanwhile a background thread reads frames
 * from the emitter and hands their data to the current receiver.
 */
package fr.m2m.remote.tcp;

import fr.m2m.remote.Command;
import fr.m2m.remote.IRemoteClient;
import fr.m2m.remote.LostServerConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The client of a TcpRemoteServer: asks on the control connection, receives the stream from the emitter
 */
class TcpRemoteClient implements IRemoteClient {

    private final Socket connection;
    private final DataInputStream in;
    private final DataOutputStream out;
    private Socket emitter;
    private DatagramSocket emitterUdp;
    private volatile Receiver receiver;

    TcpRemoteClient(InetAddress dstAddress, int dstPort, boolean useStreamUdp) throws IOException {
        connection = new Socket(dstAddress, dstPort);
        try {
            in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            // The server writes the emitter port before anything else, so this read also waits
            // until the server has accepted the connection.
            int portEmitter = in.readInt();
            if (useStreamUdp) {
                emitterUdp = new DatagramSocket();
                // The server uses only this datagram's source address, to know where to send
                // frames.
                emitterUdp.send(new DatagramPacket(new byte[0], 0, dstAddress, portEmitter));
            } else {
                emitter = new Socket(dstAddress, portEmitter);
            }
        } catch (IOException e) {
            disconnect();
            throw e;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveFrames();
            }
        }).start();
    }

    /**
     * Donne chaque trame de l'emetteur au receiver courant, jusqu'a la deconnexion
     */
    private void receiveFrames() {
        try {
            DataInputStream frames = emitter == null ? null : new DataInputStream(new BufferedInputStream(emitter.getInputStream()));
            byte[] datagram = new byte[65536];
            while (true) {
                Command frame;
                if (frames != null) {
                    frame = TcpMessages.read(frames);
                } else {
                    DatagramPacket packet = new DatagramPacket(datagram, datagram.length);
                    emitterUdp.receive(packet);
                    // A UDP frame is a big-endian function int followed by the data, with no
                    // length field. A 9-byte packet gives bytes 4 to 9, which is 5 bytes of data.
                    frame = TcpMessages.command(ByteBuffer.wrap(datagram).getInt(), Arrays.copyOfRange(datagram, 4, packet.getLength()));
                }
                Receiver current = receiver;
                if (current != null) {
                    current.receive(frame.getData());
                }
            }
        } catch (IOException e) {
            // deconnecte
        }
    }

    /**
     * Synchronized so that concurrent calls neither interleave bytes on the control connection nor
     * take each other's replies. Each call sends one kind byte and one command, then reads one
     * reply.
     */
    private synchronized Command request(byte kind, Command command) throws LostServerConnectionException {
        try {
            out.writeByte(kind);
            TcpMessages.write(out, command.getFunction(), command.getData());
            return TcpMessages.read(in);
        } catch (IOException e) {
            throw new LostServerConnectionException("Server connection lost: " + e.getMessage());
        }
    }

    @Override
    public ByteBuffer ask(Command askCmd) throws LostServerConnectionException {
        // An answer with no data gives an empty little-endian buffer, not null.
        return request(TcpMessages.ASK, askCmd).getData();
    }

    @Override
    public void disconnect() {
        // Closing the sockets makes the frame thread's blocked read fail, which ends that thread.
        TcpMessages.closeQuietly(connection);
        TcpMessages.closeQuietly(emitter);
        TcpMessages.closeQuietly(emitterUdp);
    }

    @Override
    public void startStream(Command startStreamCommand, Receiver receiver) throws LostServerConnectionException {
        // Set before the request so that frames sent as soon as the server sees the start already
        // reach this receiver.
        this.receiver = receiver;
        request(TcpMessages.START_STREAM, startStreamCommand);
    }

    @Override
    public void endStream(Command endStreamCommand) throws LostServerConnectionException {
        request(TcpMessages.END_STREAM, endStreamCommand);
        // Cleared only after the server has acknowledged, so frames sent until then still arrive.
        receiver = null;
    }
}
