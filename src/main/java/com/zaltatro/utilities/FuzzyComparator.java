/*
 * Declares an operation taking three objects and returning an object.
 */
package com.zaltatro.utilities;

public interface FuzzyComparator {
    Object fuzzyChoose(Object obj1, Object obj2, Object obj3);
    String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 66643 $";
}
