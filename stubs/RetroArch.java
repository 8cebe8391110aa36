/*
 * Stand-in for RetroArch's network command interface, which can't be had here: a UDP server on
 * loopback answering GET_STATUS and READ_CORE_MEMORY from a memory file, re-read on each request,
 * so rewriting the file moves the player. Its lines (# starts a comment):
 *   game <system>,<game name>,crc32=<hex>     a game runs (without it, none does)
 *   <hex address>: <hex byte> <hex byte> ...   memory from that address on
 * Run from the project folder: java stubs/RetroArch.java <memory file> [port]
 */
package local.thor.mmochecklist;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class RetroArch implements Runnable {
    final File memory;
    final DatagramSocket socket;

    RetroArch(File memory, int port) throws IOException {
        this.memory = memory;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this, "RetroArch stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        new RetroArch(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 55355);
        System.out.println("answering on 127.0.0.1:" + (args.length > 1 ? args[1] : "55355"));
        Thread.currentThread().join();
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] in = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(in, in.length);
                socket.receive(p);
                String answer = answer(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim());
                if (answer == null) continue;   // not a command it knows: no answer, as RetroArch
                byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a broken request: go on until closed
            }
        }
    }

    String answer(String command) throws IOException {
        String game = null;
        Map<Long, Integer> bytes = new HashMap<>();
        for (String line : Files.readAllLines(memory.toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.startsWith("game ")) game = line.substring(5).trim();
            else if (line.contains(":")) {
                long at = Long.parseLong(line.substring(0, line.indexOf(':')).trim(), 16);
                for (String b : line.substring(line.indexOf(':') + 1).trim().split("\\s+"))
                    if (!b.isEmpty()) bytes.put(at++, Integer.parseInt(b, 16));
            }
        }
        String[] words = command.split("\\s+");
        if (words[0].equals("GET_STATUS"))
            return game == null ? "GET_STATUS CONTENTLESS" : "GET_STATUS PLAYING " + game;
        if (words[0].equals("READ_CORE_MEMORY") && words.length == 3) {
            long at = Long.parseLong(words[1], 16);
            int count = Integer.parseInt(words[2]);
            if (game == null) return "READ_CORE_MEMORY " + words[1] + " -1 no content";
            StringBuilder out = new StringBuilder("READ_CORE_MEMORY " + words[1]);
            for (long a = at; a < at + count; a++) {
                Integer b = bytes.get(a);
                if (b == null) return "READ_CORE_MEMORY " + words[1] + " -1 no memory there";
                out.append(String.format(" %02x", b));
            }
            return out.toString();
        }
        return null;
    }
}
