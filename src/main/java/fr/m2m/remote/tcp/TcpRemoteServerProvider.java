/*
 * accept blocks until a client has joined both the control connection and the emitter. cancel
 * closes the server waiting on that port, which makes its accept fail, and does nothing for an
 * unknown port.
 */
package fr.m2m.remote.tcp;

import fr.m2m.remote.IRemoteServer;
import fr.m2m.remote.IRemoteServerProvider;

import java.io.IOException;

/**
 * Accepts a TcpRemoteClient and returns its TcpRemoteServer
 */
public class TcpRemoteServerProvider implements IRemoteServerProvider {

    @Override
    public IRemoteServer accept(int port, int portEmitter, int backlog, boolean remoteStreamUdp) throws IOException {
        return new TcpRemoteServer(port, portEmitter, backlog, remoteStreamUdp);
    }

    @Override
    public void cancel(int port) {
        TcpRemoteServer server = TcpRemoteServer.SERVERS.get(port);
        if (server != null) {
            server.close();
        }
    }
}
