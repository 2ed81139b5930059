// Stand-in for Google's UMP consent SDK (not served): the error a consent call reports.
package com.google.android.ump;

/**
 * No code or message here, unlike the SDK's FormError.
 */
public class FormError {
    FormError() {
    }
}
