/*
 * Maps PetrolPlus card transactions onto the shared CardTransaction table under discriminator
 * PetrolPlus, adding no fields of its own.
 */
package resto.front.card_processing.petrolPlus;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import resto.front.card_processing.CardTransaction;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PetrolPlus")
public class PetrolPlusCardTransaction extends CardTransaction {
}
