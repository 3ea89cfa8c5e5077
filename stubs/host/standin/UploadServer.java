/*
 * Stand-in for the upload server: a TLS server on a loopback port that reads what SyncManager
 * writes, splits it into packets by their own length fields (the layout of
 * utility/PacketFunctions.makePacketFromData), keeps each packet, and prints each one's packet
 * id, time and sample count; a packet whose CRC does not match ends the connection. Its
 * certificate (for 127.0.0.1, made once by the JDK's keytool in target/) is the only one the
 * host's default TLS context trusts.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Accepts TLS connections on a daemon thread and also installs its TLS context as the process
 * default. Each connection gets a daemon reader that parses packets back to back until end of
 * stream or an error, and the socket is closed either way. Every field is read with take, which
 * reads exactly n bytes and also appends them to one buffer, so the CRC covers every byte but the
 * final two. The sample count divides the signal length by the later sample-size field, which
 * counts as one when it is zero. Closing the server socket makes accept throw, which ends the
 * accept thread.
 */
public class UploadServer implements AutoCloseable {
    public static class Packet {
        public final byte[] bytes;
        public final String packetId;
        public final long time;
        public final int sampleCount;

        Packet(byte[] bytes, String packetId, long time, int sampleCount) {
            this.bytes = bytes;
            this.packetId = packetId;
            this.time = time;
            this.sampleCount = sampleCount;
        }
    }

    public final List<Packet> packets = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public UploadServer() throws IOException {
        SSLContext tls = tls();
        SSLContext.setDefault(tls);
        server = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> read(socket), "upload-reader");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "upload-server");
        accept.setDaemon(true);
        accept.start();
    }

    private static SSLContext tls() throws IOException {
        File store = new File("target/upload-server.p12");
        char[] password = "standin".toCharArray();
        try {
            if (!store.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "upload", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start().waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    private void read(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                Packet p = readPacket(in);
                packets.add(p);
                System.out.println("upload: packet " + p.packetId + " time " + p.time + " samples " + p.sampleCount);
            }
        } catch (EOFException e) {
            // the app closed the connection
        } catch (IOException e) {
            System.out.println("upload: " + e.getMessage());
        }
    }

    /** One packet: header, id, aux, mode, alarm, [scale, battery], time, HR, samples, XTAA part, XTDI part, CRC. */
    static Packet readPacket(DataInputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] head = take(in, all, 4 + 12 + 1 + 1);
        String id = new String(head, 4, 12, StandardCharsets.UTF_8).trim();
        int aux = head[16] & 0xFF;
        take(in, all, aux & 0x0F);                       // alarm
        if ((aux & 0x20) != 0) take(in, all, 4);          // scale
        if ((aux & 0x10) != 0) take(in, all, 2);          // battery
        String timeHex = new String(take(in, all, 16), StandardCharsets.US_ASCII);
        take(in, all, 1);                                 // HR
        int signalLen = shortBE(take(in, all, 2));
        take(in, all, signalLen);
        take(in, all, 4);                                 // XTAA
        int sampleBytes = shortBE(take(in, all, 2));
        int tagLen = shortBE(take(in, all, 2));
        int noteLen = shortBE(take(in, all, 2));
        take(in, all, tagLen + noteLen);
        take(in, all, 4 + 6);                             // XTDI, MAC
        int fwLen = take(in, all, 1)[0] & 0xFF;
        take(in, all, fwLen + 2);                         // firmware, CRC
        byte[] bytes = all.toByteArray();
        int crc = crc16Dnp(bytes, bytes.length - 2);
        if ((bytes[bytes.length - 2] & 0xFF) != (crc & 0xFF) || (bytes[bytes.length - 1] & 0xFF) != crc >> 8)
            throw new IOException("packet " + id + ": bad CRC");
        return new Packet(bytes, id, Long.parseLong(timeHex.trim(), 16), signalLen / Math.max(1, sampleBytes));
    }

    /** CRC-16/DNP (reflected polynomial 0xA6BC, inverted), sent low byte first. */
    static int crc16Dnp(byte[] b, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA6BC : crc >>> 1;
        }
        return ~crc & 0xFFFF;
    }

    private static int shortBE(byte[] b) {
        return (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
    }

    private static byte[] take(InputStream in, ByteArrayOutputStream all, int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        all.write(b);
        return b;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
