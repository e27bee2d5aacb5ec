package com.cyvetra.connection;

/**
 * Represents a runtime exception that ocurred when either reading or writing a packet.
 */
public final class PacketException extends RuntimeException {
    /**
     * Creates a new PacketException.
     *
     * @param message Message description of the runtime exception.
     */
    public PacketException(String message) {
        super(message);
    }
}
