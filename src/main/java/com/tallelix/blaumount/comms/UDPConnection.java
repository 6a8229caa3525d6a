/*
 * Sends text datagrams to one configured address and port and waits for a reply, or, when the
 * connection type is GATEWAY_NODE_JS, hands the request to one of two NodeJsGwHandler instances
 * instead. Each send method opens its own DatagramSocket, retries on receive timeouts, and closes
 * the socket before returning. The reply is reduced to a status token, the expected text or null.
 * The address, port and type set by the constructors or setters are read by every later send, and
 * the public address learned over UDP is cached in a static field shared by all instances.
 */
package com.tallelix.blaumount.comms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class UDPConnection {
    private static final String LOG_TAG = "UDPConnection";
    /**
     * Destination of every direct datagram; the two-argument constructor never sets it, so a
     * setter must run before any LAN or REMOTE send.
     */
    private InetAddress mAddress;
    private int mPort;
    /**
     * Static, so the first address learned by any instance is returned by all instances from then
     * on.
     */
    private static String remotePublicAddress;
    /**
     * Size of every receive buffer; a longer datagram is cut to this many bytes by
     * DatagramSocket.receive.
     */
    protected  static final int    RESP_MAX_SIZE = 1024;
    /**
     * Only GATEWAY_NODE_JS changes behaviour; LAN and REMOTE both take the direct UDP path in
     * every send method.
     */
    private ConnType connectionType = ConnType.LAN;
    /**
     * Stays null if GATEWAY_HOST cannot be resolved when the object is built.
     */
    private NodeJsGwHandler server2Handler = null;
    private NodeJsGwHandler serverAlternateHandler = null;
    /**
     * 1 selects the alternate gateway and its handler; any other value selects GATEWAY_HOST.
     */
    private int nodeServerUsed = 0;
    /** The gateways' addresses: system properties, by default the servers' own. */
    static final String GATEWAY_ALTERNATE_HOST = System.getProperty("blaumount.gateway.alternate.host", "203.0.113.11");
    /**
     * Read once when the class loads; both gateway hosts are always paired with port 4001.
     */
    static final String GATEWAY_HOST = System.getProperty("blaumount.gateway.host", "203.0.113.12");

    public enum ConnType {
        LAN, REMOTE, GATEWAY_NODE_JS
    }

    public UDPConnection(String gwKey, int nodeServerUsed) {
        // Values above 1 fall back to 0, but negative values are kept and act like 0 in
        // gwNodeJsRequest.
        if(nodeServerUsed>1){
            nodeServerUsed = 0;
        }
        this.nodeServerUsed= nodeServerUsed;
        // Each handler is built separately, so a host that fails to resolve leaves only that
        // handler null and the constructor still completes.
        try {
            serverAlternateHandler = new NodeJsGwHandler(gwKey,
                    GATEWAY_ALTERNATE_HOST, 4001);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            server2Handler = new NodeJsGwHandler(gwKey,
                    GATEWAY_HOST, 4001);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public UDPConnection(String gwKey, int nodeServerUsed, int port, String serverHost, ConnType connType) throws UnknownHostException {
        if(nodeServerUsed>1){
            nodeServerUsed = 0;
        }
        this.nodeServerUsed= nodeServerUsed;
        // Name resolution runs before the handlers are built, so an unknown serverHost aborts
        // construction with no handler created.
        setAddress(InetAddress.getByName(serverHost));
        setPort(port);
        setConnType(connType);
        try {
            serverAlternateHandler = new NodeJsGwHandler(gwKey,
                    GATEWAY_ALTERNATE_HOST, 4001);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            server2Handler = new NodeJsGwHandler(gwKey,
                    GATEWAY_HOST, 4001);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the direct address at the chosen gateway and switches to GATEWAY_NODE_JS, after which
     * the send methods use the handlers rather than mAddress. Example: 1 gives
     * GATEWAY_ALTERNATE_HOST:4001; 0, 2 or -1 give GATEWAY_HOST:4001.
     */
    public void setServerUrlGw(int nodeServerUsed){
        if(nodeServerUsed>1){
            nodeServerUsed = 0;
        }
        this.nodeServerUsed= nodeServerUsed;
        if(nodeServerUsed==1) {
            try {
                // If resolution fails the previous address is kept, while the port and type still
                // change.
                setAddress(InetAddress.getByName(GATEWAY_ALTERNATE_HOST));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            setPort(4001);
        }else {
            try {
                setAddress(InetAddress.getByName(GATEWAY_HOST));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            setPort(4001);
        }
        setConnType(ConnType.GATEWAY_NODE_JS);
    }

    /**
     * Unlike setServerUrlGw, a resolution failure here is thrown before the port or type is
     * touched.
     */
    public void setServerURL(String host, int port, ConnType connType) throws UnknownHostException {
        setAddress(InetAddress.getByName(host));
        setPort(port);
        setConnType(connType);
    }

    private void setAddress(InetAddress address) {
        mAddress = address;
    }

    private void setPort(int port) {
        mPort = port;
    }

    private void setConnType(ConnType connType) {
        connectionType = connType;
    }

    public ConnType getConnectionType() {
        return connectionType;
    }

    /**
     * Returns the numeric form of the resolved address, not the host name passed in.
     */
    public String getAddressAsString() {
        return mAddress.getHostAddress();
    }

    public int getPort() {
        return mPort;
    }

    /**
     * <h1>Enviar datagrama UDP.</h1>
     * <p>
     * Metodo que envia uma "frase" por UDP.
     * <p>
     * Atencao tem de invocar este metodo numa tarefa de background...
     *
     * @param txdata Mensagem a enviar.
     */
    public void sendDatagram(String txdata) throws IOException {
        // A fresh socket on an ephemeral local port per call, so any reply to this datagram is not
        // read here.
        DatagramSocket client = null;
        try {
            client = new DatagramSocket();
            // Encoded with the platform default charset.
            byte[] data = txdata.getBytes();

            DatagramPacket packet = new DatagramPacket(data, data.length,
                    mAddress, mPort);

            // send request
            client.send(packet);

        } catch (SocketException e) {
            // Only socket creation or configuration errors are swallowed; an IOException from send
            // reaches the caller after the finally block closes the socket.
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reuses the caller's socket so the reply comes back to the same local port that receive
     * listens on.
     */
    private void sendDatagram(DatagramSocket client, String txdata) throws IOException {
        byte[] data = txdata.getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length,
                mAddress, mPort);
        client.send(packet);
    }

    /**
     * Blocks until a datagram arrives or the socket timeout expires, which surfaces as
     * SocketTimeoutException.
     */
    private static String receiveMsg(DatagramSocket client) throws IOException {
        byte[] respBuff = new byte[RESP_MAX_SIZE];
        DatagramPacket packet = new DatagramPacket(respBuff, respBuff.length);
        client.receive(packet);
        // The string leaves out the last byte received.
        return new String(packet.getData(), 0, packet.getLength() - 1);
    }

    /**
     * Receives up to retries datagrams on the given socket and keeps only the last one. The first
     * wait uses timeOutIncr and every later wait uses 5000 ms. A timeout on the final pass returns
     * null. Example: with retries 3, two replies followed by a timeout give null. If retries is 0
     * or less, the empty string is returned.
     */
    private static String receiveMsgAsString(DatagramSocket client, int retries, int timeOutIncr) throws IOException {
        try {
            client.setSoTimeout(timeOutIncr);
        } catch (SocketException e1) {
            e1.printStackTrace();
            return null;
        }
        String msg = "";
        byte[] respBuff = new byte[RESP_MAX_SIZE];
        DatagramPacket packet = new DatagramPacket(respBuff, respBuff.length);
        for(int i=1;i<=retries;i++) {
            try {
                client.receive(packet);
                // No break, so a successful receive does not end the loop and a later datagram
                // overwrites msg.
                msg = new String(packet.getData(), 0, packet.getLength() - 1);
            } catch (SocketTimeoutException e) {
                if (i == 1) {// primeiro
                    // timeout
                    try {
                        client.setSoTimeout(5000);
                    } catch (SocketException e1) {
                        e1.printStackTrace();
                        return null;
                    }
                }
                if (i == retries) {
                    return null;
                }
            }
        }
        return msg;
    }

    /**
     * <h1>Enviar datagrama UDP.</h1>
     * <p>
     * Metodo que envia uma "frase" por UDP.
     * <p>
     * Atencao tem de invocar este metodo numa tarefa de background...
     *
     * @param txdata Mensagem a enviar.
     * @return Mensagem devolvida pelo servidor.
     */
    public String sendDataAndRcvResp(String txdata) {
        // Defaults: at most 5 sends, the first wait 5000 ms.
        return sendDataAndRcvResp(txdata,5, 5000);
    }

    /**
     * Drains anything already queued with a 1 ms timeout, then sends txdata and waits for a reply.
     * It resends while the reply starts with OPER or ER and attempts remain. Returns the last
     * reply, or null when the last allowed attempt times out. Example: timeOutIncr 1000 makes the
     * first wait 1000 ms; after a first timeout every wait is 5000 ms.
     */
    public String sendDataAndRcvResp(String txdata, int retries, int timeOutIncr) {
        DatagramSocket client = null;
        try {
            client = new DatagramSocket();
        } catch (SocketException e1) {
            e1.printStackTrace();
            return null;
        }

        String respStr = "";
        // The gateway path never uses the UDP socket, so it is closed first.
        if (connectionType == ConnType.GATEWAY_NODE_JS) {
            client.close();
            return gwNodeJsRequest(txdata);
        }
        try {
            client.setSoTimeout(1);
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        int count;
        boolean timedOut = false;
        byte[] respBuff = new byte[RESP_MAX_SIZE];
        DatagramPacket packet = new DatagramPacket(respBuff, respBuff.length);
        // Exits only through the catch block: any receive failure, including the expected 1 ms
        // timeout, starts the send phase and returns.
        while (true) {
            try {
                client.receive(packet); // processa mensagens sel-services da antena...
                respStr = new String(packet.getData(), 0, packet
                        .getLength() - 1);
            } catch (Exception e) {
                // se nao durante 1ms recebe nada entao envia datagrama...
                try {
                    client.setSoTimeout(timeOutIncr);
                } catch (SocketException e1) {
                    e1.printStackTrace();
                }
                count = 0;
                boolean run = true;
                // count is incremented before the send, so attempts are numbered 1 upward; with
                // retries 5, the reply or timeout of attempt 5 always sets run false, so at most 5
                // datagrams go out.
                while (count <= retries && run) {
                    count++;
                    try {
                        sendDatagram(client, txdata);
                        respStr = receiveMsg(client);
                        // An OPER or ER reply on the last attempt is returned as it is rather than
                        // replaced by null.
                        if ((respStr.startsWith("OPER") || respStr.startsWith("ER")) && count < retries) {

                        }else
                            run=false;
                    } catch (Exception ex) {
                        if (ex instanceof SocketTimeoutException) {
                            // se der timeout, envia outra vez o datagrama
                            timedOut = true;
                        }
                        // Only the first timeout changes the wait, raising it to 5000 ms whatever
                        // timeOutIncr was.
                        if (count == 1) {// primeiro
                            // timeout
                            try {
                                client.setSoTimeout(5000);
                            } catch (SocketException e2) {
                                e2.printStackTrace();
                                respStr = null;
                            }
                        }
                        // A failed attempt before the last simply loops and sends txdata again.
                        if (count == retries) {
                            respStr = null;
                            run=false;
                        }
                    }
                }
                if (client != null)
                    try {
                        client.close();
                    } catch (Exception ex2) {
                    }
                return respStr;
            }
        }
    }

    /**
     * Send-and-confirm exchange that returns OPOK, OPER or null. Phase 0 sends txdata and maps any
     * reply to OPOK or OPER. A timeout on attempt 1 moves to phase 1, which sends OPRR/ with a 500
     * ms wait. Example: with retries 3, txdata times out, OPRR/ gets a reply containing txdata,
     * the counter resets, OPRS/ gets a reply containing OPRSOPOK, and OPOK is returned.
     */
    public String sendDataAndWaitResp(String txdata, int retries, int timeOutIncr) {
        DatagramSocket client = null;
        try {
            client = new DatagramSocket();
        } catch (SocketException e1) {
            e1.printStackTrace();
            return null;
        }
        String respStr = "";
        if (connectionType == ConnType.GATEWAY_NODE_JS) {
            if (client != null)
                try {
                    client.close();
                } catch (Exception ex2) {
                }
            // On the gateway type nothing is sent and OPER is returned at once.
            return "OPER";
        } else {
            try {
                client.setSoTimeout(timeOutIncr);
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
            String dataTx = txdata;
            int phase =  0;
            int count = 1;

            while (count <= retries) {
                try {
                    sendDatagram(client, dataTx);
                    respStr = receiveMsg(client);
                    if(phase==0){
                        // Returned unchanged, so any text after OPOK is kept in the result.
                        if (respStr.startsWith("OPOK")) {
                            break;
                        } else {
                            respStr = "OPER";
                            break;
                        }
                    }else if(phase==1){
                        // A reply that echoes txdata moves on to phase 2; a reply without it is
                        // read for a final status.
                        if(!respStr.contains(txdata)){
                            // OPOK is checked first, so a reply containing both tokens yields
                            // OPOK.
                            if(respStr.contains("OPOK") || respStr.contains("OPER")){
                                if(respStr.contains("OPOK")) {
                                    respStr = "OPOK";
                                    break;
                                }else{
                                    respStr = "OPER";
                                    break;
                                }

                            }else {
                                // With neither token present, the next attempt resends the
                                // original txdata in phase 0.
                                phase = 0;
                                dataTx = txdata;
                            }
                        }else{
                            // Set to 0 so that count++ at the end of the pass makes the next
                            // attempt 1, giving phase 2 the full retry budget again.
                            count = 0;
                            phase = 2;
                            dataTx = "OPRS/";
                        }
                    }else if(phase==2) {
                        if (respStr.contains("OPRSOPOK")) {
                            respStr = "OPOK";
                            break;
                        } else {
                            respStr = "OPER";
                            break;
                        }
                    }else{
                        respStr = "OPER";
                        break;
                    }
                } catch (Exception ex) {
                    if (ex instanceof SocketTimeoutException) {
                        // se der timeout, envia outra vez o datagrama
                    }
                    // Only a failure on attempt 1 enters phase 1; because the counter resets, a
                    // first timeout in phase 2 also drops back to phase 1.
                    if(count == 1){
                        phase =  1;
                    }
                    dataTx = "OPRR/";
                    try {
                        client.setSoTimeout(500);
                        // The budget check happens only on failures, so exhausting retries returns
                        // null and never a stale reply.
                        if (count == retries) {
                            respStr = null;
                            break;
                        }
                    } catch (SocketException e2) {
                        e2.printStackTrace();
                        respStr = null;
                        break;
                    }
                }
                count++;
            }
            // Reached after a break or with the empty string when retries is 0 or less.
            if (client != null)
                try {
                    client.close();
                } catch (Exception ex2) {
                }
            return respStr;
        }
    }

    /**
     * Same OPRR/ and OPRS/ exchange as sendDataAndWaitResp, but success means finding
     * expectedResp. In phase 0 the reply must start with it; in phases 1 and 2 it may appear
     * anywhere. A non-matching reply is not turned into an error: the loop sends again, and if
     * attempts run out the last such reply is returned unchanged.
     */
    public String sendDataAndWaitExpected(String txdata, int retries, int timeOutIncr, String expectedResp) {
        DatagramSocket client = null;
        try {
            client = new DatagramSocket();
        } catch (SocketException e1) {
            e1.printStackTrace();
            return null;
        }
        String respStr = "";
        if (connectionType == ConnType.GATEWAY_NODE_JS) {
            if (client != null)
                try {
                    client.close();
                } catch (Exception ex2) {
                }
            return "OPER";
        } else {
            try {
                client.setSoTimeout(timeOutIncr);
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
            String dataTx = txdata;
            int phase =  0;

            // Changes to count inside the body carry over to the for-loop increment, so setting it
            // to 0 makes the next pass attempt 1.
            for (int count = 1; count <= retries; count++) {
                try {
                    sendDatagram(client, dataTx);
                    respStr = receiveMsg(client);
                    if(phase==0) {
                        // Returned whole, prefix included, with nothing trimmed.
                        if (respStr.startsWith(expectedResp)) {
                            break;
                        }
                    }else if(phase==1){
                        if(respStr.contains(txdata)){
                            count = 0;
                            phase = 2;
                            dataTx = "OPRS/";
                        }else {
                            if (respStr.contains(expectedResp)) {
                                // Trims everything before the first occurrence; example:
                                // expectedResp OPOK and reply OPRSOPOK12 give OPOK12.
                                respStr = respStr.substring(respStr.indexOf(expectedResp));
                                break;
                            } else {
                                phase = 0;
                                dataTx = txdata;
                            }
                        }
                    }else if(phase==2){
                        // Without a match the next pass resends OPRS/.
                        if (respStr.contains(expectedResp)) {
                            respStr = respStr.substring(respStr.indexOf(expectedResp));
                            break;
                        }
                    }
                } catch (Exception ex) {
                    if (ex instanceof SocketTimeoutException) {
                        // se der timeout, envia outra vez o datagrama
                    }
                    if(count == 1){
                        phase =  1;
                    }
                    dataTx = "OPRR/";
                    try {
                        client.setSoTimeout(500);
                        if (count == retries) {
                            respStr = null;
                            break;
                        }
                    } catch (SocketException e2) {
                        e2.printStackTrace();
                        respStr = null;
                        break;
                    }
                }
            }
            if (client != null)
                try {
                    client.close();
                } catch (Exception ex2) {
                }
            return respStr;
        }
    }

    /**
     * Same exchange as sendDataAndWaitResp with OK and ER as the status tokens and a 200 ms wait
     * after a failure. On the gateway type the request goes to gwNodeJsRequest instead of
     * returning a fixed answer.
     */
    public String sendRFAndWaitResp(String txdata, int retries, int timeOutIncr) {
        DatagramSocket client = null;
        try {
            client = new DatagramSocket();
        } catch (SocketException e1) {
            e1.printStackTrace();
            return null;
        }
        String respStr = "";
        if (connectionType == ConnType.GATEWAY_NODE_JS) {
            client.close();
            return gwNodeJsRequest(txdata);
        } else {
            try {
                client.setSoTimeout(timeOutIncr);
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
            String dataTx = txdata;
            int phase =  0;
            int count = 1;

            while (count <= retries) {
                try {
                    sendDatagram(client, dataTx);
                    respStr = receiveMsg(client);
                    if(phase==0){
                        // Returned whole, so text after OK is kept.
                        if (respStr.startsWith("OK")) {
                            break;
                        } else {
                            respStr = "ER";
                            break;
                        }
                    }else if(phase==1){
                        if(!respStr.contains(txdata)){
                            // OK is checked first, so a reply containing both OK and ER yields OK.
                            if(respStr.contains("OK") || respStr.contains("ER")){
                                if(respStr.contains("OK")) {
                                    respStr = "OK";
                                    break;
                                }else{
                                    respStr = "ER";
                                    break;
                                }

                            }else {
                                phase = 0;
                                dataTx = txdata;
                            }
                        }else{
                            count = 0;
                            phase = 2;
                            dataTx = "OPRS/";
                        }
                    }else if(phase==2) {
                        // Unlike sendDataAndWaitResp, which needs OPRSOPOK here, any reply
                        // containing OK counts as success.
                        if (respStr.contains("OK")) {
                            respStr = "OK";
                            break;
                        } else {
                            respStr = "ER";
                            break;
                        }
                    }else{
                        respStr = "ER";
                        break;
                    }
                } catch (Exception ex) {
                    if (ex instanceof SocketTimeoutException) {
                        // se der timeout, envia outra vez o datagrama
                    }
                    if(count == 1){
                        phase =  1;
                    }
                    dataTx = "OPRR/";
                    try {
                        // Shorter than the 500 ms used by the other exchanges, so this path gives
                        // up sooner.
                        client.setSoTimeout(200);
                        if (count == retries) {
                            respStr = null;
                            break;
                        }
                    } catch (SocketException e2) {
                        e2.printStackTrace();
                        respStr = null;
                        break;
                    }
                }
                count++;
            }
            if (client != null)
                try {
                    client.close();
                } catch (Exception ex2) {
                }
            return respStr;
        }
    }

    /**
     * Routes txdata to the alternate handler when nodeServerUsed is 1 and to server2Handler
     * otherwise. It returns only the response's getRc value, or null when the handler returns
     * null.
     */
    private String gwNodeJsRequest(String txdata){
        String respStr = null;
        if (nodeServerUsed==1) {
            NodeJsGwResponse resp = serverAlternateHandler.request(txdata);
            if (resp != null) {
                respStr = resp.getRc();
            }
        }else{
            NodeJsGwResponse resp = server2Handler.request(txdata);
            if (resp != null) {
                respStr = resp.getRc();
            }
        }

        return respStr;
    }

    /**
     * Asks over the direct UDP path for this side's public address the first time it is needed and
     * caches it. Later calls return the cache without sending anything, even if the destination
     * has changed since.
     */
    public String getRemotePublicAddress() {
        if (remotePublicAddress == null) {
            String msgRequest2 = "OPIP/";
            // Uses the default 5 attempts and 5000 ms first wait.
            String retStr = sendDataAndRcvResp(msgRequest2);
            try {
                if (retStr != null) {
                    // A literal IP reply is parsed directly; any other text goes through a name
                    // lookup whose failure is swallowed, leaving the cache null so the next call
                    // asks again.
                    remotePublicAddress = InetAddress.getByName(retStr).getHostAddress();
                }
            } catch (Exception e) {
            }
        }

        return remotePublicAddress;
    }

}
