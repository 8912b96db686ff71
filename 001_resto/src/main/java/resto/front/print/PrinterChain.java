package resto.front.print;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.devices.IPrinterDevice;
import resto.devices.PrinterDevice;

/** Several printers used as one: a job goes to the first that works, the main one first. */
public abstract class PrinterChain extends PrinterDevice {
    private final List<IPrinterDevice> printers = new ArrayList<>();

    protected PrinterChain() {
    }

    /** The chain's main printer for a chain, the printer itself otherwise. */
    @Nullable
    public static IPrinterDevice getMainPrinter(@Nullable IPrinterDevice printer) {
        if (printer instanceof PrinterChain && !((PrinterChain) printer).printers.isEmpty()) {
            return ((PrinterChain) printer).printers.get(0);
        }
        return printer;
    }
}
