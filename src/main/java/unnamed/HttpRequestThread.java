/*
 * Sends form-encoded POST requests to one fixed URL from a background worker thread and publishes
 * the outcome in static fields. sendRequest checks that the character id, password and game id
 * were set, and appends them with the client version and request name to the caller's parameters.
 * It then starts the worker if needed and sets requestState to 2, and run polls that state every
 * 100 ms and performs the exchange. Every field is static, so all instances share one worker, one
 * connection and one result. Callers then read requestState (1 reply, 3 timeout, 0 failed or
 * reset), statusCode and responseMessage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequestThread implements Runnable {

    public static String responseMessage = "";
    public static int requestType;
    public static int statusCode;

    /**
     * -99 marks an id as not set. sendRequest refuses to send while the game or character id still
     * holds it, and saveGameId is only sent when it is non-negative.
     */
    private static int gameId = -99;
    private static int saveGameId = -99;
    private static int characterId = -99;

    private static int resultCode = 0;
    private static String resultData = null;
    /**
     * Refreshed when a request is queued, after the body is written and on every byte read, so the
     * 9000 ms timeout measures time since the last progress rather than total request time.
     */
    private static long lastActivityTime;
    private static String password = "";

    /**
     * 0 means idle, failed or reset; 2 means a request is queued or in flight; 1 means a non-empty
     * reply arrived; 3 means it timed out. sendRequest rejects new work while the state is 2.
     */
    public static int requestState;
    private static String dumpData = "";
    private static String clientVersion = "22";
    private static String serverUrl = "https://www.rumblex.com/rxapi.php";
    private static String responseBody;
    private static Thread workerThread;
    private static HttpConnection httpConnection = null;
    private static DataInputStream responseStream = null;
    private static DataOutputStream requestStream = null;
    private static String requestData;
    private static boolean requestInProgress = false;
    private static boolean running = false;
    private static boolean rawResponse = false;

    public HttpRequestThread() {
        HttpRequestThread.workerThread = null;
        HttpRequestThread.running = false;
    }

    /**
     * Returns the client to idle and closes the connection and both streams. Each close is tried
     * separately and its failure ignored, so one failing close does not leave the others open.
     */
    public static void resetConnection() {
        HttpRequestThread.requestState = 0;
        HttpRequestThread.requestType = 0;
        try {
            if (HttpRequestThread.httpConnection != null) {
                HttpRequestThread.httpConnection.close();
            }
            HttpRequestThread.httpConnection = null;
        } catch (IOException ex1) {
        }
        try {
            if (HttpRequestThread.responseStream != null) {
                HttpRequestThread.responseStream.close();
            }
            HttpRequestThread.responseStream = null;
        } catch (IOException ex2) {
        }
        try {
            if (HttpRequestThread.requestStream != null) {
                HttpRequestThread.requestStream.close();
            }
            HttpRequestThread.requestStream = null;
        } catch (IOException ex3) {
        }
        HttpRequestThread.requestInProgress = false;
    }

    public static void setGameId(final int id) {
        HttpRequestThread.gameId = id;
    }

    public static void setCharacterId(final int id) {
        HttpRequestThread.characterId = id;
    }

    public static void setPassword(final String pw) {
        HttpRequestThread.password = pw;
    }

    /**
     * Returns false without sending when a request is pending or a credential is missing. It
     * leaves statusCode 101 for a missing character id, 102 for an unset password or 100 for a
     * missing game id, checked in that order. Example: submitAchievement("p","a") yields
     * pid=p&aid=a&gid=..&cid=..&cpw=..&rxv=22&req=ach, with sgd and dump inserted before rxv when
     * set.
     */
    public boolean sendRequest(String params, final String request, final int type) {
        if (HttpRequestThread.requestState == 2) {
            return false;
        }
        if (HttpRequestThread.characterId == -99) {
            HttpRequestThread.statusCode = 101;
            return false;
        }
        if (HttpRequestThread.password == "") {
            HttpRequestThread.statusCode = 102;
            return false;
        }
        if (HttpRequestThread.gameId == -99) {
            HttpRequestThread.statusCode = 100;
            return false;
        }
        params = params + "&gid=" + HttpRequestThread.gameId;
        params = params + "&cid=" + HttpRequestThread.characterId;
        params = params + "&cpw=" + HttpRequestThread.password;
        if (HttpRequestThread.saveGameId >= 0) {
            params = params + "&sgd=" + HttpRequestThread.saveGameId;
        }
        params = params + "&rxv=" + HttpRequestThread.clientVersion;
        if (HttpRequestThread.dumpData != "") {
            params = params + "&dump=" + HttpRequestThread.dumpData;
        }
        params = params + "&req=" + request;
        HttpRequestThread.requestData = params;
        // start resets requestState to 0 when it creates the worker, so state 2 must be set after
        // this call or the new worker would never see the request. The worker just idles until the
        // state changes.
        start();
        HttpRequestThread.statusCode = 0;
        HttpRequestThread.requestState = 2;
        HttpRequestThread.rawResponse = false;
        HttpRequestThread.lastActivityTime = System.currentTimeMillis();
        HttpRequestThread.requestType = type;
        return true;
    }

    public void stop() {
        HttpRequestThread.running = false;
    }

    /**
     * Creates a worker only when none exists. run clears workerThread when its loop ends, so a
     * later request starts a new one.
     */
    public void start() {
        if (HttpRequestThread.workerThread == null) {
            HttpRequestThread.workerThread = new Thread(this);
            HttpRequestThread.requestState = 0;
            HttpRequestThread.workerThread.start();
        }
    }

    public void run() {
        running=true;
        while (HttpRequestThread.running) {
            switch (HttpRequestThread.requestState) {
                case 2:
                    {
                        final StringBuffer sb = new StringBuffer();
                        HttpRequestThread.responseBody = "";
                        HttpRequestThread.requestInProgress = true;
                        HttpRequestThread.statusCode = 0;
                        // The finally block clears requestInProgress, so this body runs once per
                        // pass. An empty reply leaves requestState at 2, and the same request is
                        // posted again on the next pass.
                        while (HttpRequestThread.requestInProgress) {
                            try {
                                HttpRequestThread.httpConnection = (HttpConnection) Connector.open(HttpRequestThread.serverUrl);
                                HttpRequestThread.httpConnection.setRequestMethod("POST");
                                HttpRequestThread.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                HttpRequestThread.requestStream = HttpRequestThread.httpConnection.openDataOutputStream();
                                HttpRequestThread.requestStream.write(HttpRequestThread.requestData.getBytes());
                                HttpRequestThread.requestStream.close();
                                HttpRequestThread.lastActivityTime = System.currentTimeMillis();
                                HttpRequestThread.responseStream = new DataInputStream(HttpRequestThread.httpConnection.openInputStream());
                                int j;
                                // Each byte becomes one char, so the body is read as single-byte
                                // text until the server closes the stream.
                                while ((j = HttpRequestThread.responseStream.read()) != -1) {
                                    sb.append((char) j);
                                    HttpRequestThread.lastActivityTime = System.currentTimeMillis();
                                }
                                HttpRequestThread.responseBody = sb.toString();
                                try {
                                    if (HttpRequestThread.responseBody == "") {
                                        HttpRequestThread.statusCode = 2;
                                    } else {
                                        // State 1 is set before parsing, so a reply that fails to
                                        // parse still counts as received, with statusCode -1.
                                        HttpRequestThread.requestState = 1;
                                        if (HttpRequestThread.rawResponse) {
                                            HttpRequestThread.responseMessage = HttpRequestThread.responseBody;
                                            HttpRequestThread.statusCode = 0;
                                            // For type -2, the text before the first ';' becomes
                                            // resultCode, and when that is non-zero the next
                                            // ';'-terminated field becomes resultData; for example
                                            // "3;abc;" gives 3 and "abc".
                                            if (HttpRequestThread.requestType == -2) {
                                                int semicolon = HttpRequestThread.responseMessage.indexOf(';', 0);
                                                HttpRequestThread.resultCode = Integer.parseInt(HttpRequestThread.responseMessage.substring(0, semicolon));
                                                if (HttpRequestThread.resultCode != 0) {
                                                    HttpRequestThread.responseMessage = HttpRequestThread.responseMessage.substring(semicolon + 1);
                                                    semicolon = HttpRequestThread.responseMessage.indexOf(';', 0);
                                                    HttpRequestThread.resultData = HttpRequestThread.responseMessage.substring(0, semicolon);
                                                }
                                            }
                                        } else {
                                            // Non-raw replies start with a status number: "200 OK"
                                            // gives statusCode 200 and responseMessage "OK" (text
                                            // from index 4). A four-character reply such as
                                            // "404\n" is parsed whole after trimming, leaving an
                                            // empty message. A three-character reply sets only
                                            // statusCode, and a shorter one throws in substring
                                            // and ends as -1. In both of those cases
                                            // responseMessage keeps its previous value.
                                            if (HttpRequestThread.responseBody.length() > 3) {
                                                HttpRequestThread.responseMessage = HttpRequestThread.responseBody.substring(4, HttpRequestThread.responseBody.length());
                                            }
                                            if (HttpRequestThread.responseBody.length() == 4) {
                                                HttpRequestThread.statusCode = Integer.parseInt(HttpRequestThread.responseBody.substring(0, 4).trim());
                                            } else {
                                                HttpRequestThread.statusCode = Integer.parseInt(HttpRequestThread.responseBody.substring(0, 3).trim());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    HttpRequestThread.statusCode = -1; // parse-error
                                }
                            } catch (Exception e) {
                                // Connection, write or read failures land here: statusCode 2 and
                                // state 0 end the request without a retry.
                                HttpRequestThread.statusCode = 2;
                                HttpRequestThread.requestState = 0;
                                HttpRequestThread.requestInProgress = false;
                            } finally {
                                // Every attempt closes the connection and streams whether or not
                                // it succeeded, ignoring close errors, so no resource carries over
                                // to the next pass.
                                try {
                                    if (HttpRequestThread.httpConnection != null) {
                                        HttpRequestThread.httpConnection.close();
                                    }
                                    HttpRequestThread.httpConnection = null;
                                } catch (IOException ex2) {
                                }
                                try {
                                    if (HttpRequestThread.responseStream != null) {
                                        HttpRequestThread.responseStream.close();
                                    }
                                    HttpRequestThread.responseStream = null;
                                } catch (IOException ex3) {
                                }
                                try {
                                    if (HttpRequestThread.requestStream != null) {
                                        HttpRequestThread.requestStream.close();
                                    }
                                    HttpRequestThread.requestStream = null;
                                } catch (IOException ex4) {
                                }
                                HttpRequestThread.requestInProgress = false;
                            }
                            // Checked after the attempt finishes, so state 3 replaces whatever the
                            // attempt set. For example, if the last byte arrived at 0 ms and the
                            // stream closed at 9500 ms, a complete reply is still reported as a
                            // timeout.
                            if (System.currentTimeMillis() - HttpRequestThread.lastActivityTime > 9000L) {
                                HttpRequestThread.requestState = 3;
                                HttpRequestThread.requestInProgress = false;
                            }
                        }
                    }
                    break;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex2) {
            }
        }
        HttpRequestThread.workerThread = null;
    }

}
