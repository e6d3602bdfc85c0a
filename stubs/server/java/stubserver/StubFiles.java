// Stand-in for the backend's file host: note zips, mp3s and images, made in code (the mp3 is one tiny
// tone beside seed.json), and the files the app uploads, kept in memory for the run.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Files under /Mobile/Sibung3/Files/:
 * note/{unit_id}.zip (the unit's pages page01.png, page02.png.. at the zip's root; DownloadTask unpacks
 * them into the unit's folder),
 * mp3/{unit_id}.mp3 (a 3 s tone, one pitch a second), img/{name}.png (a plain picture per name:
 * teacher_*, banner_*, event_*, exit_*), upload/{name} (what AppFileUpload and nickname_chg received).
 */
class StubFiles {

    static final String ROOT = "/Mobile/Sibung3/Files/";
    static final String NOTE = ROOT + "note/";
    static final String MP3 = ROOT + "mp3/";
    static final String IMG = ROOT + "img/";
    static final String MOVIE = ROOT + "movie/";
    static final String UPLOAD = ROOT + "upload/";

    private final StubServer server;
    private final Map<String, byte[]> made = new HashMap<String, byte[]>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private byte[] tone;

    StubFiles(StubServer server) {
        this.server = server;
    }

    void serve(StubServer.Req req) throws IOException {
        String path = req.path;
        byte[] body = null;
        String type = "application/octet-stream";
        synchronized (this) {
            if (path.startsWith(NOTE) && path.endsWith(".zip")) {
                StubServer.Unit unit = server.units.get(name(path, NOTE, ".zip"));
                if (unit != null) {
                    body = made.computeIfAbsent(path, k -> noteZip(unit));
                    type = "application/zip";
                }
            } else if (path.startsWith(MP3) && path.endsWith(".mp3")) {
                if (server.units.containsKey(name(path, MP3, ".mp3"))) {
                    body = tone();
                    type = "audio/mpeg";
                }
            } else if (path.startsWith(IMG) && path.endsWith(".png")) {
                body = made.computeIfAbsent(path, k -> picture(name(path, IMG, ".png")));
                type = "image/png";
            } else if (path.startsWith(UPLOAD)) {
                body = uploads.get(path);
                String guessed = URLConnection.guessContentTypeFromName(path);
                if (guessed != null) type = guessed;
            }
        }
        if (body == null) {
            StubServer.send(req.ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(req.ex, 200, type, body);
        }
    }

    /** Keeps an uploaded file and gives back its path (served under upload/). */
    synchronized String saveUpload(String prefix, String originalName, byte[] data) {
        String ext = ".png";
        if (originalName != null && originalName.lastIndexOf('.') > 0) {
            ext = originalName.substring(originalName.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
        }
        String path = UPLOAD + prefix + "_" + (uploads.size() + 1) + ext;
        uploads.put(path, data);
        return path;
    }

    private static String name(String path, String dir, String ext) {
        return path.substring(dir.length(), path.length() - ext.length());
    }

    private byte[] tone() throws IOException {
        if (tone == null) {
            InputStream in = StubFiles.class.getResourceAsStream("tone.mp3");
            if (in == null) throw new IOException("stubserver/tone.mp3 not on the class path");
            try {
                tone = StubServer.readAll(in);
            } finally {
                in.close();
            }
        }
        return tone;
    }

    private static byte[] noteZip(StubServer.Unit unit) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (int page = 1; page <= unit.pages; page++) {
                zip.putNextEntry(new ZipEntry(String.format("page%02d.png", page)));
                zip.write(notePage(unit.id, page));
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A note page: a coloured title band, as many squares as the page number, grey text lines. */
    private static byte[] notePage(String unitId, int page) throws IOException {
        BufferedImage image = new BufferedImage(360, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xfdfcf5));
        g.fillRect(0, 0, 360, 480);
        g.setColor(colorOf(unitId));
        g.fillRect(0, 0, 360, 60);
        g.setColor(Color.WHITE);
        for (int i = 0; i < page; i++) g.fillRect(20 + i * 30, 20, 20, 20);
        g.setColor(new Color(0xb0b0b0));
        for (int y = 90; y < 450; y += 30) g.fillRect(20, y, 320 - (y * 7 % 90), 8);
        g.dispose();
        return png(image);
    }

    /** A plain picture whose colour comes from its name; banners are wide, event pictures tall. */
    private static byte[] picture(String name) {
        int w = 200, h = 200;
        if (name.startsWith("banner")) { w = 720; h = 240; }
        if (name.startsWith("event") || name.startsWith("exit")) { w = 480; h = 640; }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colorOf(name));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 2 - h / 4, h / 4, h / 2, h / 2);
        g.dispose();
        try {
            return png(image);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Color colorOf(String name) {
        return Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.8f);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
