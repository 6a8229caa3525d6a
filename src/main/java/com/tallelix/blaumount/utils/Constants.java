package com.tallelix.blaumount.utils;

public class Constants {

	/** Result of a synchronisation or of a transfer from another phone. */
	public enum ServerRespCode {
		OK, ER, OPER, CONN_ERR, APP_ERROR, SHOW_ALERTBOX
	}
}
