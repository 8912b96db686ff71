/*
 * Keeps two per-terminal printer bindings, one for bill printing and one for reserve printing,
 * each terminal mapping to at most one printer per map. Every public method is synchronized on the
 * instance, so binding, unbinding and bulk removal do not interleave, and readers get read-only
 * views of the live maps.
 */
package resto.config;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.devices.IPrinterDevice;
import resto.devices.Terminal;

@DataClassEntityField
public class TerminalsSettings {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Terminal, IPrinterDevice> billPrintersBindings = new HashMap<Terminal, IPrinterDevice>();

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Terminal, IPrinterDevice> reservePrintersBindings = new HashMap<Terminal, IPrinterDevice>();

    public synchronized void bindBillPrinter(Terminal terminal, IPrinterDevice printer) {
        // Map.put replaces any printer already bound to this terminal.
        billPrintersBindings.put(terminal, printer);
    }

    public synchronized void unbindBillPrinter(Terminal terminal) {
        billPrintersBindings.remove(terminal);
    }

    public synchronized void bindReservePrinter(Terminal terminal, IPrinterDevice printer) {
        reservePrintersBindings.put(terminal, printer);
    }

    public synchronized void unbindReservePrinter(Terminal terminal) {
        reservePrintersBindings.remove(terminal);
    }

    public synchronized Map<Terminal, IPrinterDevice> getBillPrintersBindings() {
        // The view is not a snapshot: later binds show through it, but callers cannot modify the
        // map through it.
        return Collections.unmodifiableMap(billPrintersBindings);
    }

    public synchronized Map<Terminal, IPrinterDevice> getReservePrintersBindings() {
        return Collections.unmodifiableMap(reservePrintersBindings);
    }

    /**
     * Synchronized, like the bind and unbind methods.
     */
    public synchronized void removeBindingsForPrinter(IPrinterDevice printer) {
        removeBindings(printer, billPrintersBindings);
        removeBindings(printer, reservePrintersBindings);
    }

    public synchronized void removeBindingsForTerminal(Terminal terminal) {
        billPrintersBindings.remove(terminal);
        reservePrintersBindings.remove(terminal);
    }

    private void removeBindings(IPrinterDevice printer, Map<Terminal, IPrinterDevice> bindings) {
        // Matching terminals are collected first and removed in a second loop, because removing
        // from the map while iterating its entrySet would throw ConcurrentModificationException.
        // Example: {T1→P, T2→Q, T3→P} with printer P leaves {T2→Q}.
        Collection<Terminal> terminalsToUnbind = Sets.newHashSet();
        for (Map.Entry<Terminal, IPrinterDevice> binding: bindings.entrySet()) {
            if (printer.equals(binding.getValue())) {
                terminalsToUnbind.add(binding.getKey());
            }
        }
        for (Terminal terminal: terminalsToUnbind) {
            bindings.remove(terminal);
        }
    }
}
