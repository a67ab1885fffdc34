/*
 * Pairs a locale code with a localized string, used in lists by FieldInfo and ServerInfo to
 * translate labels, descriptions, names and about text.
 */
package zendatra.connectorcommon.common.infos;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains information about a field localization.
 *
 */
@XmlRootElement
public class LocalizationInfo {
    /**
     * Both fields stay null after the no-argument constructor until JAXB or a caller fills them.
     */
    public String locale;
    public String localizedString;

    /**
     * JAXB needs a non-argument constructor for serialization.
     */
    public LocalizationInfo() {
    }

    /**
     * Constructor that allows to set all fields at object creation.
     * @param locale Locale defining the language of the field, e.g. en
     * @param localizedString Localized label for the field
     */
    public LocalizationInfo(String locale, String localizedString) {
        this.locale = locale;
        this.localizedString = localizedString;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 166870 $";
    }
}
