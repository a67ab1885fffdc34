/*
 * Plain data holder for one transcode candidate: the revision's dID, video name and extension, the
 * input file, the job, data, state, transcode and thumbnail folder paths, the three output files
 * and the thumbnail format.
 */
package zendatra.videos.transcoder;

/**
 * Class representing DMTranscoder Task.
 * This contains all the information related to the DMTranscoder candidate.
 *
 */
public class DMTranscoderState {

    /** The id of the content revision being transcoded. */
    public String dID;
    public String videoName;
    public String extension;
    public String inputFile;
    public String jobIdFolderPath;
    public String dataFolderPath;
    public String stateFolderPath;
    public String transcodeFolderPath;
    public String thumbnailFolderPath;

    public String outputFileSmall;
    public String outputFileMedium;
    public String outputFileLarge;

    public String thumbnailFormat;

    public static Object idcVersionInfo (Object fc) {
       return "releaseInfo=dev,releaseRevision=$Rev: 173156 $";
    }
}
