/*
 * The replacement for the app's API server (stubs/server): site set-up and pictures.
 * utility/plistToJson (app defaults of the site), utility/mortgageDefaults (the MC_APP_URL of the
 * site config), list/list (criteria menus), /img/<rrggbb>.png (a plain picture of one colour) and
 * /photos/<L_MLS_NUMBER><suffix> (a listing's photos, as the app builds their URLs).
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class SiteApi {
    private static final Map<String, byte[]> PNG_CACHE = new HashMap<>();

    public static void register(ApiServer s) {
        final Store st = s.store;

        // GET or POST, query bootStrapVersion & site: the whole reply is the app-defaults map.
        s.api("utility/plistToJson", r -> {
            String site = r.param("site");
            if (!site.isEmpty() && !site.equalsIgnoreCase(Store.str(st.site, "SITE"))) {
                throw ApiServer.ApiError.message(404, "Unknown site " + site);
            }
            return st.site.deepCopy();
        });

        s.api("utility/mortgageDefaults", r -> st.mortgage.deepCopy());

        // list/list?listName=MapSearch → {"listName": [[display, field, default, type, options], ...]}
        s.api("list/list", r -> {
            JsonArray rows = st.menu(r.param("listName"));
            if (rows == null) {
                throw ApiServer.ApiError.message(404, "Unknown list " + r.param("listName"));
            }
            JsonObject o = new JsonObject();
            o.add("listName", rows.deepCopy());
            return o;
        });

        s.prefix("/img/", r -> {
            String name = r.path.substring("/img/".length());
            if (!name.matches("[0-9a-fA-F]{6}\\.png")) {
                throw ApiServer.ApiError.message(404, "No picture " + name);
            }
            return png(name.substring(0, 6));
        });

        // Thumbnail <mls>at.jpg = photo 0; gallery <mls><a..z>x.jpg = photo 0..25, <mls>-<n>x.jpg = photo n-1.
        s.prefix("/photos/", r -> {
            String name = r.path.substring("/photos/".length());
            for (JsonObject l : st.listings) {
                String mls = Store.str(l, "L_MLS_NUMBER");
                if (!name.startsWith(mls)) {
                    continue;
                }
                String rest = name.substring(mls.length());
                int index = -1;
                if (rest.equals("at.jpg")) {
                    index = 0;
                } else if (rest.matches("[a-z]x\\.jpg")) {
                    index = rest.charAt(0) - 'a';
                } else if (rest.matches("-\\d+x\\.jpg")) {
                    index = Integer.parseInt(rest.substring(1, rest.length() - 5)) - 1;
                }
                JsonArray photos = l.getAsJsonArray("PHOTOS");
                if (index >= 0 && index < photos.size()) {
                    return png(photos.get(index).getAsString().replace("#", ""));
                }
            }
            throw ApiServer.ApiError.message(404, "No photo " + name);
        });
    }

    /** A 320x240 PNG of one colour (hex RRGGBB), written by hand (no AWT needed). */
    static synchronized ApiServer.Raw png(String hex) throws IOException {
        hex = hex.toLowerCase();
        byte[] b = PNG_CACHE.get(hex);
        if (b == null) {
            int w = 320, h = 240, rgb = Integer.parseInt(hex, 16);
            byte[] raw = new byte[h * (1 + 3 * w)];
            for (int y = 0, i = 0; y < h; y++) {
                raw[i++] = 0; // filter: none
                for (int x = 0; x < w; x++) {
                    raw[i++] = (byte) (rgb >> 16);
                    raw[i++] = (byte) (rgb >> 8);
                    raw[i++] = (byte) rgb;
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            b = out.toByteArray();
            PNG_CACHE.put(hex, b);
        }
        return new ApiServer.Raw("image/png", b);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
