/*
 * Stand-in for the com.thin.downloadmanager library, which no registry here serves: a retry
 * policy that the download manager takes and does not use; a failed download is reported at once.
 */
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
}
