/*
 * Stand-in for the ultrasonic acquisition device, which can't be had here: it serves through the project's
 * own server side, answers from an experiment file and streams made-up samples, one client at a time.
 */
import fr.m2m.remote.Command;
import fr.m2m.remote.IRemoteServer;
import fr.m2m.remote.LostClientConnectionException;
import fr.m2m.remote.RemoteServerProtocoleProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcquisitionDevice {

    static final List<String[]> bursts = new ArrayList<>();
    static final Map<String, String[]> paths = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("burst")) {
                bursts.add(words);
            } else if (words[0].equals("path")) {
                paths.put(words[1] + " " + words[2], words);
            }
        }
        int port = Integer.getInteger("port", 40400);
        while (true) {
            System.out.println("En attente d'un client sur le port " + port + " ...");
            IRemoteServer server = RemoteServerProtocoleProvider.getRemoteServerProvider().accept(port, Integer.getInteger("portEmitter", 40401), 1, Boolean.getBoolean("useStreamUDP"));
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            Command ask = server.waitAskRequest();
                            server.answer(ask, answer(ask.getFunction(), ask.getData()));
                        }
                    } catch (IOException e) {
                        // client perdu
                    }
                }
            }.start();
            try {
                while (true) {
                    Command start = server.waitStartStreamRequest();
                    Thread emitter = new Thread() {
                        @Override
                        public void run() {
                            try {
                                for (int count = 0; ; count++) {
                                    server.stream(start, ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN).putInt(0, count));
                                    Thread.sleep(5);
                                }
                            } catch (InterruptedException e) {
                                // fin du stream
                            }
                        }
                    };
                    emitter.start();
                    try {
                        server.waitEndStreamRequest(start);
                    } finally {
                        emitter.interrupt();
                    }
                }
            } catch (LostClientConnectionException e) {
                System.out.println("Client perdu");
            }
            server.close();
        }
    }

    /**
     * La reponse de l'appareil, en little-endian ; vide pour une autre fonction ou un tir sans trajet
     */
    static ByteBuffer answer(int function, ByteBuffer parameters) {
        ByteBuffer answer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        if (function == 0x29) {
            answer.putInt(bursts.size());
        } else if (function == 0x2B || function == 0x31) {
            answer.putInt(Integer.parseInt(bursts.get(parameters.getInt())[function == 0x2B ? 1 : 2]));
        } else if (function >= 0x2C && function <= 0x2F) {
            answer.putDouble(Double.parseDouble(bursts.get(parameters.getInt())[function - 0x29]));
        } else if (function == 0x30) {
            String[] path = paths.get(parameters.getInt() + " " + parameters.getInt());
            if (path != null) {
                answer.putInt((path.length - 4) / 4).putInt(Integer.parseInt(path[3]));
                for (int i = 4; i < path.length; i++) {
                    answer.putDouble(Double.parseDouble(path[i]));
                }
            }
        }
        answer.flip();
        return answer;
    }
}
