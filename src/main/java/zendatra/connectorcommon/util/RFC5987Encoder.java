/*
 * Builds the value of a Content-Disposition parameter for names that may hold characters outside
 * ASCII: the quoted plain form, in which every character that is not printable ASCII, a quote or
 * a backslash becomes '_', followed by the RFC 5987 extended form key*=UTF-8''percent-encoded.
 */
package zendatra.connectorcommon.util;

import java.nio.charset.StandardCharsets;

/**
 * Encodes header parameter values as RFC 5987 describes.
 *
 */
public final class RFC5987Encoder
{
    /** The characters RFC 5987 lets stand unencoded (attr-char), besides letters and digits. */
    private static final String ATTR_CHARS = "!#$&+-.^_`|~";

    private RFC5987Encoder()
    {
    }

    /**
     * For key "filename" and value "naïve.txt" returns
     * "na_ve.txt"; filename*=UTF-8''na%C3%AFve.txt
     */
    public static String encodeKeyAndValue(String key, String value)
    {
        StringBuilder plain = new StringBuilder("\"");
        for (char c : value.toCharArray())
        {
            plain.append((c < 0x20 || c > 0x7e || c == '"' || c == '\\') ? '_' : c);
        }
        plain.append("\"; ").append(key).append("*=UTF-8''");
        for (byte b : value.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char)(b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || ATTR_CHARS.indexOf(c) >= 0)
            {
                plain.append(c);
            }
            else
            {
                plain.append(String.format("%%%02X", b & 0xff));
            }
        }
        return plain.toString();
    }
}
