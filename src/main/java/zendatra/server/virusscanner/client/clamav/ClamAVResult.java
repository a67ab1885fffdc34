/*
 * Models the two scan outcomes as subclasses behind isOKResponse. A clean scan is the shared OK
 * instance, and a detection is a VirusDetected carrying the source description and a map of
 * scanned item to virus names. Callers test isOKResponse and cast a false result to VirusDetected,
 * which relies on VirusDetected being the only non-OK subclass here.
 */
package zendatra.server.virusscanner.client.clamav;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents the possible states that we support for ClamAV Scans and their results
 */
public abstract class ClamAVResult {
    /**
     * returns true if this result is an OK state result, false otherwise
     *
     * @return  boolean true if this result is an OK state result, false otherwise
     */
    public abstract boolean isOKResponse();

    /**
     * Represents when ClamAV reports an OK response to our submitted scan request.
     */
    public static final class OK extends ClamAVResult {
        /**
         * shared instance for the OK state result
         */
        public static final OK INSTANCE = new OK();

        /* (non-Javadoc)
         * @see zendatra.server.virusscanner.client.clamav.ClamAVResult#isOKResponse()
         */
        @Override
        public boolean isOKResponse() {
            // OK overrides neither equals nor hashCode, so comparisons use identity and only the
            // shared INSTANCE compares equal to itself.
            return true;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        @SuppressWarnings("synthetic-access")
        public String toString() {
            // The same fixed text for every OK result.
            return "ClamAVResult.OK";
        }
    }

    /**
     * Represents when ClamAV reports a detection of 1 or more viruses for our submitted scan request
     */
    public static final class VirusDetected extends ClamAVResult {
        private final String sourceDescription;
        /**
         * Keys are names of scanned items, with "stream" used for streamed content, and each maps
         * to the list of virus names found in that item.
         */
        private final Map<String, List<String>> virusMap;

        /**
         * contruct our instance
         *
         * @param sourceDescription descriptive name of the content that was scanned when viruses were found
         * @param foundViruses map/hahstable of viruses detected mapped to the content that was scanned when the viruses were detected
         */
        public VirusDetected(final String sourceDescription, final Map<String, List<String>> foundViruses) {
            super();
            this.sourceDescription = sourceDescription;
            // The map is stored by reference, not copied, so later changes to the caller's map
            // show through this result.
            this.virusMap = foundViruses;
        }

        /* (non-Javadoc)
         * @see zendatra.server.virusscanner.client.clamav.ClamAVResult#isOKResponse()
         */
        @Override
        public boolean isOKResponse() {
            return false;
        }

        /**
         * gets the descriptive name of the content that was scanned when viruses were found
         *
         * @return the source description, may be null
         */
        public String getSourceDescription() {
            return this.sourceDescription;
        }

        /**
         * gets the Map/Hashtable of viruses detected mapped to the content that was scanned when viruses were detected.
         * @return the map of found viruses
         */
        public Map<String, List<String>> getFoundViruses() {
            return this.virusMap;
        }

        /**
         * gets the first virus detect for the standard stream indicator value - "stream"
         * @return the first virus name, or null if there is none
         */
        public String getStreamVirus0() {
            // Stays null when the map is null, has no "stream" key, or holds a null or empty list
            // for it.
            String virus = null;

            if ((this.virusMap != null) && this.virusMap.containsKey("stream")) {
                List<String> list = this.virusMap.get("stream");
                if ((list != null) && !list.isEmpty()) {
                    // Only the first name is returned, even when the list holds several.
                    virus = list.get(0);
                }
            }

            return virus;

        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {

            // When "stream" is the only key, just the names are shown, such as [A, B]. Any other
            // map prints in full, such as {a.zip=[A], b.doc=[B]}.
            String virusDetails = this.virusMap.containsKey("stream") && (this.virusMap.size() == 1) ? Arrays.toString(this.virusMap.get("stream").toArray()) : this.virusMap.toString();


            // With a description of "upload" the text reads "ClamAVResult.VirusDetected :- upload
            // : [A]"; without one, the " : upload" part is left out.
            return this.sourceDescription == null ? String.format("ClamAVResult.VirusDetected :- %s",
                    virusDetails) : String.format("ClamAVResult.VirusDetected :- %s : %s", this.sourceDescription, virusDetails);
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Hashes the map only, matching equals so that equal results hash alike.
            return this.virusMap != null ? this.virusMap.hashCode() : 0;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object object) {
            if (this == object) {
                return true;
            } else if (object instanceof ClamAVResult.VirusDetected) {
                ClamAVResult.VirusDetected virusFound = (ClamAVResult.VirusDetected)object;
                // The source description is ignored, so two results with the same virus map but
                // different descriptions are equal.
                return Objects.equals(this.virusMap, virusFound.virusMap);

            } else {
                return false;
            }

        }
    }

}
