/*
 * Renders check-in labels as bitmaps drawn on an Android Canvas: a 1000x620 name label and a
 * 620x480 security label, each returned in a PrintData with a print quantity. Both methods read
 * template values through getParameter, which turns missing keys into empty strings. They place
 * text rows at fixed fractions of the label height and cut each row with Paint.breakText to the
 * width given by leftBorder, leftContentWidth or fullContentWidth. The name label's layout changes
 * with whether a security code and a check-in number are present. The security label also encodes
 * the code as a Code 128 barcode through ZXing. The shield image is decoded on the first name
 * label and kept in a field for later calls.
 */
package com.elrinix.checkins.labelprinting.printers.brother;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.elrinix.checkins.R;
import com.elrinix.checkins.labelprinting.PCOLabelPrinter;

import java.util.EnumMap;
import java.util.Map;

public class BrotherLabelDataGenerator implements LabelDataGenerator<BrotherLabelDataGenerator.PrintData> {

    /**
     * Used for the label canvases, the shield and the barcode; RGB_565 has no alpha channel, so
     * each canvas is filled with WHITE before anything is drawn on it.
     */
    private static final Bitmap.Config DEFAULT_BITMAP_CONFIG =
            Bitmap.Config.RGB_565;

    /**
     * Passed to ZXing as the character-set hint when the security code is encoded.
     */
    private static final String BARCODE_ENCODING = "UTF-8";

    /**
     * Opaque ARGB colors shared by the paints and the barcode pixel loop.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Label sizes in pixels; most positions below are fractions of these, but text sizes, paddings
     * and corner radii are fixed pixel values and do not scale with them.
     */
    private static final int NAME_LABEL_WIDTH = 1000;
    private static final int NAME_LABEL_HEIGHT = 620;

    private static final int SECURITY_LABEL_WIDTH = 620;
    private static final int SECURITY_LABEL_HEIGHT = 480;

    /**
     * Also the vertical step between security-code characters on the name label, so each character
     * gets a 90-pixel row.
     */
    private static final int SECURITY_LABEL_FONT_SIZE = 90;

    /**
     * Fractions of the name-label height where the three horizontal rules sit: at 620 pixels they
     * fall at y=248, 387.5 and 527, and the text rows are placed between them.
     */
    private static final float TOP_LINE_FRACTION = 0.4f;
    private static final float MIDDLE_LINE_FRACTION = 0.625f;
    private static final float LOWER_LINE_FRACTION = 0.85f;


    private static final float LINE_STROKE_WIDTH = 4.0f;

    /**
     * Decoded at half resolution on first use and reused by later name labels from the same
     * instance.
     */
    private Bitmap shieldBitmap;

    @Override
    public PrintData createNameLabelData(Context context, Map<String, String> templateParams) {
        // An absent value counts as empty, and either flag narrows the text area and moves the
        // boxes drawn on the right.
        boolean noSecurityCode = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_SECURITY_CODE).equals("");
        boolean noCheckInNumber = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_CHECK_IN_NUMBER).equals("");

        // The shield is decoded even when no security code will be drawn, so the first call always
        // reads the resource.
        if (shieldBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension of the decoded image.
            options.inSampleSize = 2;
            options.inPreferredConfig = DEFAULT_BITMAP_CONFIG;
            shieldBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.label_shield_small,
                    options);
        }
        Bitmap printBitmap = Bitmap.createBitmap(NAME_LABEL_WIDTH, NAME_LABEL_HEIGHT, DEFAULT_BITMAP_CONFIG);
        Canvas canvas = new Canvas(printBitmap);

        // The rectangle starts at 0,0, so width() and height() equal the label size and left and
        // top are zero.
        Rect availableSpace = new Rect(0, 0, NAME_LABEL_WIDTH, NAME_LABEL_HEIGHT);


        // fill background white
        canvas.drawColor(WHITE);

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(LINE_STROKE_WIDTH);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(BLACK);


        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(BLACK);

        // first name, leaving room for the check in number
        String firstName = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_FIRST_NAME);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(120f);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Rect firstNameBounds = new Rect();
        textPaint.getTextBounds(firstName, 0, firstName.length(), firstNameBounds);
        int checkInMaxWidth = 0;
        if (!noCheckInNumber) {
            // Reserves 14% of the width, 140 pixels, for the check-in number box on the first-name
            // row.
            checkInMaxWidth = (int) (availableSpace.width() * .14);
        }
        // breakText returns how many characters fit in the given width: with a security code and a
        // check-in number that is 700 - 50 - 140 = 510 pixels, and without either it is 950 - 50 =
        // 900.
        int broken = textPaint.breakText(firstName, true, leftContentWidth(availableSpace, noSecurityCode) - leftBorder(availableSpace) -
                        checkInMaxWidth,
                null);
        // The baseline is the top border (31) plus the measured text height, so the top of the
        // glyphs lands near the border.
        canvas.drawText(firstName.substring(0, broken),
                leftBorder(availableSpace),
                topBorder(availableSpace) + firstNameBounds.height(),
                textPaint);

        // last name
        String lastName = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_LAST_NAME);
        textPaint.setTextSize(80f);

        Rect lastNameBounds = new Rect();
        textPaint.getTextBounds(lastName, 0, lastName.length(), lastNameBounds);

        // This row does not subtract the check-in allowance; that box ends at y=112, above this
        // row.
        broken = textPaint.breakText(lastName, true, leftContentWidth(availableSpace, noSecurityCode) - leftBorder(availableSpace), null);
        // Centres the last name in the gap between the first name and the top rule: if the first
        // name is 90 pixels tall, the gap runs from 121 to 248, its middle is 248 - 63.5 = 184.5,
        // and adding half the last-name height gives the baseline.
        canvas.drawText(lastName.substring(0, broken),
                leftBorder(availableSpace),
                // bottom of first line plus half of empty space
                availableSpace.height() * TOP_LINE_FRACTION -
                        (
                                availableSpace.height() * TOP_LINE_FRACTION -
                                        firstNameBounds.height() -
                                        topBorder(availableSpace)) / 2
                        + lastNameBounds.height() / 2f,
                textPaint);


        // The rules run from x=50 to leftContentWidth, which is 950 or 700 depending on whether a
        // security code is present.
        canvas.drawLine(leftBorder(availableSpace),
                availableSpace.height() * TOP_LINE_FRACTION,
                leftContentWidth(availableSpace, noSecurityCode),
                availableSpace.height() * TOP_LINE_FRACTION, linePaint);

        canvas.drawLine(leftBorder(availableSpace),
                availableSpace.height() * MIDDLE_LINE_FRACTION,
                leftContentWidth(availableSpace, noSecurityCode),
                availableSpace.height() * MIDDLE_LINE_FRACTION, linePaint);

        canvas.drawLine(leftBorder(availableSpace),
                availableSpace.height() * LOWER_LINE_FRACTION,
                leftContentWidth(availableSpace, noSecurityCode),
                availableSpace.height() * LOWER_LINE_FRACTION, linePaint);

        String location = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_LOCATION_NAME);

        textPaint.setTextSize(40f);
        // A null typeface drops the bold style set for the names, so the rows that follow use the
        // default face.
        textPaint.setTypeface(null);
        Rect locationBounds = new Rect();
        textPaint.getTextBounds(location, 0, location.length(), locationBounds);

        // Location and date take two rows between the top and middle rules, at about y=290 and
        // y=339, each shifted down by half its measured height so the text sits roughly centred on
        // the row.
        canvas.drawText(location.substring(0, textPaint.breakText(location, true,
                        leftContentWidth(availableSpace, noSecurityCode) - leftBorder(availableSpace), null)),
                leftBorder(availableSpace),
                availableSpace.height() * .4675f
                        + locationBounds.height() / 2f, textPaint
        );

        String date = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_DATE);
        Rect dateBounds = new Rect();
        textPaint.getTextBounds(date, 0, date.length(), dateBounds);
        broken = textPaint.breakText(date, true,
                leftContentWidth(availableSpace, noSecurityCode) - leftBorder(availableSpace), null);

        canvas.drawText(date.substring(0, broken),
                leftBorder(availableSpace),
                availableSpace.height() * .54625f
                        + dateBounds.height() / 2f, textPaint);

        String checkedInByPhone = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_CHECKED_IN_BY_PHONE);

        // The phone text is right-aligned at the content's right edge and drawn in full; its width
        // is then subtracted from the width allowed for the checked-in-by name on the same
        // baseline (y=573.5), so the two texts do not overlap.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(30f);
        Rect checkedInByPhoneBounds = new Rect();
        textPaint.getTextBounds(checkedInByPhone, 0, checkedInByPhone.length(), checkedInByPhoneBounds);
        canvas.drawText(checkedInByPhone,
                leftContentWidth(availableSpace, noSecurityCode),
                availableSpace.height() * .925f, textPaint);

        String checkedInBy = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_CHECKED_IN_BY);


        // Only the alignment is reset here; the 30-pixel size stays for the checked-in-by, answers
        // and medical rows.
        textPaint.setTextAlign(Paint.Align.LEFT);

        canvas.drawText(checkedInBy.substring(0, textPaint.breakText(checkedInBy, true,
                leftContentWidth(availableSpace, noSecurityCode) - checkedInByPhoneBounds.width()
                        - leftBorder(availableSpace), null)),
                leftBorder(availableSpace),
                availableSpace.height() * .925f, textPaint);

        // Answers and medical notes fill the rows between the middle and lower rules, at about
        // y=429 and y=478.
        String answers = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_ANSWERS);
        Rect answersBounds = new Rect();
        textPaint.getTextBounds(answers, 0, answers.length(), answersBounds);

        canvas.drawText(answers.substring(0,
                        textPaint.breakText(answers, true, leftContentWidth(availableSpace, noSecurityCode) -
                                leftBorder(availableSpace), null)),
                leftBorder(availableSpace),
                availableSpace.height() * .6925f + answersBounds.height() / 2f, textPaint
        );

        String medicalNotes = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_MEDICAL);

        Rect medicalNotesBounds = new Rect();
        textPaint.getTextBounds(medicalNotes, 0, medicalNotes.length(), medicalNotesBounds);

        canvas.drawText(medicalNotes.substring(0,
                        textPaint.breakText(medicalNotes, true, leftContentWidth(availableSpace, noSecurityCode) -
                                leftBorder(availableSpace), null)),
                leftBorder(availableSpace),
                availableSpace.height() * .77125f + medicalNotesBounds.height() / 2f, textPaint
        );


        // The security panel spans x 750 to 950 and y 31 to 589, to the right of
        // leftContentWidth's 700-pixel edge.
        if (!noSecurityCode) {
            float securityCodeBoxLeft = availableSpace.left + (int) (availableSpace.width() * .75f);
            float securityCodeBoxTop = availableSpace.top + (int) (availableSpace.height() * .05f);
            float securityCodeBoxRight = availableSpace.right - (int) (availableSpace.width() * .05f);
            float securityCodeBoxBottom = availableSpace.bottom - (int) (availableSpace.height() * .05f);
            RectF securityCodeBox = new RectF(securityCodeBoxLeft, securityCodeBoxTop, securityCodeBoxRight, securityCodeBoxBottom);

            Paint securityCodeBoxPaint = new Paint();
            securityCodeBoxPaint.setStyle(Paint.Style.FILL);
            securityCodeBoxPaint.setColor(BLACK);
            securityCodeBoxPaint.setAntiAlias(true);

            canvas.drawRoundRect(
                    securityCodeBox,
                    20,
                    20,
                    securityCodeBoxPaint);

            Matrix shieldMatrix = new Matrix();
            RectF fitRect = new RectF();
            // Fits the shield into the panel's lower third: x 790 to 910, y from about 407.65 to
            // 573.25.
            fitRect.set(securityCodeBox.left + securityCodeBox.width() * .2f, securityCodeBox.top + securityCodeBox.height() * .675f,
                    securityCodeBox.right - securityCodeBox.width() * .2f,
                    securityCodeBox.bottom - 15.75f);
            RectF src = new RectF(0, 0, shieldBitmap.getWidth(), shieldBitmap.getHeight());
            // CENTER keeps the image's aspect ratio and centres it within fitRect.
            shieldMatrix.setRectToRect(src, fitRect, Matrix.ScaleToFit.CENTER);

            Paint shieldPaint = new Paint();
            shieldPaint.setFilterBitmap(true);
            shieldPaint.setAntiAlias(true);
            canvas.drawBitmap(shieldBitmap, shieldMatrix, shieldPaint);


            // textPaint is reused, and these settings stay for the rest of the method, so the
            // check-in number below resets align, size and color.
            textPaint.setTextSize(SECURITY_LABEL_FONT_SIZE);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(WHITE);


            String securityCode = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_SECURITY_CODE);
            // The characters are drawn one at a time so that they can be stacked in a column.
            char[] securityCodeChars = securityCode.toCharArray();
            Rect charBounds = new Rect();
            RectF paddedCharBounds = new RectF();
            int padding = 5;
            float roundedRectRadius = 10;
            // The first character row starts 27 pixels (0.3 of the font size) below the panel top.
            float charSpacingOffset = SECURITY_LABEL_FONT_SIZE * .3f;
            // security code drawn vertically, one character per row
            for (int i = 0; i < securityCodeChars.length; i++) {
                // The bounds are relative to the baseline, so top is negative; only the width and
                // height matter after the rectangle is moved.
                textPaint.getTextBounds(securityCodeChars, i, 1, charBounds);
                paddedCharBounds.set(charBounds.left - padding, charBounds.top - padding, charBounds.right + padding,
                        charBounds.bottom + padding);
                // Moves the padded rectangle so it is centred horizontally in the panel with its
                // top just above the panel top, then shifts it down by 27 + i*90 to reach row i.
                paddedCharBounds.offsetTo(
                        (int) (securityCodeBox.left + (securityCodeBox.right - securityCodeBox.left) / 2f - paddedCharBounds.width() / 2f),
                        (int) securityCodeBox.top - padding);
                paddedCharBounds.offset(0f, (int) (charSpacingOffset + i * SECURITY_LABEL_FONT_SIZE));

                // Drawn with the panel's black paint, behind the white character.
                canvas.drawRoundRect(paddedCharBounds, roundedRectRadius, roundedRectRadius, securityCodeBoxPaint);

                // The baseline for row i is panel top + i*90 + 27 + character height; for i=0 and
                // a 64-pixel glyph that is 31 + 27 + 64 = 122.
                canvas.drawText(securityCodeChars, i, 1,
                        securityCodeBox.left + (securityCodeBox.right - securityCodeBox.left) / 2f,
                        securityCodeBox.top + i * SECURITY_LABEL_FONT_SIZE + charSpacingOffset +
                                charBounds.height(), textPaint);
            }
        }

        // Without a security code the box spans x 830 to 950; with one it spans x 610 to 740, left
        // of the panel. In both cases it spans y 31 to 112.
        if (!noCheckInNumber) {
            float checkInNumberBoxLeft;

            if (noSecurityCode) {
                checkInNumberBoxLeft = availableSpace.left + (int) (availableSpace.width() * .83f);
            } else {
                checkInNumberBoxLeft = availableSpace.left + (int) (availableSpace.width() * .61f);
            }

            float checkInNumberBoxTop = availableSpace.top + (int) (availableSpace.height() * .05f);
            float checkInNumberBoxRight;
            if (noSecurityCode) {
                checkInNumberBoxRight = availableSpace.right - (int) (availableSpace.width() * .05f);
            } else {
                checkInNumberBoxRight = availableSpace.right - (int) (availableSpace.width() * .26f);
            }
            float checkInNumberBoxBottom = availableSpace.bottom - (int) (availableSpace.height() * .82f);
            RectF checkInNumberBox = new RectF(checkInNumberBoxLeft, checkInNumberBoxTop, checkInNumberBoxRight, checkInNumberBoxBottom);

            Paint checkInNumberBoxPaint = new Paint();
            checkInNumberBoxPaint.setStyle(Paint.Style.FILL);
            checkInNumberBoxPaint.setColor(Color.GRAY);
            checkInNumberBoxPaint.setAntiAlias(true);

            canvas.drawRoundRect(
                    checkInNumberBox,
                    10,
                    10,
                    checkInNumberBoxPaint);

            String checkInNumber = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_CHECK_IN_NUMBER);

            // Alignment, size and color are set again because the security block may have changed
            // them; the typeface is left as it is, so the number is bold only when that block ran.
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(40f);
            textPaint.setColor(WHITE);

            Rect checkInNumberBounds = new Rect();
            textPaint.getTextBounds(checkInNumber, 0, checkInNumber.length(), checkInNumberBounds);
            // Centres the text in the box: without a security code the box is 81 pixels tall, so a
            // 30-pixel-tall number gets its baseline at 112 - 25.5 = 86.5.
            canvas.drawText(checkInNumber, checkInNumberBox.left + (checkInNumberBox.width() - checkInNumberBounds.width()) / 2, checkInNumberBox.bottom - (checkInNumberBox.height() - checkInNumberBounds.height()) / 2, textPaint);
        }

        // An empty or non-numeric quantity gives 1; any other integer, including zero or a
        // negative one, is used as it is.
        int quantity = 1;
        if (!"".equals(getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_QUANTITY))) {
            try {
                quantity = Integer.valueOf(getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_QUANTITY));
            } catch (NumberFormatException nfe) {
                quantity = 1;
            }
        }

        return new PrintData(quantity, printBitmap);
    }

    /**
     * Draws date, number list, security code, barcode and pickup message from top to bottom; it
     * does not use the context.
     */
    @Override
    public PrintData createSecurityLabelData(Context context, Map<String, String> templateParams) {
        Bitmap printBitmap = Bitmap.createBitmap(SECURITY_LABEL_WIDTH, SECURITY_LABEL_HEIGHT, DEFAULT_BITMAP_CONFIG);
        Canvas canvas = new Canvas(printBitmap);

        Rect availableSpace = new Rect(0, 0, SECURITY_LABEL_WIDTH, SECURITY_LABEL_HEIGHT);

        // fill background white
        canvas.drawColor(WHITE);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(BLACK);

        String date = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_DATE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(50f);
        Rect dateBounds = new Rect();
        textPaint.getTextBounds(date, 0, date.length(), dateBounds);
        // The full content width on this label is 620 - 2*31 = 558 pixels.
        int dateBroken = textPaint.breakText(date, true, fullContentWidth(availableSpace), null);
        canvas.drawText(
                date.substring(0, dateBroken),
                availableSpace.centerX(),
                topBorder(availableSpace) + dateBounds.height() / 2f,
                textPaint
        );

        String numberList = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_NUMBER_LIST);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40f);
        Rect numListBounds = new Rect();
        textPaint.getTextBounds(numberList, 0, numberList.length(), numListBounds);
        int numberListBroken = textPaint.breakText(numberList, true, fullContentWidth(availableSpace), null);
        // If the whole list fits, it is drawn as one centred line at y = 96 plus half the date
        // height.
        if (numberListBroken == numberList.length()) {

            canvas.drawText(
                    numberList.substring(0, numberListBroken),
                    availableSpace.centerX(),
                    topBorder(availableSpace) + availableSpace.height() * .15f + dateBounds.height() / 2f,
                    textPaint
            );
        } else {
            // split onto two lines, at the last space if there is one
            String from = numberList.substring(0, numberListBroken);
            String remain;
            // If there is no space, or the only space is at index 0, the break falls where
            // breakText stopped; otherwise it falls at the last space, and the second part starts
            // with that space.
            int split = from.lastIndexOf(" ");
            if (split <= 0) {
                remain = numberList.substring(numberListBroken, numberList.length());
            } else {
                from = numberList.substring(0, split);
                remain = numberList.substring(split, numberList.length());
            }
            canvas.drawText(
                    from,
                    availableSpace.centerX(),
                    topBorder(availableSpace) + availableSpace.height() * .11f + dateBounds.height() / 2f,
                    textPaint
            );
            // The second part is cut again by breakText, so any text beyond two lines is not
            // drawn; the two lines sit at about y=76.8 and y=120 plus half the date height.
            canvas.drawText(
                    remain.substring(0, textPaint.breakText(remain, true, fullContentWidth(availableSpace), null)),
                    availableSpace.centerX(),
                    topBorder(availableSpace) + availableSpace.height() * .2f + dateBounds.height() / 2f,
                    textPaint);
        }


        // The black code box spans x 31 to 589 and y 168 to 312.
        float securityCodeBoxLeft = availableSpace.left + leftBorder(availableSpace);
        float securityCodeBoxTop = availableSpace.top + topBorder(availableSpace) + availableSpace.height() * .3f;
        float securityCodeBoxRight = availableSpace.right - (int) (availableSpace.width() * .05f);
        float securityCodeBoxBottom = availableSpace.top + (int) (availableSpace.height() * .65f);
        RectF securityCodeBox = new RectF(securityCodeBoxLeft, securityCodeBoxTop, securityCodeBoxRight, securityCodeBoxBottom);

        Paint securityCodeBoxPaint = new Paint();
        securityCodeBoxPaint.setStyle(Paint.Style.FILL);
        securityCodeBoxPaint.setColor(BLACK);
        securityCodeBoxPaint.setAntiAlias(true);

        canvas.drawRoundRect(
                securityCodeBox,
                20,
                20,
                securityCodeBoxPaint);

        String securityCode = getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_SECURITY_CODE);
        textPaint.setTextSize(100f);
        textPaint.setColor(WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Rect securityCodeBounds = new Rect();
        textPaint.getTextBounds(securityCode, 0, securityCode.length(), securityCodeBounds);
        // CENTER alignment set for the number list is still in effect, so the code is centred
        // horizontally and its baseline sits half its height below the box's middle (y=240).
        canvas.drawText(securityCode, availableSpace.centerX(), securityCodeBox.centerY() + securityCodeBounds.height() / 2f, textPaint);

        Bitmap barcodeBitmap = null;
        // A WriterException or a null result leaves barcodeBitmap null, and the label is returned
        // without a barcode.
        try {
            barcodeBitmap = encodeAsBarcodeBitmap(
                    securityCode,
                    BarcodeFormat.CODE_128,
                    (int) fullContentWidth(availableSpace),
                    (int) (availableSpace.height() * .24f));
        } catch (WriterException e) {
            e.printStackTrace();
        }

        if (barcodeBitmap != null) {
            // Drawn at x=31, y=345.6, so a 115-pixel-tall barcode reaches about y=460.6, past the
            // message baseline.
            canvas.drawBitmap(barcodeBitmap, leftBorder(availableSpace), availableSpace.height() * .72f, null);
        }

        textPaint.setTextSize(24f);
        textPaint.setColor(BLACK);
        Rect pickupTextBounds = new Rect();
        String retainForPickup = PCOLabelPrinter.SECURITY_LABEL_MESSAGE;
        textPaint.getTextBounds(retainForPickup, 0, retainForPickup.length(), pickupTextBounds);
        // Moves the measured bounds, which are relative to the baseline, to the message's centred
        // position with its baseline at y=456.
        pickupTextBounds.offset((int) ((availableSpace.width() - pickupTextBounds.width()) / 2f), (int) (availableSpace.height() * .95f));
        // The 5-pixel white patch clears the lower bars of the barcode behind the message before
        // the text is drawn.
        Rect bWhiteRect = new Rect(pickupTextBounds.left - 5, pickupTextBounds.top - 5, pickupTextBounds.right + 5, pickupTextBounds.bottom + 5);
        // The black box is already drawn, so recoloring securityCodeBoxPaint affects only this
        // patch.
        securityCodeBoxPaint.setColor(WHITE);
        canvas.drawRect(bWhiteRect, securityCodeBoxPaint);
        canvas.drawText(retainForPickup, availableSpace.centerX(), availableSpace.height() * .95f, textPaint);

        // Same quantity rule as the name label: empty or non-numeric values give 1.
        int quantity = 1;
        if (!"".equals(getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_QUANTITY))) {
            try {
                quantity = Integer.valueOf(getParameter(templateParams, PCOLabelPrinter.PARAMETER_KEY_QUANTITY));
            } catch (NumberFormatException nfe) {
                quantity = 1;
            }
        }

        return new PrintData(quantity, printBitmap);
    }

    /**
     * 5% of the width: 50 pixels on the name label and 31 on the security label.
     */
    private float leftBorder(Rect availableSpace) {
        return availableSpace.width() * .05f;
    }


    /**
     * 5% of the height: 31 pixels on the name label and 24 on the security label.
     */
    private float topBorder(Rect availableSpace) {
        return availableSpace.height() * .05f;
    }

    /**
     * Returns the right edge x of the left-hand content, not a width: 950 with no security code,
     * or 700 when the panel starting at 750 is drawn. Callers subtract leftBorder to get a width.
     */
    private float leftContentWidth(Rect availableSpace, boolean noSecurityCode) {
        float lLimit;
        if (noSecurityCode) {
            lLimit = availableSpace.width() * .95f;
        } else {
            lLimit = availableSpace.width() * .70f;
        }

        return lLimit;
    }

    /**
     * The width between equal left and right borders: 558 on the security label.
     */
    private float fullContentWidth(Rect availableSpace) {
        return availableSpace.width() - leftBorder(availableSpace) * 2f;
    }

    /**
     * Turns a missing key or a null value into "", so callers can use equals, length and substring
     * directly; an empty string draws nothing.
     */
    private String getParameter(Map<String, String> params, String key) {
        String val = params.get(key);
        return val == null ? "" : val;
    }

    /**
     * Returns null for null contents, or when the writer rejects them with
     * IllegalArgumentException; the bitmap takes the matrix's own size, not the requested one.
     */
    private Bitmap encodeAsBarcodeBitmap(String contents, BarcodeFormat format, int width, int height)
            throws WriterException {
        if (contents == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, BARCODE_ENCODING);
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Pixels are stored row by row, at index y*w + x, matching the stride w given to
        // setPixels.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, DEFAULT_BITMAP_CONFIG);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Pairs the rendered bitmap with the number of copies to print; both fields are final.
     */
    public static class PrintData {
        public final int quantity;
        public final Bitmap bitmap;

        public PrintData(int quantity, Bitmap bitmap) {
            this.quantity = quantity;
            this.bitmap = bitmap;
        }
    }
}
