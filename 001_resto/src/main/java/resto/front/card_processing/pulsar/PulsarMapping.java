/*
 * Keeps the Pulsar card-processing mapping as one cached root entity, reached through getInstance.
 * It turns a card system name into a payment type by delegating to its card system mapping.
 */
package resto.front.card_processing.pulsar;

import javax.validation.constraints.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card_processing.CardProcessingMapping;
import resto.front.card_processing.CardSystemMapping;
import resto.front.payment.PaymentType;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields(value = {"mapping"})
public class PulsarMapping extends CardProcessingMapping<PulsarDriver, PulsarTerminalSettings> {

    static final RestoLogger LOG = RestoLogger.getLogger(PulsarMapping.class);

    // The field is final and initialised with the object, so getPaymentType never finds it null,
    // even on the protected no-arg constructor path.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final CardSystemMapping cardSystemMapping = new CardSystemMapping();

    /**
     * @return единственный экземпляр сущности.
     */
    public static PulsarMapping getInstance() {
        return RestoServiceLocator.get(EntityManager.class).getSingleton(PulsarMapping.class);
    }

    protected PulsarMapping() {
    }

    // Passes the fixed name "Pulsar" to the base mapping and then saves the entity, so saving is
    // part of construction.
    public PulsarMapping(Guid id) {
        super(id, "Pulsar");
        save();
    }

    public PaymentType getPaymentType(String cardSystemName) {
        return cardSystemMapping.getPaymentType(cardSystemName);
    }
}
