/*
 * Locates an IRemoteServerProvider through java.util.ServiceLoader; it returns null when none is
 * registered and prints nothing in that case.
 */
package fr.m2m.remote;

import java.util.Iterator;
import java.util.ServiceLoader;

public class RemoteServerProtocoleProvider {

    public static IRemoteServerProvider getRemoteServerProvider() {

        ServiceLoader<IRemoteServerProvider> serviceLoader = ServiceLoader.load(IRemoteServerProvider.class);
        Iterator<IRemoteServerProvider> serviceLoaderIterator = serviceLoader.iterator();

        IRemoteServerProvider remoteServerProvider = null;
        // Every registered provider is iterated and each overwrites the previous one, so the last
        // one found is returned.
        while(serviceLoaderIterator.hasNext()) {
            remoteServerProvider = serviceLoaderIterator.next();
        }
        return remoteServerProvider;
    }

}
