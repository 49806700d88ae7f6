/*
 * Contract for building name and security label output of type T from a context and template
 * parameters.
 */
package com.elrinix.checkins.labelprinting.printers.brother;

import android.content.Context;

import java.util.Map;

public interface LabelDataGenerator<T> {
    T createNameLabelData(Context context, Map<String, String> templateParams);
    T createSecurityLabelData(Context context, Map<String, String> templateParams);
}
