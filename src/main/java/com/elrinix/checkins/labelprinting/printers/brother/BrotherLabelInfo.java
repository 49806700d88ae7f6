/*
 * Maps a Brother label-type code, held as a decimal string, to a display name and a size
 * description. The known codes are the ordinals of four LabelInfo.QL700 constants, so setLabelCode
 * must be given one of these before getName or getDetails is called; any other number gives the
 * unsupported name and empty details.
 */
package com.elrinix.checkins.labelprinting.printers.brother;

import com.brother.ptouch.sdk.LabelInfo;
import com.elrinix.checkins.labelprinting.PCOLabelInfo;

public class BrotherLabelInfo implements PCOLabelInfo {

    private static final String DK_2205_NAME = "DK-2205";
    private static final String DK_2251_NAME = "DK-2251";
    private static final String DK_1234_NAME = "DK-1234";
    private static final String DK_1202_NAME = "DK-1202";
    private static final String UNSUPPORTED_NAME = "Unsupported or No Labels Loaded";

    private static final String DK_2205_DETAILS = "62 mm Continuous";
    private static final String DK_2251_DETAILS = "62 mm Black/Red Continuous";
    private static final String DK_1234_DETAILS = "60 mm x 86 mm";
    private static final String DK_1202_DETAILS = "62 mm x 100 mm";
    private static final String UNSUPPORTED_DETAILS = "";

    /**
     * These are enum positions, so they follow the declaration order of the SDK's QL700 enum
     * rather than fixed numbers.
     */
    private static final int DK_2205_CODE = LabelInfo.QL700.W62.ordinal();
    private static final int DK_2251_CODE = LabelInfo.QL700.W62RB.ordinal();
    private static final int DK_1234_CODE = LabelInfo.QL700.W60H86.ordinal();
    private static final int DK_1202_CODE = LabelInfo.QL700.W62H100.ordinal();

    /**
     * Null until setLabelCode is called; Integer.valueOf throws NumberFormatException for null or
     * non-numeric text.
     */
    private String labelCode;

    @Override
    public String getName() {
        int brotherCode = Integer.valueOf(labelCode);
        if (brotherCode == DK_2205_CODE) { // 2205
            return DK_2205_NAME;
        } else if (brotherCode == DK_2251_CODE) {
            return DK_2251_NAME;
        } else if (brotherCode == DK_1234_CODE) {
            return DK_1234_NAME;
        } else if (brotherCode == DK_1202_CODE) {
            return DK_1202_NAME;
        } else {
            return UNSUPPORTED_NAME;
        }
    }

    @Override
    public String getDetails() {
        int brotherCode = Integer.valueOf(labelCode);
        if (brotherCode == DK_2205_CODE) { // 2205
            return DK_2205_DETAILS;
        } else if (brotherCode == DK_2251_CODE) {
            return DK_2251_DETAILS;
        } else if (brotherCode == DK_1234_CODE) {
            return DK_1234_DETAILS;
        } else if (brotherCode == DK_1202_CODE) {
            return DK_1202_DETAILS;
        } else {
            return UNSUPPORTED_DETAILS;
        }
    }

    /**
     * Returns the string exactly as it was set, without parsing it.
     */
    @Override
    public String getCode() {
        return labelCode;
    }

    public void setLabelCode(String labelCode) {
        this.labelCode = labelCode;
    }


    @Override
    public String toString() {
        return "BrotherLabelInfo{" +
                "labelCode='" + labelCode + '\'' +
                '}';
    }
}
