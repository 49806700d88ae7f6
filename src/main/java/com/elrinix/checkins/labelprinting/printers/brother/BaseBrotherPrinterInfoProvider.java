/*
 * Fills a Brother SDK PrinterInfo with one fixed layout and takes model, port and connection
 * details from subclass hooks; the label printer calls it each time it fetches its Printer. It
 * leaves labelNameIndex untouched, so a label chosen elsewhere survives. Cut, orientation and copy
 * settings go back to these defaults, and print jobs then override them.
 */
package com.elrinix.checkins.labelprinting.printers.brother;

import com.brother.ptouch.sdk.PrinterInfo;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;

public abstract class BaseBrotherPrinterInfoProvider implements PrinterInfoProvider {

    @Override
    public void setupPrinterInfo(PrinterInfo printerInfo,
                                 PrinterConnectionDevice printerConnectionDevice) {
        printerInfo.printerModel = getPrinterInfoModel();
        printerInfo.port = getPrinterPort();
        // Runs after model and port are set, so a subclass can rely on those values when it adds
        // connection details.
        setupPrinterConnectionInfo(printerInfo, printerConnectionDevice);
        printerInfo.paperSize = PrinterInfo.PaperSize.CUSTOM;
        // These cut, orientation and copy values are the starting point that print jobs overwrite
        // per label or page.
        printerInfo.isAutoCut = true;
        printerInfo.isCutAtEnd = false;
        printerInfo.orientation = PrinterInfo.Orientation.LANDSCAPE;
        printerInfo.numberOfCopies = 1;
        printerInfo.halftone = PrinterInfo.Halftone.PATTERNDITHER;
        printerInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
        printerInfo.pjCarbon = false;
        printerInfo.pjDensity = 0;
        printerInfo.pjFeedMode = PrinterInfo.PjFeedMode.PJ_FEED_MODE_FIXEDPAGE;
        printerInfo.align = PrinterInfo.Align.LEFT;
        printerInfo.margin.left = 0;
        printerInfo.valign = PrinterInfo.VAlign.TOP;
        printerInfo.margin.top = 0;
        printerInfo.customPaperWidth = 0;
        printerInfo.customPaperLength = 0;
        printerInfo.customFeed = 0;
        printerInfo.paperPosition = PrinterInfo.Align.CENTER;
        printerInfo.rjDensity = 0;
        printerInfo.rotate180 = false;
        printerInfo.peelMode = false;
    }

    protected abstract PrinterInfo.Model getPrinterInfoModel();
    protected abstract void setupPrinterConnectionInfo(PrinterInfo printerInfo, PrinterConnectionDevice printerConnectionDevice);
    protected abstract PrinterInfo.Port getPrinterPort();

}
