/*
 * Loads the app's bundled environment description from assets and validates it strictly before
 * use. The JSON must name production or staging, and it must repeat the storage namespace and
 * panel origin derived from that name. Each asset origin must be a bare https origin allowed for
 * that environment; accepted hosts are collected into hosts. Any mismatch throws
 * INVALID_ENVIRONMENT.
 */
package com.melrivo.inboard.nativebridge;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class InBoardEnvironment {
    final String namespace;
    final String panelOrigin;
    final Set<String> hosts = new HashSet<>();

    private InBoardEnvironment(JSONObject value) throws Exception {
        String name = value.getString("name");
        if (!name.equals("production") && !name.equals("staging")) throw new Exception("INVALID_ENVIRONMENT");
        namespace = "inboard-v2-" + name;
        if (!namespace.equals(value.getString("storageNamespace"))) throw new Exception("INVALID_ENVIRONMENT");
        // The panel origin is fixed by the environment name rather than taken from the file; the
        // file only has to agree with it.
        String expectedOrigin = name.equals("production") ? "https://portal.example" : "https://staging.portal.example";
        if (!expectedOrigin.equals(value.getString("panelOrigin"))) throw new Exception("INVALID_ENVIRONMENT");
        panelOrigin = expectedOrigin;
        JSONArray origins = value.getJSONArray("assetOrigins");
        for (int index = 0; index < origins.length(); ++index) {
            URI origin = new URI(origins.getString(index));
            String host = origin.getHost();
            if (!"https".equals(origin.getScheme()) || host == null || origin.getUserInfo() != null
                    || origin.getPort() != -1 || !origins.getString(index).equals("https://" + host)
                    || host.endsWith(".") || host.equals("testing.example") || host.endsWith(".testing.example")
                    || (name.equals("staging") && (host.equals("portal.example")
                        || host.equals("www.portal.example")
                        || host.equals("assets-a.example")
                        || host.equals("assets-b.example")))
                    || (name.equals("production") && host.equals("staging.portal.example")))
                throw new Exception("INVALID_ENVIRONMENT");
            hosts.add(host);
        }
    }

    static InBoardEnvironment load(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("public/client-environment.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
                // The check runs after each chunk, so a file larger than 16384 bytes is rejected
                // before it is fully buffered.
                if (output.size() > 16384) throw new Exception("INVALID_ENVIRONMENT");
            }
            return new InBoardEnvironment(new JSONObject(output.toString(
                    StandardCharsets.UTF_8.name())));
        }
    }
}
