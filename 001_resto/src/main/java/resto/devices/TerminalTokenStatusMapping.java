/*
 * A Hibernate column type for token statuses; the enum class passed to the base class chooses
 * which constants it reads and writes.
 */
package resto.devices;

import resto.db.hibernate.type.EnumStringType;

/** Stores {@link TerminalTokenStatus} by name. */
public class TerminalTokenStatusMapping extends EnumStringType<TerminalTokenStatus> {
    public TerminalTokenStatusMapping() {
        super(TerminalTokenStatus.class);
    }
}
