/*
 * Successful agent reply that carries a list of PrinterInfo entries. The list is null until
 * setPrinters or the populating code assigns it.
 */
package resto.devices.agent;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class PrinterList extends AgentOkResult {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PrinterInfo> printers;

    @org.jetbrains.annotations.NotNull
    public List<PrinterInfo> getPrinters() {
        return printers;
    }

    public void setPrinters(@org.jetbrains.annotations.NotNull List<PrinterInfo> printers) {
        // Stores the caller's list as is; later edits to that list change this result.
        this.printers = printers;
    }
}
