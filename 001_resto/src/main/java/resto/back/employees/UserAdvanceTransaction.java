/*
 * Deprecated counteragent transaction stored under discriminator UADT; it adds no fields, and its
 * private constructor only carries over the comment of a UserAdvanceEvent.
 */
package resto.back.employees;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

/**
 * Выдача авансов сотрудникам.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("UADT")
@Deprecated
public class UserAdvanceTransaction extends CounteragentTransaction {

    protected UserAdvanceTransaction() {
        // Hibernate
    }

    @SuppressWarnings("deprecation")
    private UserAdvanceTransaction(UserAdvanceEvent event) {
        this.setComment(event.getComment());
    }
}
