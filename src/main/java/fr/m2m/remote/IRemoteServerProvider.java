package fr.m2m.remote;

import java.io.IOException;

/**
 * Found through ServiceLoader by RemoteServerProtocoleProvider; cancel takes the same port that
 * was given to accept.
 */
public interface IRemoteServerProvider {
    /**
     * Creates a RemoteServer (server/clientConnection/emitter) and returns it.
     * It's this server that will send data to the client.
     * @return the remote server
     * @throws IOException
     */
    IRemoteServer accept( int port,int portEmitter, int backlog, boolean remoteStreamUdp) throws IOException;

    /**
     * Stops the server and client connections and emmitter
     * @param port the port where the server is attached.
     */
    void cancel(int port);
}
