/*
 * Holds one gateway reply that Gson parses from JSON, with the fields id, ms, sn and rc matched by
 * name to the JSON keys. ms carries the status text that getResponseType classifies, and sn is
 * what request compares with the value it asked for.
 */
package com.tallelix.blaumount.comms;

import com.google.gson.Gson;

public class NodeJsGwResponse {

    private String id;
    private String ms;
    private String sn;
    private String rc;

    public NodeJsGwResponse() {}

    public NodeJsGwResponse(String id, String ms, String sn) {
        this.id = id;
        this.ms = ms;
        this.sn = sn;
    }
    
    public NodeJsGwResponse(String id, String ms, String sn, String rc) {
        this.id = id;
        this.ms = ms;
        this.sn = sn;
        this.rc = rc;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
    
    public String getRc() {
        return rc;
    }
    
    public void setRc(String rc) {
        this.rc = rc;
    }
    
    /**
     * A null ms gives UNKNOWN.
     */
    public NodeJsGwResponseMessage.Type getResponseType() {
    	return NodeJsGwResponseMessage.getType(ms);
    }
    
    /**
     * Returns null instead of throwing on malformed JSON; for empty input Gson itself yields null.
     */
    public static NodeJsGwResponse fromJson(String s) {
    	try {
			return (new Gson()).fromJson(s, NodeJsGwResponse.class);
		} catch(Exception e) {
			return null;
		}
    }
}
