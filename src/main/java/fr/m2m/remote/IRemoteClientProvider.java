package fr.m2m.remote;

import java.net.InetAddress;

/**
 * Looked up through ServiceLoader by RemoteClientProtocoleProvider.
 */
public interface IRemoteClientProvider {
    /**
     * Create a Provider and returns it's client.
     * It's this client that we will be able to control the server.
     * @return the remote server's client
     */
    IRemoteClient connect(InetAddress dstAddress, int dstPort, boolean useStreamUdp);
}
