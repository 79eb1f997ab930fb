package fr.m2m.remote;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * answer takes the Command returned by waitAskRequest, so each reply goes with its request. Both
 * stream waits throw LostClientConnectionException when the client link is gone.
 */
public interface IRemoteServer {

    /**
     * Attend une demande du client
     * @return la fonction demander et le buffer si il y en as un
     * @throws IOException
     */
    Command waitAskRequest() throws IOException;

    /**
     * reponds au client
     * @param askCmd Cmd demande par le client
     * @param data le buffer contenant les données à envoyer
     */
    void answer(Command askCmd, ByteBuffer data);

    /**
     * Attend la demande du strat stream
     * @return l'instruction pour demarre le stream
     * L'emetteur envoie tant que le stream n'est pas arrete
     */
    Command waitStartStreamRequest() throws LostClientConnectionException, InterruptedException;

    /**
     * Attend la demande de l'arrete du stream
     * @return la commande pour arrete le stream
     */
    Command waitEndStreamRequest() throws LostClientConnectionException, InterruptedException;

    /**
     * Attend la commande pour arrete le stream
     * @param endStreamCmd specifie la commande
     */
    void waitEndStreamRequest(Command endStreamCmd) throws LostClientConnectionException, InterruptedException;

    /**
     * Envoie des émmissions
     * @param cmdStream la commande à envoyer
     * @param data données à envoyer
     */
    void stream(Command cmdStream, ByteBuffer data);

    /**
     * Termine toutes les connexions avec le client
     */
    void close();

}
