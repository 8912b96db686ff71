package resto.devices.agent;

import resto.db.DataClassEntityField;

/** The page layout a port-writer printer prints with. */
@DataClassEntityField
public class PrinterPageSettings {
    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
