// PigServer: a plain stand-in for zalveNor's game server, which cannot be had. It answers the
// game's share and more-info requests in PigClient's protocol and keeps what was shared in memory.
// Run: java stubs/PigServer.java 8080, then start the game with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 so that its requests reach this server.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PigServer {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String[] RATINGS = {"Great", "Good", "Fair"};
    /** Fill and border colours of the frame the game draws around the reply's image. */
    private static final int FILL = 0x283040;
    private static final int BORDER = 0x908888;

    private final SecureRandom random = new SecureRandom();
    /** Each player's six counts, by player ID. */
    private final Map<String, long[]> players = new HashMap<>();
    /** Passwords by screen name. */
    private final Map<String, String> accounts = new HashMap<>();
    /** Shared pets by pet id: name, age and the four care stats. */
    private final Map<String, Pet> pets = new LinkedHashMap<>();
    private int nextId = 1;

    private static final class Pet {
        String name;
        long age;
        long[] stats = new long[4];
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        PigServer pigs = new PigServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", pigs::handle);
        server.start();
        System.out.println("PigServer listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = answer(exchange.getRequestURI(), exchange.getRequestHeaders().getFirst("Host"));
        } catch (RuntimeException e) {
            reply = error(1, "The server could not read that request.");
        }
        byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A more-info request is the URL this server handed out plus "&f=" and the form values. */
    private synchronized String answer(URI uri, String host) {
        String query = uri.getRawQuery();
        int form = query.indexOf("&f=");
        if (form >= 0) {
            return moreInfo(query.substring(0, form), decode(query.substring(form + 3)));
        }
        String authority = uri.getRawAuthority() != null ? uri.getRawAuthority() : host;
        return share(decode(query), "http://" + authority + uri.getRawPath());
    }

    // ---------------------------------------------------------------- requests

    private String share(String request, String url) {
        Map<String, String> params = new HashMap<>();
        int login = request.lastIndexOf("&u=");
        int plStart = request.indexOf("&pl=");
        if (plStart < 0) {
            throw new IllegalArgumentException("no pl");
        }
        for (String pair : request.substring(0, plStart).split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String pl = request.substring(plStart + 4, login > plStart ? login : request.length());
        if (login > plStart) {
            String credentials = request.substring(login + 3);
            int pw = credentials.indexOf("&pw=");
            params.put("u", credentials.substring(0, pw));
            params.put("pw", credentials.substring(pw + 4));
        }

        // pl: six counts, "petId~name~age", four care stats, ticks since share, care state.
        String[] fields = pl.split("\\|");
        String[] pet = fields[6].split("~", -1);
        long[] sent = new long[6];
        for (int i = 0; i < 6; i++) {
            sent[i] = Long.parseLong(fields[i]);
        }

        String newName = " ";
        String newPassword = " ";
        String user = params.get("u");
        if (user != null) {
            String known = accounts.get(user);
            if (known != null && !known.equals(params.get("pw"))) {
                return error(2, "Wrong password for " + user + ".");
            }
            accounts.put(user, params.get("pw"));
        } else {
            newName = "pig" + nextId++;
            newPassword = randomText(6);
            accounts.put(newName, newPassword);
        }

        String id = params.get("ID");
        if (id == null || !players.containsKey(id)) {
            id = "P" + nextId++;
            players.put(id, new long[6]);
        }
        long[] counts = players.get(id);
        for (int i = 0; i < 6; i++) {
            counts[i] = Math.max(counts[i], sent[i]);
        }

        String petId = pet[0].length() > 0 ? pet[0] : "T" + nextId++;
        Pet shared = new Pet();
        shared.name = pet[1];
        shared.age = Long.parseLong(pet[2]);
        for (int i = 0; i < 4; i++) {
            shared.stats[i] = Long.parseLong(fields[7 + i]);
        }
        pets.put(petId, shared);
        int place = 1;
        for (Pet other : pets.values()) {
            if (other.age > shared.age) {
                place++;
            }
        }

        StringBuilder reply = new StringBuilder();
        ints(reply, 0, 6, 7, 1, FILL, BORDER);
        ints(reply, counts);
        reply.append(Base64.getEncoder().encodeToString(drawStats(shared.stats))).append('^');
        texts(reply, shared.name + " is number " + place + " of " + pets.size() + " pets shared so far.",
            "Health " + shared.stats[0] + ", meal " + shared.stats[1] + ", play " + shared.stats[2]
                + ", bath " + shared.stats[3] + ".",
            newName, newPassword, "More", url + "?more=" + petId + "&f=",
            "About " + shared.name.replace('*', ' ') + "*1*1*0*Comment**40*7*Rating*3*0*"
                + String.join("*", RATINGS) + "*",
            id, petId);
        return reply.toString();
    }

    /** The form values: the comment followed by '*', then the count of choices and each index. */
    private String moreInfo(String query, String values) {
        Pet pet = pets.get(query.substring(query.indexOf('=') + 1));
        if (pet == null) {
            return error(3, "That pet has not been shared.");
        }
        String[] fields = values.split("\\*", -1);
        String rating = Integer.parseInt(fields[1]) > 0 ? RATINGS[Integer.parseInt(fields[2])] : "no rating";
        StringBuilder reply = new StringBuilder();
        ints(reply, 0, 6, 1, 0, FILL, BORDER);
        texts(reply, "Thank you. About " + pet.name + " you said \"" + fields[0] + "\" and chose " + rating + ".");
        return reply.toString();
    }

    private String error(int status, String text) {
        StringBuilder reply = new StringBuilder();
        ints(reply, status);
        texts(reply, text);
        return reply.toString();
    }

    // ---------------------------------------------------------------- reply segments

    private static void ints(StringBuilder reply, long... values) {
        for (long value : values) {
            reply.append(value).append('|');
        }
    }

    /** Texts go encrypted ('`'), since plain ones ('~') could not hold the '|' of a line break. */
    private void texts(StringBuilder reply, String... values) {
        for (String value : values) {
            reply.append(encode(value)).append('`');
        }
    }

    /** Four bars, one a care stat, for the '^' image segment. */
    private static byte[] drawStats(long[] stats) {
        BufferedImage image = new BufferedImage(44, 28, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(FILL));
        g.fillRect(0, 0, 44, 28);
        for (int i = 0; i < 4; i++) {
            int height = (int) Math.max(0, Math.min(100, stats[i])) / 4;
            g.setColor(stats[i] >= 33 ? Color.GREEN : Color.RED);
            g.fillRect(4 + i * 10, 26 - height, 6, height);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- the protocol's encoding

    /**
     * The 8-character key travels with the text: its characters 0-1 and 4-5 go before the
     * base64 of the XXTEA cipher text, 6-7 and 2-3 after it, then the base64 padding.
     */
    private String encode(String text) {
        String key = randomText(8);
        String data = Base64.getEncoder().encodeToString(toBytes(encrypt(toInts(text.getBytes(StandardCharsets.ISO_8859_1)), key)));
        int end = data.length();
        while (end > 0 && data.charAt(end - 1) == '=') {
            end--;
        }
        return key.substring(0, 2) + key.substring(4, 6) + data.substring(0, end)
            + key.substring(6, 8) + key.substring(2, 4) + data.substring(end);
    }

    private static String decode(String line) {
        int end = line.length();
        while (end > 0 && line.charAt(end - 1) == '=') {
            end--;
        }
        String key = line.substring(0, 2) + line.substring(end - 2, end) + line.substring(2, 4) + line.substring(end - 4, end - 2);
        byte[] data = Base64.getDecoder().decode(line.substring(4, end - 4) + line.substring(end));
        byte[] plain = toBytes(decrypt(toInts(data), key));
        StringBuilder text = new StringBuilder();
        for (byte b : plain) {
            if (b < 0 || (b > 0 && b < 32)) {
                throw new IllegalArgumentException("not a request");
            }
            if (b != 0) {
                text.append((char) b);
            }
        }
        return text.toString();
    }

    /** Little-endian words, zero-padded; XXTEA needs two words at least. */
    private static int[] toInts(byte[] bytes) {
        int[] words = new int[Math.max(2, (bytes.length + 3) / 4)];
        for (int i = 0; i < bytes.length; i++) {
            words[i / 4] |= (bytes[i] & 0xff) << (8 * (i % 4));
        }
        return words;
    }

    private static byte[] toBytes(int[] words) {
        byte[] bytes = new byte[words.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (words[i / 4] >>> (8 * (i % 4)));
        }
        return bytes;
    }

    /** The key is padded with spaces to 16 characters, four to a word. */
    private static int[] keyWords(String key) {
        StringBuilder padded = new StringBuilder(key);
        while (padded.length() < 16) {
            padded.append(' ');
        }
        return toInts(padded.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static final int DELTA = 0x9e3779b9;

    private static int mix(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] encrypt(int[] v, String key) {
        int[] k = keyWords(key);
        int n = v.length;
        int z = v[n - 1];
        int sum = 0;
        for (int rounds = 6 + 52 / n; rounds > 0; rounds--) {
            sum += DELTA;
            int e = (sum >>> 2) & 3;
            for (int p = 0; p < n; p++) {
                int y = v[(p + 1) % n];
                z = v[p] += mix(sum, y, z, p, e, k);
            }
        }
        return v;
    }

    private static int[] decrypt(int[] v, String key) {
        int[] k = keyWords(key);
        int n = v.length;
        int y = v[0];
        for (int sum = (6 + 52 / n) * DELTA; sum != 0; sum -= DELTA) {
            int e = (sum >>> 2) & 3;
            for (int p = n - 1; p >= 0; p--) {
                int z = v[(p + n - 1) % n];
                y = v[p] -= mix(sum, y, z, p, e, k);
            }
        }
        return v;
    }
}
