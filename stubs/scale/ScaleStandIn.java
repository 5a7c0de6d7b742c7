// Stand-in for the network scale that AndroidScale (ScaleBridge) sends goods to; not the real
// device. It listens for the app's UDP packets on this machine's loopback, checks each packet's
// checksum, keeps and prints the records it got and answers each good packet. A packet with a
// wrong checksum gets no answer.
//
// Start: java stubs/scale/ScaleStandIn.java [port]   (port 5001 by default)
package scale;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScaleStandIn implements Runnable, AutoCloseable {

    /** One PLU record as the scale took it. */
    public record Record(int plu, String name, int price, byte[] bytes) {}

    // 3 header bytes, four 64-byte record slots, then the 16-bit little-endian checksum.
    private static final int HEADER = 3, RECORD = 64, SLOTS = 4, PAYLOAD = HEADER + SLOTS * RECORD;

    private final DatagramSocket socket;
    /** The good packets, whole, in the order they came. */
    public final List<byte[]> packets = new CopyOnWriteArrayList<>();
    public final List<Record> records = new CopyOnWriteArrayList<>();

    public ScaleStandIn(int port) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
                byte[] p = Arrays.copyOf(in.getData(), in.getLength());
                if (p.length != PAYLOAD + 2 || !checksumOk(p)) continue;
                packets.add(p);
                for (int slot = 0; slot < SLOTS; slot++) {
                    byte[] rec = Arrays.copyOfRange(p, HEADER + slot * RECORD, HEADER + (slot + 1) * RECORD);
                    if (rec[0] == 0) continue; // an empty slot is all zeros
                    Record r = new Record(bcd(rec[37], rec[38]),
                            new String(rec, 0, 30, Charset.forName("windows-1251")).trim(),
                            bcd(rec[44], rec[45]), rec);
                    records.add(r);
                    System.out.println("PLU " + r.plu() + "  " + r.name() + "  price " + r.price());
                }
                socket.send(new DatagramPacket(new byte[] {0x06}, 1, in.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private static boolean checksumOk(byte[] p) {
        int sum = 0;
        for (int i = 0; i < PAYLOAD; i++) sum = (sum + (p[i] & 0xFF)) & 0xFFFF;
        return (p[PAYLOAD] & 0xFF) == (sum & 0xFF) && (p[PAYLOAD + 1] & 0xFF) == (sum >> 8);
    }

    /** Two BCD bytes, big-endian, as a 4-digit number. */
    private static int bcd(byte hi, byte lo) {
        return ((hi >> 4) & 0xF) * 1000 + (hi & 0xF) * 100 + ((lo >> 4) & 0xF) * 10 + (lo & 0xF);
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        ScaleStandIn scale = new ScaleStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 5001);
        System.out.println("Scale stand-in listening on 127.0.0.1:" + scale.port());
        scale.run();
    }
}
