package fr.m2m.remote.tcp;

import fr.m2m.remote.Command;
import fr.m2m.remote.IRemoteClient;
import fr.m2m.remote.IRemoteClientProvider;
import fr.m2m.remote.IRemoteServer;
import fr.m2m.remote.IRemoteServerProvider;
import fr.m2m.remote.LostClientConnectionException;
import fr.m2m.remote.LostServerConnectionException;
import fr.m2m.remote.RemoteClientProtocoleProvider;
import fr.m2m.remote.RemoteServerProtocoleProvider;
import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TcpRemoteProtocolTest {

    private static final int PORT = 45400;

    private final IRemoteServerProvider serverProvider = RemoteServerProtocoleProvider.getRemoteServerProvider();
    private final IRemoteClientProvider clientProvider = RemoteClientProtocoleProvider.getRemoteClientProvider();
    private IRemoteServer server;
    private IRemoteClient client;

    private static <T> FutureTask<T> inThread(FutureTask<T> task) {
        new Thread(task).start();
        return task;
    }

    private FutureTask<IRemoteServer> accept(boolean udp) {
        return inThread(new FutureTask<>(() -> serverProvider.accept(PORT, PORT + 1, 1, udp)));
    }

    private void connect(boolean udp) throws Exception {
        FutureTask<IRemoteServer> accept = accept(udp);
        for (int tries = 0; client == null; tries++) {
            try {
                client = clientProvider.connect(InetAddress.getLoopbackAddress(), PORT, udp);
            } catch (UncheckedIOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
        server = accept.get(5, TimeUnit.SECONDS);
    }

    @After
    public void closeBoth() {
        if (client != null) {
            client.disconnect();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void askReachesServerAndItsAnswerComesBackLittleEndian() throws Exception {
        connect(false);
        ByteBuffer params = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        params.putInt(1).putInt(2).rewind();
        FutureTask<ByteBuffer> ask = inThread(new FutureTask<>(() -> client.ask(new Command(0x30, params))));

        Command request = server.waitAskRequest();
        assertEquals(0x30, request.getFunction());
        assertEquals(1, request.getData().getInt());
        assertEquals(2, request.getData().getInt());
        ByteBuffer answer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        answer.putInt(7).putDouble(2.5).rewind();
        server.answer(request, answer);
        ByteBuffer received = ask.get(5, TimeUnit.SECONDS);
        assertEquals(7, received.getInt());
        assertEquals(2.5, received.getDouble(), 0);

        ask = inThread(new FutureTask<>(() -> client.ask(new Command(0x29))));
        server.answer(server.waitAskRequest(), null);
        assertEquals(0, ask.get(5, TimeUnit.SECONDS).capacity());
    }

    private void streamReachesReceiver(boolean udp) throws Exception {
        connect(udp);
        BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
        Command command = new Command(0x2A);
        client.startStream(command, frames::add);
        assertEquals(0x2A, server.waitStartStreamRequest().getFunction());

        server.stream(command, ByteBuffer.wrap(new byte[] {1, 0, 0, 0, 9}));
        ByteBuffer frame = frames.poll(5, TimeUnit.SECONDS);
        assertEquals(5, frame.capacity());
        assertEquals(1, frame.getInt());
        assertEquals(9, frame.get());

        client.endStream(new Command(0x2B));
        client.endStream(command);
        client.endStream(new Command(0x2B));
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
        assertThrows(IOException.class, server::waitAskRequest);
        assertThrows(LostClientConnectionException.class, server::waitStartStreamRequest);
        assertThrows(LostClientConnectionException.class, server::waitEndStreamRequest);
        assertThrows(IOException.class, server::waitAskRequest);
    }

    @Test
    public void serverCloseFailsClientAsk() throws Exception {
        connect(false);
        server.close();
        assertThrows(LostServerConnectionException.class, () -> client.ask(new Command(0x29)));
    }

    @Test
    public void cancelEndsWaitingAccept() throws Exception {
        FutureTask<IRemoteServer> accept = accept(true);
        for (int tries = 0; tries < 100 && !accept.isDone(); tries++) {
            serverProvider.cancel(PORT);
            Thread.sleep(20);
        }
        ExecutionException failure = assertThrows(ExecutionException.class, () -> accept.get(5, TimeUnit.SECONDS));
        assertTrue(failure.getCause() instanceof IOException);
    }
}
