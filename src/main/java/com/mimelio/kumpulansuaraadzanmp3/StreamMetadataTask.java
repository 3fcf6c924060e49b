/*
 * Fetches and parses a SHOUTcast status page off the main thread, for the stream URL passed to
 * execute. doInBackground builds the page URL, reads the whole body as UTF-8 and hands it to
 * parse, which fills a new StreamMetadata. Every failure gives the shared none() instance: a bad
 * URL, a non-200 answer, an I/O error or an unparsable body.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page: the stream URL's scheme, host and port with
 * "/7.html". Its body holds "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title", where the song title may itself hold commas. Executed with the
 * stream's URL; a page that can't be read or parsed gives none().
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            // params[0] is required. A call with no argument throws
            // ArrayIndexOutOfBoundsException, which is caught below as a RuntimeException.
            URL streamUrl = new URL(params[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            // SHOUTcast servers answer a player's request with the stream, a browser's with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request. Any answer but 200 gives none() without
                // reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.none();
                }
                // The body is gathered as bytes and decoded once at the end, so a multi-byte
                // character split across two reads still decodes correctly.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, count);
                    }
                }
                return parse(bytes.toString("UTF-8"));
            }
            finally {
                // Runs on every path, including the early none() return and a failed read.
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a malformed URL argument or page never
            // escapes the background thread.
            return StreamMetadata.none();
        }
    }

    /**
     * Example: {@code <html><body>3,1,9,100,2,128,Artist - Song, Live</body></html>} gives 3
     * current and 2 unique listeners, online, peak 9, max 100, 128 kbps and "Artist - Song, Live".
     * Fewer than seven fields, or a figure that is not a number, gives none().
     */
    @SuppressWarnings("deprecation")
    static StreamMetadata parse(String html) {
        // fromHtml strips the tags and decodes entities. The limit of 7 leaves any further commas
        // inside the last field, the song title.
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        // Example: "3,1,9" splits into three fields and gives none().
        if (fields.length < 7) {
            return StreamMetadata.none();
        }
        try {
            // Values go into a new instance, never into none(), so a NumberFormatException part
            // way through leaves the sentinel untouched. Field order follows the page: current
            // listeners come before status.
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.setSongTitle(fields[6].trim());
            return metadata;
        }
        catch (NumberFormatException e) {
            return StreamMetadata.none();
        }
    }
}
