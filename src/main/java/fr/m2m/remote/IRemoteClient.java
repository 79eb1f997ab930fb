package fr.m2m.remote;

import java.nio.ByteBuffer;

/**
 * IRemoteClient is used to send Server instruction and receiving his response
 */
public interface IRemoteClient {

    /**
     * Wait Server answer
     * @param askCmd serveur instruction
     * @return the data in ByteBuffer container
     */
    ByteBuffer ask(Command askCmd) throws LostServerConnectionException;

    /**
     * Termine toutes les connexion avec le serveur
     */
    void disconnect();


    /**
     * Callback passed to startStream: each message received while the stream runs is handed to
     * receive as a ByteBuffer, and the caller sets the byte order before reading.
     */
    interface Receiver {
        void receive(ByteBuffer message);
    }

    /**
     * Demarre le Stream, les données recu seront consommées par le receiver passer en parametre
     * @param startStreamCommand la commande pour demarrer le stream
     * @param receiver pour consommer les données recues lors du stream
     */
    void startStream(Command startStreamCommand, Receiver receiver) throws LostServerConnectionException;

    /**
     * Arrete le stream
     */
    void endStream(Command endStreamCommand) throws LostServerConnectionException;
}
