package com.lanveria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the customer-service server that the SDK (com.lanveria.customer.service) talks to,
 * which can't be had here. It serves the SDK's HTTP API on 127.0.0.1, over plain HTTP on the
 * code's ports and over HTTPS with a certificate for *.support.example made at start and signed by
 * the stand-in's authority (CA_CERT):
 * auth (issues a token per user), client/settings (its own modules; over HTTPS only with that
 * user's token), offmsgnum (the agent messages waiting for that user), chat/history (the stored
 * chat, newest first), uplog (connection reports, printed), chat/rating (checked and printed) and,
 * through KefuFeedback, advice, complaints, reports and uploads. The chat itself runs through the
 * embedded broker and its agent (KefuBroker), whose console is this program's standard input.
 * The authority's certificate is written as a trust store to the file -Djavax.net.ssl.trustStore
 * names, the same setting the SDK's side runs with; the host names reach this machine through
 * stubs/server/hosts (-Djdk.net.hosts.file). ./start and the tests pass both.
 *
 * ./start server KefuServer [module=0|1 ...], e.g. appeal=0: the modules are advise, appeal,
 * report, chat and bot, all 1 (on) unless given. MQTT on 3333 (TLS 3334), HTTPS on 443, HTTP on
 * 1323 and 2323.
 */
public class KefuServer {

    /** The modules client/settings hands out, 1 = on. */
    public final Map<String, Integer> modules = new ConcurrentHashMap<>();
    /** The chat's broker and agent. */
    public KefuBroker broker;
    /** The tokens auth issued, each with its user. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /** Advice, complaints and reports: their endpoints, and the agent's commands for them. */
    public final KefuFeedback feedback = new KefuFeedback();
    /** The key and certificate, made at the first start and shared by every server of the run. */
    static SSLContext sslContext;
    /** The same key and certificate as a PKCS12 file, for the broker. */
    static File keyStore;
    static final String PASSWORD = "stand-in";

    public KefuServer() {
        for (String module : new String[]{"advise", "appeal", "report", "chat", "bot"}) {
            modules.put(module, 1);
        }
    }

    public static void main(String[] args) throws Exception {
        KefuServer server = new KefuServer();
        for (String arg : args) {
            String[] setting = arg.split("=", 2);
            server.modules.put(setting[0], Integer.parseInt(setting[1]));
        }
        server.start(3333, 3334, 443, 1323, 2323);
        System.out.println("kefu server: mqtt 3333, tls 3334, https 443, http 1323 and 2323; modules "
                + new JSONObject(server.modules) + ", agent " + KefuBroker.SERVICE_FID + ". Type a line to send it"
                + " to the user; /to gid/site/station picks the user, /end ends the session, /image and /voice <file>"
                + " send a file, /menu <json> a robot menu, /shift [fid] moves the user to " + KefuBroker.SECOND_FID
                + "; reply advise|report <id> <text>,"
                + " reject appeal <id> <field,...> [text] and accept appeal <id> answer feedback.");
        server.broker.console();
    }

    /**
     * Runs the broker on mqttPort (and TLS on mqttTlsPort unless it is 0), HTTPS on httpsPort and
     * plain HTTP on each of httpPorts; port 0 takes a free one.
     */
    public KefuServer start(int mqttPort, int mqttTlsPort, int httpsPort, int... httpPorts) throws Exception {
        synchronized (KefuServer.class) {
            if (sslContext == null) {
                sslContext = makeSslContext();
            }
        }
        broker = KefuBroker.start(mqttPort, mqttTlsPort);
        broker.commands = feedback::command;
        broker.media = this::upload;
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        serve(https);
        for (int port : httpPorts) {
            serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        }
        return this;
    }

    /** The port of the i-th server started: 0 is HTTPS, then the HTTP ones in order. */
    public int port(int i) {
        return servers.get(i).getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        broker.stop();
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        feedback.register(server);
        server.start();
        servers.add(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/uplog") || path.equals("/chat/rating")) {
            params.put(path.substring(path.lastIndexOf('/') + 1), request);
        } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart")) {
            params.putAll(form(request));
        }
        JSONObject reply;
        try {
            reply = answer(path, params, exchange instanceof HttpsExchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        System.out.println("kefu server: " + exchange.getRequestMethod() + " " + path + " " + params + " -> " + reply);
        KefuFeedback.send(exchange, reply.optInt("code") == 404 ? 404 : 200,
                reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private JSONObject answer(String path, Map<String, String> params, boolean https) throws JSONException {
        if (path.equals("/uplog")) {
            return reply(0, "ok");
        }
        if (path.equals("/chat/rating")) {
            JSONObject rating = new JSONObject(params.get("rating"));
            for (String key : new String[]{"respond_rating", "attitude_rating", "experience_rating"}) {
                if (rating.optInt(key) < 1 || rating.optInt(key) > 5) {
                    return reply(1, key + " must be 1 to 5");
                }
            }
            return reply(0, "ok");
        }
        if (!path.equals("/auth") && !path.equals("/client/settings") && !path.equals("/offmsgnum")
                && !path.equals("/chat/history")) {
            return reply(404, "no such endpoint");
        }
        String fid = params.containsKey("fid") ? params.get("fid") : params.getOrDefault("gid", "") + "/"
                + params.getOrDefault("site_id", "") + "/"
                + params.getOrDefault("station_id", params.getOrDefault("client_id", ""));
        String[] ids = fid.split("/", -1);
        if (ids.length != 3 || ids[0].isEmpty() || ids[1].isEmpty() || ids[2].isEmpty()) {
            return reply(1, "gid, site id and station id are required");
        }
        String token = params.getOrDefault("token", "");
        if ((path.equals("/client/settings") || path.equals("/chat/history"))
                && (https || !token.isEmpty()) && !fid.equals(tokens.get(token))) {
            return reply(401, "invalid token");
        }
        if (path.equals("/auth")) {
            token = UUID.randomUUID().toString();
            tokens.put(token, fid);
            return reply(0, "ok").put("token", token);
        } else if (path.equals("/client/settings")) {
            return reply(0, "ok").put("data", new JSONObject().put("modules", new JSONObject(modules)));
        } else if (path.equals("/chat/history")) {
            String before = params.getOrDefault("seq_id", "");
            List<KefuBroker.Line> lines = broker.history(fid, before.isEmpty() ? 0 : Long.parseLong(before),
                    Integer.parseInt(params.getOrDefault("limit", "10")));
            JSONArray data = new JSONArray();
            for (int i = lines.size() - 1; i >= 0; i--) {
                KefuBroker.Line line = lines.get(i);
                data.put(new JSONObject().put("id", line.id).put("session_id", line.sessionId)
                        .put("service_id", line.serviceId).put("from_client", line.fromClient).put("seq_id", line.seqId)
                        .put("msg_type", line.msgType).put("msg", line.msg).put("clock", line.clock));
            }
            return reply(0, "ok").put("data", data);
        }
        return reply(0, "ok").put("num", broker.offlineCount(fid));
    }

    /** Puts a file among the uploads, served under /files/, as the agent's own upload; gives its URL. */
    private String upload(File file) throws IOException {
        String base = "http://127.0.0.1:" + port(1) + "/";
        HttpURLConnection post = (HttpURLConnection) new URL(base + "upload").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=kefu");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("--kefu\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                    + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            Files.copy(file.toPath(), out);
            out.write("\r\n--kefu--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = post.getInputStream()) {
            return base + new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("file");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A reply with its code and description, as every endpoint of the service gives one. */
    static JSONObject reply(int code, String desc) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("desc", desc);
        return new JSONObject(reply);
    }

    /** The params of a query or a form body. */
    static Map<String, String> form(String text) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** The parts of a multipart/form-data body, by name; null without a boundary in the content type. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int next = text.indexOf("\r\n" + boundary, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                name += "name=\"".length();
                parts.put(headers.substring(name, headers.indexOf('"', name)),
                        Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            start = next + 2;
        }
        return parts;
    }

    /**
     * The stand-in's certificate authority (an EC key and its certificate, PKCS8 and DER): the SDK's
     * raw trust store "boyim" holds this certificate, as the chat's TLS trusts only that store.
     */
    private static final String CA_KEY =
            "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCBLrMjiBLWSh1PnN45uajMMQWBUoKALJPVHHE51GyU/"
            + "wg==";
    private static final String CA_CERT =
            "MIIBTjCB9KADAgECAgEBMAoGCCqGSM49BAMCMCYxJDAiBgNVBAMMG3N1cHBvcnQuZXhhbXBsZSBzdGFuZC1pbiBD"
            + "QTAeFw0yNjEyMTYxNDU2MDNaFw00NjEyMTIxNDU2MDNaMCYxJDAiBgNVBAMMG3N1cHBvcnQuZXhhbXBsZSBzdGFu"
            + "ZC1pbiBDQTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABFwKj+tZB+unyNsSIhw6Z6fy5sQwej6uXpatTw+qI7rd"
            + "cgfuH7MIGrjwE0+HX/QdTLccKujBZg6CS+wdXv33AH+jEzARMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwID"
            + "SQAwRgIhAMuqBAyMQH442EfKG6VaNhE0AFdjz4cH8weikTOLO7fHAiEA4HjbR4Kau90ctkQs2zmB3LgWJItDvnL0"
            + "6ziZkxbAv50=";

    /**
     * A key and a certificate for the SDK's host names, made at start and signed by the stand-in's
     * authority, whose certificate is also written as the clients' trust store.
     */
    private static SSLContext makeSslContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CA_CERT)));
        PrivateKey caKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CA_KEY)));
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650 * 86400000L), new X500Name("CN=support.example stand-in"),
                pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "*.support.example"),
                new GeneralName(GeneralName.dNSName, "*.kefu-service.example")}));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey)));
        char[] password = PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("kefu", pair.getPrivate(), password, new Certificate[]{cert, ca});
        keyStore = File.createTempFile("kefu-keys", ".p12");
        keyStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(keyStore)) {
            keys.store(out, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore != null) {
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("kefu", ca);
            try (OutputStream out = new FileOutputStream(trustStore)) {
                trust.store(out, password);
            }
        }
        return context;
    }
}
