/*
 * Serves one client. The constructor accepts the control connection, sends the emitter port and
 * joins the emitter, then a background thread sorts requests into three queues by kind. Asks wait
 * until answer is called, while start and end requests are acknowledged at once and queued for the
 * matching wait. When the control connection fails, a LOST marker goes into every queue so that
 * each wait, present or future, fails.
 */
package fr.m2m.remote.tcp;

import fr.m2m.remote.Command;
import fr.m2m.remote.IRemoteServer;
import fr.m2m.remote.LostClientConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The server side of one client: its control connection and its emitter, TCP or UDP
 */
class TcpRemoteServer implements IRemoteServer {

    /** Les serveurs ouverts, par port, pour cancel(port) */
    static final Map<Integer, TcpRemoteServer> SERVERS = new ConcurrentHashMap<>();

    /** Mis dans les files quand le client est perdu */
    private static final Command LOST = new Command(-1);

    private final int port;
    private final List<Closeable> opened = new ArrayList<>();

    private final BlockingQueue<Command> asks = new LinkedBlockingQueue<>();
    private final BlockingQueue<Command> startStreams = new LinkedBlockingQueue<>();
    private final BlockingQueue<Command> endStreams = new LinkedBlockingQueue<>();

    private final DataInputStream in;
    private final DataOutputStream out;
    private DataOutputStream emitter;
    private DatagramSocket emitterUdp;
    /**
     * The UDP client's address, learned from its join datagram. It is used only when emitter is
     * null.
     */
    private SocketAddress clientUdp;

    TcpRemoteServer(int port, int portEmitter, int backlog, boolean remoteStreamUdp) throws IOException {
        this.port = port;
        try {
            ServerSocket server = open(new ServerSocket(port, backlog));
            ServerSocket emitterServer = remoteStreamUdp ? null : open(new ServerSocket(portEmitter));
            emitterUdp = remoteStreamUdp ? open(new DatagramSocket(portEmitter)) : null;
            // Registered before accept so that cancel(port) can close the listening socket. That
            // makes the blocked accept throw and the constructor clean up.
            SERVERS.put(port, this);
            Socket connection = open(server.accept());
            in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            // The client reads this int first, before sending any request.
            out.writeInt(portEmitter);
            out.flush();
            if (remoteStreamUdp) {
                // The client's join datagram is empty; only its source address is kept.
                DatagramPacket join = new DatagramPacket(new byte[1], 1);
                emitterUdp.receive(join);
                clientUdp = join.getSocketAddress();
            } else {
                emitter = new DataOutputStream(new BufferedOutputStream(open(emitterServer.accept()).getOutputStream()));
            }
        } catch (IOException e) {
            // Closes every socket opened so far and unregisters the port before rethrowing.
            close();
            throw e;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                readRequests();
            }
        }).start();
    }

    /**
     * Garde la socket pour close()
     */
    private synchronized <T extends Closeable> T open(T closeable) {
        opened.add(closeable);
        return closeable;
    }

    /**
     * Range chaque demande dans sa file ; le client perdu, toutes les attentes echouent
     */
    private void readRequests() {
        try {
            while (true) {
                byte kind = in.readByte();
                Command request = TcpMessages.read(in);
                if (kind == TcpMessages.ASK) {
                    asks.add(request);
                } else {
                    // Start and end requests get an immediate reply of their function with no
                    // data, so the client returns as soon as the request is read. Asks are
                    // answered later by answer.
                    send(out, request.getFunction(), null);
                    (kind == TcpMessages.START_STREAM ? startStreams : endStreams).add(request);
                }
            }
        } catch (IOException e) {
            // Any read failure, including one caused by closing this side, puts one LOST in each
            // queue.
            asks.add(LOST);
            startStreams.add(LOST);
            endStreams.add(LOST);
        }
    }

    private Command take(BlockingQueue<Command> requests) throws LostClientConnectionException, InterruptedException {
        Command request = requests.take();
        if (request == LOST) {
            // Put back so the next wait on this queue fails too, instead of blocking.
            requests.add(LOST);
            throw new LostClientConnectionException("Client connection lost on port " + port);
        }
        return request;
    }

    /**
     * Envoie une reponse ou une trame ; perdue si elle echoue
     */
    private static void send(DataOutputStream to, int function, ByteBuffer data) {
        try {
            // Locks the stream so that the read thread's acknowledgements, answer and concurrent
            // stream calls never interleave their messages.
            synchronized (to) {
                TcpMessages.write(to, function, data);
            }
        } catch (IOException e) {
            // perdue
        }
    }

    @Override
    public Command waitAskRequest() throws IOException {
        try {
            return take(asks);
        } catch (LostClientConnectionException e) {
            throw new IOException(e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an
            // InterruptedIOException, which the signature allows.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    @Override
    public void answer(Command askCmd, ByteBuffer data) {
        send(out, askCmd.getFunction(), data);
    }

    @Override
    public Command waitStartStreamRequest() throws LostClientConnectionException, InterruptedException {
        return take(startStreams);
    }

    @Override
    public Command waitEndStreamRequest() throws LostClientConnectionException, InterruptedException {
        return take(endStreams);
    }

    @Override
    public void waitEndStreamRequest(Command endStreamCmd) throws LostClientConnectionException, InterruptedException {
        // End requests with another function are taken and dropped. With 0x2B, cmd, 0x2B queued,
        // the first 0x2B is discarded and the second stays queued.
        while (take(endStreams).getFunction() != endStreamCmd.getFunction()) {
            // une autre commande : on attend la suivante
        }
    }

    @Override
    public void stream(Command cmdStream, ByteBuffer data) {
        if (emitter != null) {
            send(emitter, cmdStream.getFunction(), data);
            return;
        }
        byte[] bytes = TcpMessages.bytes(data);
        // UDP frames carry no length: a big-endian function int comes first, then the data, so 5
        // data bytes make a 9-byte datagram.
        byte[] frame = ByteBuffer.allocate(4 + bytes.length).putInt(cmdStream.getFunction()).put(bytes).array();
        try {
            emitterUdp.send(new DatagramPacket(frame, frame.length, clientUdp));
        } catch (IOException e) {
            // perdue
        }
    }

    @Override
    public synchronized void close() {
        // Removes the entry only if it still maps to this server, so a newer server on the same
        // port stays cancellable.
        SERVERS.remove(port, this);
        for (Closeable closeable : opened) {
            TcpMessages.closeQuietly(closeable);
        }
    }
}
