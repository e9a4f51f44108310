package app.safetynet.client.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text helpers shared by the device payload and the validation server connection.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * ISO 8601 in UTC, for example "2026-12-17T15:19:09Z". A null date gives null.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // Six decimals with a dot whatever the default locale, for example "52.520008".
    public static String formatDecimal(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    public static String nullSafe(String value) {
        return value == null ? "" : value;
    }

    // The PEM or DER text of a certificate as a stream.
    public static InputStream openStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isHttp(String url) {
        return url != null && url.toLowerCase(Locale.US).startsWith("http:");
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
