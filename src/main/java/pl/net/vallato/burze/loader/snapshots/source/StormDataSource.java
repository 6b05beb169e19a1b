/*
 * loadStrokes builds one query, walks the mirror list, and for each mirror downloads and gunzips
 * the body and then parses the JSON into strokes, returning on the first success. The connection
 * field is shared by download and close, and close runs after every attempt. getParameters gives
 * the raster of the last successful parse; open clears it to null, and it stays null until a parse
 * completes.
 */
package pl.net.vallato.burze.loader.snapshots.source;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.net.vallato.burze.app.MapDefaults;
import pl.net.vallato.burze.strokes.RasterParameters;
import pl.net.vallato.burze.strokes.Stroke;
import pl.net.vallato.burze.strokes.StrokeBase;
import pl.net.vallato.burze.time.UtcTimeParser;
import pl.net.vallato.util.Utils;

/**
 * Loads raster strokes from the first storm data mirror that answers, trying
 * MapDefaults.SERVER_URLS in order. Every failure ends as a RuntimeException.
 */
public class StormDataSource {
    private static final int TIMEOUT_MS = 10000;

    /**
     * Set only after every entry has parsed, so a half-read answer never replaces it.
     */
    private RasterParameters parameters;
    private HttpURLConnection connection;

    public StormDataSource() {
    }

    public void open() {
        parameters = null;
    }

    /**
     * GETs {base}/strokes?interval={minutes}&raster={metres}; an I/O error or a non-200 answer
     * moves on to the next mirror.
     */
    public List<StrokeBase> loadStrokes(int intervalDuration, int rasterSize) {
        String query = "strokes?interval=" + intervalDuration + "&raster=" + rasterSize;
        IOException lastError = null;

        // With an empty mirror list the loop is skipped and the exception below has a null cause.
        for (String base : MapDefaults.SERVER_URLS) {
            // Avoids a doubled or missing slash: a base ending "/api" gives
            // "/api/strokes?interval=60&raster=10000", and so does "/api/".
            String address = base.endsWith("/") ? base + query : base + "/" + query;
            try {
                // The return value is computed before the finally runs, so close happens after
                // parsing. A RuntimeException from parse is not an IOException, so it leaves at
                // once without trying further mirrors.
                return parse(download(address));
            } catch (IOException e) {
                // Only the last mirror's error is kept as the cause.
                lastError = e;
            } finally {
                close();
            }
        }
        throw new RuntimeException("no storm data server answered", lastError);
    }

    public RasterParameters getParameters() {
        return parameters;
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private String download(String address) throws IOException {
        connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("GET");

        // Only a 200 is accepted; redirects and other success codes count as failures.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + responseCode + " from " + address);

        InputStream inputStream = connection.getInputStream();
        try {
            String json = Utils.gunzip(Utils.readBytes(inputStream));
            // A null from gunzip is turned into an IOException so the next mirror is tried.
            if (json == null)
                throw new IOException("bad gzip data from " + address);
            return json;
        } finally {
            inputStream.close();
        }
    }

    private List<StrokeBase> parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            RasterParameters rasterParameters = new RasterParameters(root);
            // "t" is the common base time passed to each stroke, which reads its own time relative
            // to it.
            long baseTime = UtcTimeParser.parseUtc(root.getString("t"));
            JSONArray entries = root.getJSONArray("r");

            List<StrokeBase> strokes = new ArrayList<>(entries.length());
            for (int i = 0; i < entries.length(); i++) {
                strokes.add(new Stroke(rasterParameters, baseTime, entries.getJSONArray(i)));
            }
            // Assigned after the loop, so any JSONException leaves the previous value in place.
            parameters = rasterParameters;
            return strokes;
        } catch (JSONException e) {
            throw new RuntimeException("error with json format while parsing storm data", e);
        }
    }
}
