/*
 * Builds a client, which connects and joins the emitter before returning. An IOException from that
 * is rethrown as UncheckedIOException, since connect declares no checked exception.
 */
package fr.m2m.remote.tcp;

import fr.m2m.remote.IRemoteClient;
import fr.m2m.remote.IRemoteClientProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;

/**
 * Connects a TcpRemoteClient to a TcpRemoteServer
 */
public class TcpRemoteClientProvider implements IRemoteClientProvider {

    @Override
    public IRemoteClient connect(InetAddress dstAddress, int dstPort, boolean useStreamUdp) {
        try {
            return new TcpRemoteClient(dstAddress, dstPort, useStreamUdp);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
