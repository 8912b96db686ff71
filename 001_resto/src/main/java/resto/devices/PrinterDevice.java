package resto.devices;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.CafeSetup;

/** A printer attached to an agent's computer. */
public abstract class PrinterDevice extends AgentDevice<AgentDriver> implements IPrinterDevice {
    protected PrinterDevice() {
    }

    /** Drops the references to a printer that is being deleted: the terminals' bindings and the groups' default. */
    public static void processPrinterDeleted(IPrinterDevice printer) {
        CafeSetup cafe = CafeSetup.getCafe();
        cafe.updating();
        cafe.getTerminalsSettings().removeBindingsForPrinter(printer);
        cafe.update();
        for (Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            if (printer.equals(group.getDefaultPrinter())) {
                group.setDefaultPrinter(null);
            }
        }
    }
}
