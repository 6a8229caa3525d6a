package com.tallelix.blaumount.comms;

import com.google.gson.Gson;

/**
 * A request to the gateway: the installation's id, the command for its controller (sn) and the
 * gateway's password. toString() is the JSON that the gateway reads.
 */
public class NodeJsGwRequest {

	private String id;
	private String sn;
	private String ps;

	public NodeJsGwRequest(String idU, String sn, String pass) {
		this.id = idU;
		this.sn = sn;
		this.ps = pass;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
