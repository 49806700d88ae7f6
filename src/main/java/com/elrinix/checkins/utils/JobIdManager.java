/*
 * Builds a job id by shifting the job type above the low 15 bits and putting the object id in
 * those bits.
 */
package com.elrinix.checkins.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class JobIdManager {
    public static final int DEFAULT_OBJECT_ID = 0x01;
    private static final int JOB_TYPE_SHIFTS = 15;

    @Retention(RetentionPolicy.SOURCE)
    public @interface JobType {
    }

    public static final int JOB_TYPE_BARCODE_SCANNER_INITIALIZATION = 0x01;

    public static int getJobId(@JobType int jobType, int objectId) {
        // objectId must be from 1 to 32767, so it fits below the type bits. For example, type 1
        // with object 1 gives 32768 + 1 = 32769.
        if (objectId <= 0 || objectId >= 1 << JOB_TYPE_SHIFTS) {
            throw new IllegalArgumentException(
                    String.format("objectId %s must be between %s and %s",
                            objectId, 0, 1 << JOB_TYPE_SHIFTS));
        }
        return (jobType << JOB_TYPE_SHIFTS) + objectId;
    }
}
