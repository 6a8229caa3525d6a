package com.tallelix.blaumount.utils;

/**
 * Reads the kind of a reply from the installation.
 */
public class DirectMessage {

	public enum RespCode {
		OK, OK_PARAM, ER, UNKNOWN
	}

	/**
	 * "OPOK" or "OK" alone is OK; followed by a comma and parameters ("OPOK,OPS1,…", "OK,39") it is
	 * OK_PARAM; "OPER…" or "ER…" is ER.
	 */
	public static RespCode getRespCode(String resp) {
		if (resp == null)
			return RespCode.UNKNOWN;
		if (resp.startsWith("OPOK,") || resp.startsWith("OK,"))
			return RespCode.OK_PARAM;
		if (resp.startsWith("OPOK") || resp.startsWith("OK"))
			return RespCode.OK;
		if (resp.startsWith("OPER") || resp.startsWith("ER"))
			return RespCode.ER;
		return RespCode.UNKNOWN;
	}
}
