/*
 * The line entity of an outgoing invoice, with all its state and behaviour taken from the generic
 * parent class.
 */
package resto.back.store;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

/** A line of an outgoing invoice. */
@Entity
@Access(AccessType.FIELD)
public class OutgoingInvoiceItem extends AbstractAssemblyWriteoffOutgoingItem<OutgoingInvoice> {
    /**
     * JPA needs this no-argument constructor to build loaded rows.
     */
    protected OutgoingInvoiceItem() {
    }
}
