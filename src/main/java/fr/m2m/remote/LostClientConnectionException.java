/*
 * Checked exception declared by IRemoteServer's stream-request waits, carrying only a message.
 */
package fr.m2m.remote;

public class LostClientConnectionException extends Exception {
    public LostClientConnectionException(String errormessage) {
        super( errormessage );
    }
}
