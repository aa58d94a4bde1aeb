package printers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network receipt printer (a device): it listens on 127.0.0.1:9100, appends every
 * byte it receives to a file and answers the status queries DLE EOT 1 and DLE EOT 2 with one byte
 * each from its own state: online, drawer closed, paper in unless started out of paper.
 * Runs alone: java stubs/printers/NetPrinter.java FILE [--no-paper]
 */
public class NetPrinter implements Runnable {
    public volatile boolean paperOut;
    final OutputStream received;
    final ServerSocket server;

    public NetPrinter(OutputStream received, boolean paperOut) throws IOException {
        this.received = received;
        this.paperOut = paperOut;
        server = new ServerSocket(9100, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        new NetPrinter(new FileOutputStream(args[0], true), args.length > 1 && args[1].equals("--no-paper")).run();
    }

    /** Serves each connection on a thread of its own until the process ends. */
    @Override
    public void run() {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> {
                    try (Socket s = socket) {
                        s.getInputStream().transferTo(new Wire(received, s.getOutputStream(), paperOut));
                    } catch (IOException e) {
                        // the connection ended
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * A printer's input: it keeps every byte it receives and answers each DLE EOT n on the
     * printer's output. It is a PipedOutputStream only so that a Robolectric Bluetooth socket can
     * take it as its output; it is connected to no pipe.
     */
    public static class Wire extends PipedOutputStream {
        final OutputStream kept;
        final OutputStream answers;
        final boolean paperOut;
        int prev2 = -1, prev = -1;

        public Wire(OutputStream kept, OutputStream answers, boolean paperOut) {
            this.kept = kept;
            this.answers = answers;
            this.paperOut = paperOut;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            synchronized (kept) {
                kept.write(b, off, len);
                kept.flush();
            }
            for (int i = off; i < off + len; i++) {
                int n = b[i] & 0xff;
                if (prev2 == 0x10 && prev == 0x04) {
                    answers.write(status(n, paperOut));
                    answers.flush();
                    n = -1;
                }
                prev2 = prev;
                prev = n;
            }
        }
    }

    /**
     * DLE EOT 1, printer status: bit 2 set for a closed drawer, bit 3 clear for online. DLE EOT 2,
     * offline cause: bit 5 set when paper ran out. Bits 1 and 4 are always set.
     */
    static int status(int n, boolean paperOut) {
        if (n == 1)
            return 0x16;
        return paperOut ? 0x32 : 0x12;
    }
}
