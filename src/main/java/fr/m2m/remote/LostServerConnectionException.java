/*
 * Checked exception declared by IRemoteClient's ask and stream calls, carrying only a message.
 */
package fr.m2m.remote;

public class LostServerConnectionException extends Exception {
    public LostServerConnectionException( String errormessage) { super( errormessage ); }
}
