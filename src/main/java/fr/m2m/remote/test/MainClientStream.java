/*
 * Command-line client that gets an IRemoteClientProvider from the service loader and connects to
 * the server named by system properties. It first queries per-rafale information by request and
 * response: each query sends a Command with an optional little-endian argument buffer and reads
 * the answer ByteBuffer in a fixed field order. It then runs up to three streaming sessions with
 * command 0x2A. In each session a Receiver counts incoming messages for ten seconds, the stream is
 * ended with the same command, and the program pauses for two seconds. A lost connection during
 * the queries aborts the program, while during streaming it only stops the loop, after which the
 * client is disconnected.
 */
package fr.m2m.remote.test;

import fr.m2m.remote.Command;
import fr.m2m.remote.IRemoteClient;
import fr.m2m.remote.IRemoteClientProvider;
import fr.m2m.remote.LostServerConnectionException;
import fr.m2m.remote.RemoteClientProtocoleProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A test creating a client who will connect to a remote server.
 * Then this client will start the reception of a stream.
 * This client receives stream for a limited time.
 */
public class MainClientStream {

    /**
     * Read once at class load; portDst is parsed with Integer.parseInt at connect time, so a
     * non-numeric value throws NumberFormatException there.
     */
    static final String portDst = System.getProperty("portDst", "40400");
    static final String addressDst = System.getProperty("addressDst", "127.0.0.1");
    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; any other value selects
     * the non-UDP stream.
     */
    static final boolean useStreamUDP = Boolean.parseBoolean(System.getProperty("useStreamUDP", "false"));

    public static void main(String[] args) {

        System.out.println("Connexion avec le Serveur ...");

        // Set when startStream or endStream throws; it stops the streaming loop at its next check
        // but does not skip disconnect().
        boolean connectionServerLost = false;
        
        //Serveur provider : permet de créer un client se connectant à un serveur
        IRemoteClientProvider remoteClientProvider = RemoteClientProtocoleProvider.getRemoteClientProvider();

        // No provider was found; the lookup has already printed the reason, so the program simply
        // ends.
        if( remoteClientProvider == null) {
            return;
        }

        //Connexion au serveur
        IRemoteClient client = null;
        try {
            client = remoteClientProvider.connect(InetAddress.getByName(addressDst), Integer.parseInt(portDst), useStreamUDP);
        } catch (UnknownHostException e) {
          // An unresolvable address ends the program with an unchecked exception before any
          // command is sent.
          throw new RuntimeException( e );
        }

        // This same instance both starts and ends every stream in the loop below.
        Command command = new Command( 0x2A);
        // Session counter starting at 1; with the condition cpt < 4 the loop allows sessions 1, 2
        // and 3.
        int cpt = 1;





        //Exemple de demande d'infos à faire
        try {
            //FUNC_EXPE_GET_NBR_RAFALES 0x29
            ByteBuffer answerDataBuffer = client.ask(new Command( 0x29));
            // The answer is read as starting with the rafale count; the loop below sends one set
            // of queries for each index from 0 to nbrRafale-1.
            int nbrRafale = answerDataBuffer.getInt();
            System.out.println("Nbr de rafale est : "+nbrRafale);


            for(int i=0; i<nbrRafale; i++){
                System.out.println("-------------------- Informations Rafale "+i+" --------------------");
                // Four-byte argument holding the rafale index in little-endian order, reused for
                // every per-rafale query.
                ByteBuffer settingRafale = ByteBuffer.allocate( 4);
                settingRafale.order( ByteOrder.LITTLE_ENDIAN);

                settingRafale.putInt(i);
                // putInt left the position at 4; rewinding to 0 makes the whole int remaining
                // again before the buffer is sent.
                settingRafale.rewind();
                //FUNC_EXPE_GET_NBR_HITS 0x2B
                answerDataBuffer = client.ask(new Command(0x2B, settingRafale));  //recuperer le nbr de tirs d'une raffale
                int nbrTir = answerDataBuffer.getInt();
                System.out.println("Nbr de tir de la rafale :" + nbrTir);
                // The buffer is rewound after every ask so the next query gets it from position 0
                // again, whatever the previous send did with its position.
                settingRafale.rewind();

                //FUNC_EXPE_GET_SAMPLING_PERIOD 0x31
                answerDataBuffer = client.ask(new Command(0x31, settingRafale));  //recuperer la periode d'échantillonage de la raffale
                System.out.println("La période d'echantillonage est : " + answerDataBuffer.getInt() + " us");
                settingRafale.rewind();

                //FUNC_EXPE_GET_DELAY 0x2C
                answerDataBuffer = client.ask(new Command(0x2C, settingRafale));  //recuperer le Delai
                System.out.println("Le Delai est : " + answerDataBuffer.getDouble() + " us");
                settingRafale.rewind();

                //FUNC_EXPE_GET_PATH_UT 0x2D
                answerDataBuffer = client.ask(new Command(0x2D, settingRafale));  //recuperer le parcour UT
                System.out.println("Le parcours UT : " + answerDataBuffer.getDouble() + " us");
                settingRafale.rewind();

                //FUNC_EXPE_GET_VELOCITY_TARGET 0x2E
                answerDataBuffer = client.ask(new Command(0x2E, settingRafale));     //recuperer speed target
                System.out.println("Vitesse dans la piece :" + answerDataBuffer.getDouble() + " m/s");
                settingRafale.rewind();

                //FUNC_EXPE_GET_VELOCITY_MOLD 0x2F
                answerDataBuffer = client.ask(new Command(0x2F, settingRafale));  //recuperer speed mold
                System.out.println("Vitesse dans le sabot :" + answerDataBuffer.getDouble() + " m/s");
                settingRafale.rewind();

                int shotIndex = 0;

                while(shotIndex < nbrTir) {
                    // Eight-byte argument holding the rafale index and then the shot index as
                    // little-endian ints, so rafale 2, shot 5 becomes 02 00 00 00 05 00 00 00.
                    ByteBuffer settingTrajet = ByteBuffer.allocate( 8);
                    settingTrajet.order( ByteOrder.LITTLE_ENDIAN);

                    settingTrajet.putInt(i);                                                    //Rafale index
                    settingTrajet.putInt(shotIndex);                                            //tir index
                    settingTrajet.rewind();

                    System.out.println("-------------------Tir index " + (shotIndex + 1) +"-------------------");
                    answerDataBuffer.order(ByteOrder.nativeOrder());

                    answerDataBuffer = client.ask(new Command(0x30, settingTrajet));  //recuperer le trajet

                    // An empty answer means no path for this shot. Otherwise the layout read below
                    // is the point count, the specimen index, then four doubles (x, y, z, t) per
                    // point, which is 8 + 32 × n bytes, so 3 points take 104 bytes.
                    if(answerDataBuffer.capacity() > 0) {
                        int nbrPoints = answerDataBuffer.getInt();  //nbr de points dans le trajet
                        System.out.println("nbr de points :" + nbrPoints);
                        System.out.println("specimen index :" + answerDataBuffer.getInt());

                        int j = 0;
                        while(j < nbrPoints) {
                            System.out.println("------ Point " + (j+1) + "------");
                            System.out.println("x :" + answerDataBuffer.getDouble());
                            System.out.println("y :" + answerDataBuffer.getDouble());
                            System.out.println("z :" + answerDataBuffer.getDouble());
                            System.out.println("t :" + answerDataBuffer.getDouble());
                            j++;
                        }
                    }
                    else {
                        System.out.println("Pas de trajet...");
                    }
                    shotIndex++;
                }
            }
        } catch (LostServerConnectionException e) {
            // A lost connection while querying ends the program, so the streaming part is never
            // reached.
            throw new RuntimeException( e );
        }






        // Stops after three sessions, or once a streaming call has thrown
        // LostServerConnectionException.
        while( cpt < 4 && !connectionServerLost) {

            System.out.println("--------------------------------------- STREAM " + cpt + " ---------------------------------------");

            //Envoie de la demande de stream au serveur
            try {
                // A new Receiver is created for each session, so its message count restarts at
                // zero for every stream.
                client.startStream( command, new IRemoteClient.Receiver() {

                    // Shadows the outer session counter and counts only the messages received in
                    // this session.
                    private int cpt = 0;
                    {
                        System.out.println(". == 20 frames");
                    }

                    @Override
                    public void receive(ByteBuffer byteBuffer) {
                        // Switches the received buffer to the platform's native byte order, so any
                        // multi-byte reads from it would use that order.
                        byteBuffer.order(ByteOrder.nativeOrder());

                        //TODO : Traiter les données reçues
                        cpt++;
                        // Trace: messages 1 to 20 raise cpt to 20 with no output; the 21st makes
                        // it 21, prints a dot and resets it to 0, so a dot appears every 21
                        // messages.
                        if (cpt > 20) {
                            cpt = 0;
                            System.out.print(".");
                        }
                    }
                });
            } catch (LostServerConnectionException e) {
                // Even when starting fails, the sleep and endStream below still run in this
                // iteration; the flag then ends the loop.
                System.out.println(e.getMessage());
                connectionServerLost=true;
            }

            //Le client recoit le stream pdt 10s
            try {
                // The Receiver is fed for ten seconds while this thread sleeps, then the stream is
                // ended with the command that started it.
                Thread.sleep(10000);
                //Fin du stream après 10s
                client.endStream( command );
                // Two-second pause before the next session starts; cpt only advances when
                // endStream has succeeded.
                Thread.sleep(2000);
                cpt++;
            } catch (LostServerConnectionException e) {
                System.out.println(e.getMessage());
                connectionServerLost=true;
            } catch (InterruptedException e) {
                throw new RuntimeException( e );
            }

        }
        // Reached once the loop ends, whether by session count or by a lost connection.
        client.disconnect();
    }
}
