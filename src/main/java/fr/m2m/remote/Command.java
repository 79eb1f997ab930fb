package fr.m2m.remote;

import java.nio.ByteBuffer;

/**
 * Command is an instruction for the server: its function code and its optional data
 */
public class Command {

    private final int function;
    /**
     * Kept as given, not copied, with its position and byte order; null means no data. Only the
     * bytes from the position to the limit are sent.
     */
    private final ByteBuffer data;

    /**
     * @param function le code de la fonction (FUNC_EXPE_...)
     */
    public Command(int function) {
        this(function, null);
    }

    /**
     * @param function le code de la fonction (FUNC_EXPE_...)
     * @param data les parametres de la fonction, en little-endian
     */
    public Command(int function, ByteBuffer data) {
        this.function = function;
        this.data = data;
    }

    /**
     * @return le code de la fonction
     */
    public int getFunction() {
        return function;
    }

    /**
     * @return les données, null si la commande n'en a pas
     */
    public ByteBuffer getData() {
        return data;
    }
}
