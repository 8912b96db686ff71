package resto.devices.agent;

import resto.db.DataClass;

/** A printer installed on an agent's computer. */
@DataClass
public class PrinterInfo {
}
