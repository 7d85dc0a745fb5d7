// Stand-in for Google UMP (User Messaging Platform).
package com.google.android.ump;

public class FormError {
}
