package com.zallevia.jsql;

/**
 * Marker interface for each stream object
 *
 */
public interface StreamPacket {

}
