/*
 * Stand-in for the pack feed and the release feed, which can't be had here: one HTTP server on
 * loopback. It serves the pack feed built from the folders under stubs/feed (regions/<id> and
 * packs/<id>, each zipped on request with its true size and SHA-256), the zips, the release feed
 * naming a version, and an APK of this app packaged by aapt from the manifest at that version.
 * Run from the project folder: java stubs/PackServer.java [port] [release version]
 */
package local.thor.mmochecklist;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PackServer {
    final HttpServer http;
    /** The folder of region and guide folders, and the manifest the APK is made from. */
    final File feed, manifest;
    /** The version the release feed names. */
    volatile String release;

    PackServer(File feed, File manifest, int port, String release) throws IOException {
        this.feed = feed;
        this.manifest = manifest;
        this.release = release != null ? release : nextVersion(manifest);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }


    String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    String packsFeed() { return url() + "/packs/packs.json"; }
    String updateFeed() { return url() + "/latest.json"; }
    void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        PackServer s = new PackServer(new File("stubs/feed"), new File("src/main/AndroidManifest.xml"), args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : null);
        System.out.println("packsFeed " + s.packsFeed() + "\nupdateFeed " + s.updateFeed());
    }

    void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/octet-stream";
        try {
            if (path.equals("/packs/packs.json")) {
                body = feedJson().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.equals("/latest.json")) {
                byte[] apk = apk();
                // The answer has the shape of a GitHub latest-release response, but it carries
                // only tag_name, body and one asset with name, browser_download_url and size, and
                // the body is the same fixed notes for every version. GitHub also sends fields
                // such as name, draft, prerelease and published_at, and content_type for each
                // asset.
                body = ("{\"tag_name\":\"v" + release + "\",\"body\":\"- Faster maps\\n- Fixes\",\"assets\":[{\"name\":\"thordex-"
                        + release + ".apk\",\"browser_download_url\":\"" + url() + "/thordex-" + release
                        + ".apk\",\"size\":" + apk.length + "}]}").getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.equals("/thordex-" + release + ".apk")) {
                body = apk();
            } else if (path.matches("/packs/(regions/)?[a-z0-9-]+\\.zip")) {
                String id = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
                File dir = new File(feed, (path.startsWith("/packs/regions/") ? "regions/" : "packs/") + id);
                if (dir.isDirectory()) body = zip(dir);
            }
        } catch (Exception e) {
            x.sendResponseHeaders(500, -1);
            x.close();
            return;
        }
        if (body == null) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** The feed: every region and guide folder with its zip's size and hash. */
    String feedJson() throws Exception {
        StringBuilder out = new StringBuilder("{\"regions\":[");
        entries(out, "regions");
        out.append("],\"packs\":[");
        entries(out, "packs");
        return out.append("]}").toString();
    }

    void entries(StringBuilder out, String kind) throws Exception {
        File[] dirs = new File(feed, kind).listFiles(File::isDirectory);
        if (dirs == null) return;
        Arrays.sort(dirs);
        boolean first = true;
        for (File dir : dirs) {
            String meta = new String(Files.readAllBytes(new File(dir, "pack.json").toPath()), StandardCharsets.UTF_8);
            byte[] zip = zip(dir);
            String id = dir.getName();
            out.append(first ? "" : ",").append("{\"id\":\"").append(id).append("\",\"name\":").append(value(meta, "name"))
                    .append(",\"version\":").append(value(meta, "version"))
                    .append(",\"size\":").append(zip.length).append(",\"sha256\":\"").append(sha256(zip))
                    .append("\",\"url\":\"").append(kind.equals("regions") ? "regions/" : "").append(id).append(".zip\"");
            for (String optional : new String[] {"platform", "paused"})
                if (!value(meta, optional).equals("null")) out.append(",\"").append(optional).append("\":").append(value(meta, optional));
            out.append('}');
            first = false;
        }
    }

    /** A top-level string or number of pack.json as it is written there, or null. */
    static String value(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[0-9]+)").matcher(json);
        return m.find() ? m.group(1) : "null";
    }

    /** The folder as a zip, the same bytes for the same files. */
    static byte[] zip(File dir) throws IOException {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                byte[] data = Files.readAllBytes(f.toPath());
                ZipEntry e = new ZipEntry(dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
                e.setTime(315532800000L);
                zip.putNextEntry(e);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static void collect(File dir, List<File> into) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        Arrays.sort(kids);
        for (File k : kids) if (k.isDirectory()) collect(k, into); else into.add(k);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", b));
        return s.toString();
    }

    /** This app's manifest packaged at the release version. */
    byte[] apk() throws Exception {
        File out = File.createTempFile("thordex", ".apk");
        try {
            String[] v = release.split("\\.");
            int code = Integer.parseInt(v[0]) * 10000 + Integer.parseInt(v[1]) * 100 + Integer.parseInt(v[2]);
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M",
                    manifest.getPath(),
                    "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "--version-code", String.valueOf(code), "--version-name", release, "--replace-version",
                    "-F", out.getPath())
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("aapt failed");
            return Files.readAllBytes(out.toPath());
        } finally {
            out.delete();
        }
    }

    /** One minor version above the manifest's versionName. */
    static String nextVersion(File manifest) throws IOException {
        String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("versionName=\"(\\d+)\\.(\\d+)\\.(\\d+)\"").matcher(text);
        if (!m.find()) throw new IOException("no versionName in the manifest");
        return m.group(1) + "." + (Integer.parseInt(m.group(2)) + 1) + ".0";
    }
}
