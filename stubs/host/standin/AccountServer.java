/*
 * Stand-in for the account web service: an HTTP server on a loopback port with the three form
 * posts utility/ServerRequest makes, each answering {Ok, Mess, Data}. Sign-in answers, for any
 * well-formed number, that a verification code was sent (JR.SIGN_IN_STEP.VerifyCode); the profile
 * update keeps what it is sent; the activation check always refuses (it is a licence check).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer implements AutoCloseable {
    static final int STEP_VERIFY_CODE = 2, STEP_VC_INVALID = 6, STEP_FAILED = 8;

    /** The profiles sent by AppUpdateMoreProfileInfo, by phone number. */
    public final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/webservices/App.asmx/AppSignInWithPID", e -> {
            Map<String, String> form = form(e);
            boolean ok = form.getOrDefault("phone", "").matches("^09\\d{9}$");
            answer(e, ok, ok ? "Verification code sent" : "Invalid phone number", ok ? STEP_VERIFY_CODE : STEP_FAILED);
        });
        server.createContext("/webservices/App.asmx/AppCheckVerifyCode", e -> {
            form(e);
            answer(e, false, "Verification code refused", STEP_VC_INVALID);
        });
        server.createContext("/webservices/App.asmx/AppUpdateMoreProfileInfo", e -> {
            Map<String, String> form = form(e);
            profiles.put(form.getOrDefault("phone", ""), form);
            answer(e, true, "Profile updated", 0);
        });
        server.start();
    }

    /** What Config.ACCOUNT_SERVER_URL is set to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/webservices/App.asmx/";
    }

    private static Map<String, String> form(HttpExchange e) throws IOException {
        String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void answer(HttpExchange e, boolean ok, String mess, int data) throws IOException {
        byte[] json = ("{\"Ok\":" + ok + ",\"Mess\":\"" + mess + "\",\"Data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        e.sendResponseHeaders(200, json.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(json);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
