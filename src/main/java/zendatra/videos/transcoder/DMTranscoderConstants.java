/*
 * Holds the shared string and number settings of the transcoder component: trace and directory
 * names, template names, the configuration keys for the transcode server host and thumbnail
 * format, URI paths, HTTP method names, output sizes and polling delays. Every field is public
 * static and not final, so any code in the process can reassign one, and every later reader then
 * sees the new value.
 */
package zendatra.videos.transcoder;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 *Digital Media Transcoder Constants class.*/
public class DMTranscoderConstants {

    //hold list of extensions supported by the transcoder
    public static String supportedExtensionsList = "mp4,mov,mkv,m4v,flv,avi,3gp,webm,mpg,mpeg,3g2,wmv,asf,swf,vob,divx,ogv,mxf";

    //DMTranscoder specific constants
    public static String DMTRANSCODER_COMPONENT_NAME = "DigitalMediaTranscoder";
    public static String DMTRANSCODER_TRACE = "dmtranscoder";
    /**
     * Same text as DMTRANSCODER_TRACE, but used as the folder name under the application data
     * directory where DMTranscoderLockManager keeps one lock folder per dID.
     */
    public static String DMTRANSCODER = "dmtranscoder";
    public static String THUMBNAIL = "thumbnail";
    public static String DMTRANSCODER_TEMPLATE_DIRECTORY = "transcodeJsons";
    public static String DMTRANSCODER_STANDARD_TRANSCODE_TEMPLATE = "dm-standard-transcode-template";
    public static String DMTRANSCODER_STANDARD_THUMBNAIL_TEMPLATE = "dm-standard-thumbnail-template";
    /**
     * Folder under the server temporary directory where downloadVideo saves input files, laid out
     * as dm-transcoder-shared-storage-root/<dID>/data/<dID>.<ext>.
     */
    public static String DMTRANSCODER_ROOT_DIRECTORY = "dm-transcoder-shared-storage-root";
    public static String TRANSODER_SERVER_HOST_NAME = "DMTranscodeServer";
    /**
     * Fallback used by the endpoint builders when the DMTranscodeServer environment value is null
     * or blank; its trailing slash matters because the URI paths are appended with no separator.
     */
    public static String TRANSODER_SERVER_DEFAULT_IP = "http://127.0.0.1:21300/";

    public static String THUMBNAIL_DEFAULT_FORMAT = "jpg";

    //transcoder directory names within sharedcstorage root of transcoder
    public static String DMTRANSCODER_DATA_DIRECTORY = "data";
    public static String DMTRANSCODER_STATE_DIRECTORY = "state";
    public static String DMTRANSCODER_TRANSCODE_DIRECTORY = "transcode";
    public static String DMTRANSCODER_THUMBNAIL_DIRECTORY = "thumbnail";
    public static String SMALL_FORMAT = "small";
    public static String MEDIUM_FORMAT = "medium";
    public static String LARGE_FORMAT = "large";
    public static String EXTENSION_MP4 = "mp4";

    public static String TRANSCODED_SMALL_OUTPUT_PREFIX = "output" + File.separator + SMALL_FORMAT;
    public static String TRANSCODED_MEDIUM_OUTPUT_PREFIX = "output" +  File.separator + MEDIUM_FORMAT;
    public static String TRANSCODED_LARGE_OUTPUT_PREFIX = "output" + File.separator + LARGE_FORMAT;

    public static String TRANSCODE_URI = "transcode/mediaWorkflows";
    public static String THUMBNAIL_URI = "thumbnail/mediaWorkflows";
    public static String JSON_EXTENSION = ".json";
    public static String THUMBNAIL_FORMAT = "thumbnailFormat";
    public static String VIDEO_RENDTION = "videorendition";
    public static String UTF_8 = StandardCharsets.UTF_8.name();
    public static String POST_METHOD = "POST";
    public static String GET_METHOD = "GET";

    public static int DMTRANSCODER_SMALL_DIMENSION = 480;
    public static int DMTRANSCODER_MEDIUM_DIMENSION = 720;
    public static int DMTRANSCODER_LARGE_DIMENSION = 1080;

    public static int THUMBNAIL_WIDTH = 100;
    public static int MAX_ATTEMPTS = 20;
    /**
     * Starting wait between status polls in pollStatusApiEndpoint, which doubles it after each
     * poll up to ten minutes.
     */
    public static int DELAY_MILLIS = 500;

    public static String INTERVAL_DAYS = "7";

    public static Object idcVersionInfo (Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 173978 $";
    }
}
