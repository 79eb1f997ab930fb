package fr.m2m.remote.tcp;

import fr.m2m.remote.Command;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The wire format shared by both sides: int function, int length, then the data
 */
final class TcpMessages {

    /** Le genre d'une demande du client, avant la commande */
    static final byte ASK = 0;
    static final byte START_STREAM = 1;
    static final byte END_STREAM = 2;

    /**
     * Each int is big-endian, as DataOutputStream writes it. For example, function 0x30 with 8
     * data bytes puts 4 + 4 + 8 = 16 bytes on the wire. The flush sends them at once through a
     * buffered stream.
     */
    static void write(DataOutputStream out, int function, ByteBuffer data) throws IOException {
        byte[] bytes = bytes(data);
        out.writeInt(function);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    static Command read(DataInputStream in) throws IOException {
        int function = in.readInt();
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return command(function, bytes);
    }

    /**
     * @return la commande dont les données sont les octets donnés, dans l'ordre de l'appareil
     */
    static Command command(int function, byte[] bytes) {
        // Only the data is little-endian. The function and the length were read big-endian.
        return new Command(function, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * @return les octets restants de data, sans le consommer ; aucun si data est null
     */
    static byte[] bytes(ByteBuffer data) {
        if (data == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[data.remaining()];
        // duplicate() leaves the caller's position unchanged, so the same buffer can be sent
        // again.
        data.duplicate().get(bytes);
        return bytes;
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // deja ferme
        }
    }
}
