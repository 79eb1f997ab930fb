/*
 * Locates an IRemoteClientProvider through java.util.ServiceLoader and returns the first
 * implementation found, or prints an error and returns null when none is registered.
 */
package fr.m2m.remote;

import java.util.Iterator;
import java.util.ServiceLoader;

public class RemoteClientProtocoleProvider {

    public static IRemoteClientProvider getRemoteClientProvider() {

        // Provider registrations are looked up with the thread's context class loader.
        ServiceLoader<IRemoteClientProvider> serviceLoader = ServiceLoader.load(IRemoteClientProvider.class);
        Iterator<IRemoteClientProvider> serviceLoaderIterator = serviceLoader.iterator();

        IRemoteClientProvider remoteClientProvider = null;
        if( serviceLoaderIterator.hasNext() ) {
            remoteClientProvider = serviceLoaderIterator.next();
        }
        else {
            System.err.println("No IRemoteClientProvider service found; check classpath variable!");
        }

        return remoteClientProvider;
    }

}
