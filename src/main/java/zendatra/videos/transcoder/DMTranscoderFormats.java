/*
 * Lists the three transcode sizes, small, medium and large; each holds the format name from
 * DMTranscoderConstants that getFormat returns.
 */
package zendatra.videos.transcoder;

/*
 * DMTranscoderFormats Enum.
 * This enum return the list of transcode formats.
 *
 */
public enum DMTranscoderFormats {
    SMALL(DMTranscoderConstants.SMALL_FORMAT),
    MEDIUM(DMTranscoderConstants.MEDIUM_FORMAT),
    LARGE(DMTranscoderConstants.LARGE_FORMAT);

    private final String format;

    DMTranscoderFormats(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public static Object idcVersionInfo (Object fc) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }
}
