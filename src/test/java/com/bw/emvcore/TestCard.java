package com.bw.emvcore;

import com.bw.spdev.Card;
import com.helper.BCDHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A card image for the tests: it answers a command by the rule of the longest hex prefix of the
 * command (header, and data where it tells commands apart), with data followed by SW1 SW2; 6D00
 * when no rule matches. It records every command it is sent.
 */
class TestCard implements Card {
	final List<String> commands = new ArrayList<>();
	private final Map<String, Function<byte[], String>> rules = new LinkedHashMap<>();

	/**
	 * A rule for a prefix already present replaces it; tests use this to change one answer.
	 */
	TestCard on(String prefix, String response) {
		return on(prefix, apdu -> response);
	}

	TestCard on(String prefix, Function<byte[], String> response) {
		rules.put(prefix.replace(" ", "").toUpperCase(), response);
		return this;
	}

	@Override
	public byte[] transmit(byte[] apdu) {
		String hex = BCDHelper.bcdToString(apdu, 0, 2 * apdu.length);
		commands.add(hex);
		// The longest prefix wins, so 00A4040007 with the AID beats the 00A40400 fallback.
		String best = null;
		for (String p : rules.keySet())
			if (hex.startsWith(p) && (best == null || p.length() > best.length()))
				best = p;
		String r = best == null ? "6D00" : rules.get(best).apply(apdu);
		// A rule giving null makes transmit return null, which stands for a lost answer.
		return r == null ? null : BCDHelper.StrToBCD(r.replace(" ", ""));
	}

	/** Tag, length and value in hex; the values are joined. */
	static String tlv(String tag, String... values) {
		String v = String.join("", values).replace(" ", "");
		int n = v.length() / 2;
		String len = n < 0x80 ? String.format("%02X", n) : n < 0x100 ? String.format("81%02X", n) : String.format("82%04X", n);
		return tag + len + v;
	}

	static String hex(String ascii) {
		return BCDHelper.bcdToString(ascii.getBytes(), 0, 2 * ascii.length());
	}
}
