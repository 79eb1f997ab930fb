/*
 * Runs a real server and client over loopback, with the server on a pool thread since its
 * constructor blocks in accept. Each test checks one behaviour end to end: asks and answers keep
 * little-endian data, stream frames reach the receiver over TCP and UDP, losing either side fails
 * the other's calls, and cancel ends a pending accept. Every test uses the same two ports, so
 * closeBoth must free them after each one.
 */
package fr.m2m.remote.tcp;

import fr.m2m.remote.Command;
import fr.m2m.remote.IRemoteClient;
import fr.m2m.remote.IRemoteServer;
import fr.m2m.remote.IRemoteServerProvider;
import fr.m2m.remote.LostClientConnectionException;
import fr.m2m.remote.LostServerConnectionException;
import fr.m2m.remote.RemoteClientProtocoleProvider;
import fr.m2m.remote.RemoteServerProtocoleProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class TcpRemoteProtocolTest {

    private static final int PORT = 45400;

    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final IRemoteServerProvider serverProvider = RemoteServerProtocoleProvider.getRemoteServerProvider();
    private IRemoteServer server;
    private IRemoteClient client;

    private Future<IRemoteServer> accept(boolean udp) throws InterruptedException {
        Future<IRemoteServer> accept = threads.submit(() -> serverProvider.accept(PORT, PORT + 1, 1, udp));
        // Gives the server time to listen before the client connects; a client arriving earlier
        // would be refused.
        Thread.sleep(200);
        return accept;
    }

    private void connect(boolean udp) throws Exception {
        Future<IRemoteServer> accept = accept(udp);
        client = RemoteClientProtocoleProvider.getRemoteClientProvider().connect(InetAddress.getLoopbackAddress(), PORT, udp);
        // The client constructor returns once both connections are joined, so the server's accept
        // finishes soon after.
        server = accept.get(5, TimeUnit.SECONDS);
    }

    @After
    public void closeBoth() {
        client.disconnect();
        server.close();
    }

    @Test
    public void askReachesServerAndItsAnswerComesBackLittleEndian() throws Exception {
        connect(false);
        ByteBuffer params = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        params.putInt(1).putInt(2).rewind();
        // Sent from another thread because ask blocks until the server answers.
        Future<ByteBuffer> ask = threads.submit(() -> client.ask(new Command(0x30, params)));

        Command request = server.waitAskRequest();
        assertEquals(0x30, request.getFunction());
        // Each getData call returns the same buffer, so the two reads advance through it and
        // decode the little-endian 1 and 2.
        assertEquals(1, request.getData().getInt());
        assertEquals(2, request.getData().getInt());
        ByteBuffer answer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        answer.putInt(7).putDouble(2.5).rewind();
        server.answer(request, answer);
        ByteBuffer received = ask.get(5, TimeUnit.SECONDS);
        assertEquals(7, received.getInt());
        assertEquals(2.5, received.getDouble(), 0);

        ask = threads.submit(() -> client.ask(new Command(0x29)));
        server.answer(server.waitAskRequest(), null);
        // An answer with null data arrives as an empty buffer.
        assertEquals(0, ask.get(5, TimeUnit.SECONDS).capacity());
    }

    private void streamReachesReceiver(boolean udp) throws Exception {
        connect(udp);
        BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
        Command command = new Command(0x2A);
        client.startStream(command, frames::add);
        assertEquals(0x2A, server.waitStartStreamRequest().getFunction());

        // Read little-endian on the client, these five bytes give the int 1 and then the byte 9.
        // The capacity of 5 shows the length survives both transports.
        server.stream(command, ByteBuffer.wrap(new byte[] {1, 0, 0, 0, 9}));
        ByteBuffer frame = frames.poll(5, TimeUnit.SECONDS);
        assertEquals(5, frame.capacity());
        assertEquals(1, frame.getInt());
        assertEquals(9, frame.get());

        client.endStream(new Command(0x2B));
        client.endStream(command);
        client.endStream(new Command(0x2B));
        // Discards the first 0x2B, takes command, and leaves the last 0x2B for the next wait.
        server.waitEndStreamRequest(command);
        assertEquals(0x2B, server.waitEndStreamRequest().getFunction());
    }

    @Test
    public void streamOverTcpReachesReceiver() throws Exception {
        streamReachesReceiver(false);
    }

    @Test
    public void streamOverUdpReachesReceiver() throws Exception {
        streamReachesReceiver(true);
    }

    @Test
    public void clientDisconnectFailsEveryServerWait() throws Exception {
        connect(false);
        client.disconnect();
        // waitAskRequest reports the loss as an IOException and the other waits as
        // LostClientConnectionException. The repeated call shows the loss stays.
        assertThrows(IOException.class, server::waitAskRequest);
        assertThrows(LostClientConnectionException.class, server::waitStartStreamRequest);
        assertThrows(LostClientConnectionException.class, server::waitEndStreamRequest);
        assertThrows(IOException.class, server::waitAskRequest);
    }

    @Test
    public void serverCloseFailsClientAsk() throws Exception {
        connect(false);
        server.close();
        // The closed control connection makes the client's write or its reply read fail.
        assertThrows(LostServerConnectionException.class, () -> client.ask(new Command(0x29)));
    }

    @Test
    public void cancelEndsWaitingAccept() throws Exception {
        Future<IRemoteServer> accept = accept(true);
        // Cancelled before any client arrives, so accept fails with an IOException wrapped by the
        // future.
        serverProvider.cancel(PORT);
        assertThrows(ExecutionException.class, () -> accept.get(5, TimeUnit.SECONDS));
        // Connecting afterwards shows the ports were released, and gives closeBoth a client and a
        // server to close.
        connect(false);
    }
}
