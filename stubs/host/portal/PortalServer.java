// Stand-in for the game portal (www.game-portal.example and pay.game-portal.example, which
// stubs/hosts points at this machine): one in-memory HTTP server on port 80 that keeps accounts,
// tokens and transactions and answers {"code":0,...} or {"code":N}. It serves no pages.
// Run alone: java stubs/host/portal/PortalServer.java
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a loopback HTTP server whose single handler passes each request's path and decoded query to
 * answer(), which holds the class lock while it reads and changes all state. Accounts are shared
 * through four indexes, by uid, email, device uuid and auth key. Sign-up and sign-in calls return
 * a fresh random verify token with a seconds timestamp, which get_userid later checks. Purchases
 * go in order: start_transaction for a known uid gives an id, then validate marks that id paid
 * once, if the purchase JSON names that id and its payCode. All state is static, so it outlives
 * stop() and a later start().
 */
public class PortalServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static class Account {
        /**
         * Accounts are only made inside answer(), under the class lock, so uids run 1001, 1002, …
         * with none shared.
         */
        final String uid = String.valueOf(nextUid++);
        String email;
        /**
         * For auth-key accounts this holds the secret; quick-registered accounts have none until
         * bound.
         */
        String password;
    }

    private static class Token {
        final String uid;
        final long time;

        Token(String uid, long time) {
            this.uid = uid;
            this.time = time;
        }
    }

    private static class Transaction {
        final String payCode;
        /**
         * Set once on a good validate; any later validate of the same id answers code 2.
         */
        boolean paid;

        Transaction(String payCode) {
            this.payCode = payCode;
        }
    }

    private static int nextUid = 1001;
    private static int nextTransaction = 1;
    /**
     * byUid holds every account; the other three index only accounts made or bound that way, so
     * one account can sit in several.
     */
    private static final Map<String, Account> byUid = new HashMap<>();
    private static final Map<String, Account> byEmail = new HashMap<>();
    private static final Map<String, Account> byUuid = new HashMap<>();
    private static final Map<String, Account> byAuthKey = new HashMap<>();
    /**
     * Keyed by the verify hex; entries are never removed, so each issued token keeps working.
     */
    private static final Map<String, Token> tokens = new HashMap<>();
    private static final Map<String, Transaction> transactions = new HashMap<>();
    /**
     * Null when stopped or when another process held the port at start().
     */
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("portal: listening on port 80");
    }

    /** Starts the portal once; a portal already on the port (another run of this class) is used as it is. */
    public static synchronized void start() throws IOException {
        // A repeated start() while serving does nothing.
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        } catch (BindException e) {
            System.out.println("portal: port 80 is taken; using the portal there");
            return;
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A null body (unknown path) gives 404 with no body (length -1); every answer
                // string is non-empty, so the rest get 200 with a fixed length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
        });
        server.start();
    }

    /** Takes the portal off the network; its accounts stay for the next start. */
    public static synchronized void stop() {
        // Stops at once without waiting for open exchanges; the maps and counters are untouched.
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /**
     * True if any value is null or ""; with no values it is false.
     */
    private static boolean empty(String... values) {
        for (String v : values) {
            if (v == null || v.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers null for an unknown path; every other reply is a JSON string with a code.
     */
    static synchronized String answer(String path, Map<String, String> q) {
        String email = q.get("email");
        String password = q.get("password");
        String uuid = q.get("uuid");
        switch (path) {
            case "/user/login.php": {
                if (empty(email, password)) {
                    return code(1);
                }
                Account a = byEmail.get(email);
                // Only accounts given an email can sign in here; unknown email and wrong password
                // both give code 2.
                return a == null || !a.password.equals(password) ? code(2) : signIn(a);
            }
            case "/user/register.php": {
                if (empty(email, password)) {
                    return code(1);
                }
                // Checks run in order: missing fields 1, bad address 4, address taken 6.
                if (!EMAIL.matcher(email).matches()) {
                    return code(4);
                }
                if (byEmail.containsKey(email)) {
                    return code(6);
                }
                return signIn(withEmail(new Account(), email, password));
            }
            case "/user/quick_register.php": {
                if (empty(uuid)) {
                    return code(2);
                }
                // The same uuid always returns the same account, with a new token on each call.
                return signIn(byUuid.computeIfAbsent(uuid, k -> register(new Account())));
            }
            case "/user/bind.php": {
                if (empty(email, password, uuid)) {
                    return code(2);
                }
                // Checked before the uuid lookup, so a taken email creates no account for a new
                // uuid.
                if (byEmail.containsKey(email)) {
                    return code(5);
                }
                Account a = byUuid.computeIfAbsent(uuid, k -> register(new Account()));
                // A uuid whose account already has an email cannot be bound again.
                return a.email != null ? code(6) : signIn(withEmail(a, email, password));
            }
            case "/user/auth_register.php": {
                String key = q.get("key");
                String secret = q.get("secret");
                if (empty(key, secret)) {
                    return code(1);
                }
                // The first call with a key stores its secret as the password; later calls with
                // that key must repeat the secret or get code 2.
                Account a = byAuthKey.computeIfAbsent(key, k -> {
                    Account n = register(new Account());
                    n.password = secret;
                    return n;
                });
                return a.password.equals(secret) ? signIn(a) : code(2);
            }
            case "/token/get_userid.php": {
                Token t = tokens.get(q.get("verify"));
                // Verify, uid and time must all match the issued token; time is compared as text,
                // so "0123" fails where 123 was issued.
                if (t == null || !t.uid.equals(q.get("uid")) || !String.valueOf(t.time).equals(q.get("time"))) {
                    return code(2);
                }
                return "{\"code\":0,\"userid\":\"" + t.uid + "\"}";
            }
            case "/api/start_transaction.php": {
                if (empty(q.get("uid"), q.get("payCode"))) {
                    return code(1);
                }
                if (!byUid.containsKey(q.get("uid"))) {
                    return code(2);
                }
                // Ids count up from T1 across all accounts.
                String id = "T" + nextTransaction++;
                transactions.put(id, new Transaction(q.get("payCode")));
                return "{\"code\":0,\"transaction\":\"" + id + "\"}";
            }
            case "/pay/google/game/validate.php": {
                String id = q.get("transaction");
                String data = q.get("data");
                if (empty(id, data, q.get("signature"))) {
                    return code(1);
                }
                Transaction t = transactions.get(id);
                if (t == null || t.paid) {
                    return code(2);
                }
                // A field missing from data comes back null and fails its equals, giving code 3;
                // e.g. for T1 with payCode "gem", data {"productId":"gem","developerPayload":"T1"}
                // passes.
                if (!id.equals(field(data, "developerPayload")) || !t.payCode.equals(field(data, "productId"))) {
                    return code(3);
                }
                t.paid = true;
                return code(0);
            }
            default:
                return null;
        }
    }

    private static Account register(Account a) {
        byUid.put(a.uid, a);
        return a;
    }

    /**
     * Also puts the account in byUid again, which is harmless when it was already there.
     */
    private static Account withEmail(Account a, String email, String password) {
        a.email = email;
        a.password = password;
        byEmail.put(email, register(a));
        return a;
    }

    private static String signIn(Account a) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder verify = new StringBuilder();
        for (byte b : bytes) {
            // Masking stops negative bytes from widening: -1 gives "ff", not "ffffffff"; 16 bytes
            // make 32 hex characters.
            verify.append(String.format("%02x", b & 0xFF));
        }
        // Whole seconds, sent as a JSON number while uid is sent as a string.
        long time = System.currentTimeMillis() / 1000;
        tokens.put(verify.toString(), new Token(a.uid, time));
        return "{\"code\":0,\"uid\":\"" + a.uid + "\",\"time\":" + time + ",\"verify\":\"" + verify + "\"}";
    }

    private static String field(String json, String name) {
        // Finds the first "name":"text" pair anywhere in the text, ignoring nesting; a non-string
        // value, or a value with a quote in it, is not matched and gives null.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String code(int code) {
        return "{\"code\":" + code + "}";
    }
}
