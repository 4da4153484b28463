package com.bw.spdev;

/**
 * Stand-in for the POS device SDK (not the real SDK): the card a caller inserts into IccReader or
 * presents to PiccReader. It answers a command APDU with its response data followed by SW1 SW2,
 * or null when it does not answer.
 */
public interface Card {
	byte[] transmit(byte[] apdu);
}
