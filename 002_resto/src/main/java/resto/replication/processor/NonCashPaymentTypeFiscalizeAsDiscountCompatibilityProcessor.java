package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

/**
 * Процессор для соблюдения совместимости ядра с ролью ЦУС
 * (для типа оплаты безналичный поле FiscalizeAsDiscount).
 * При импорте в сеть значение поля берётся из уже существующей сущности,
 * а для новой сущности устанавливается значение по-умолчанию.
 */
public class NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor extends AbstractDataProcessor<PaymentType> {

    private EntityManager entityManager;

    public NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor(EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentType entity, ReplicationContext replicationContext) {

        // Acts only when importing on a chain. Every other direction replicates the entity
        // unchanged.
        if (!isImportingOnChain(replicationContext)) {
            return EntityReplicationAction.REPLICATE;
        }

        if (entity instanceof NonCashPaymentType) {

            NonCashPaymentType nonCashPaymentType = (NonCashPaymentType)entity;

            // Если сущность с типом оплаты безналичный уже существует, присваиваем её значение
            // FiscalizeAsDiscount.
            // Если не существует, устанавливаем значение по-умолчанию.
            NonCashPaymentType originalPaymentType = entityManager.get(NonCashPaymentType.class, entity.getId());
            // The incoming entity is changed in place, so the locally stored flag survives
            // replication. An entity not yet stored gets false.
            if (originalPaymentType != null) {
                nonCashPaymentType.setFiscalizeAsDiscount(originalPaymentType.isFiscalizeAsDiscount());
            }
            else {
                nonCashPaymentType.setFiscalizeAsDiscount(false);
            }

        }

        return EntityReplicationAction.REPLICATE;

    }

    @Override
    public String getChangeId() {
        // Once this id is in the model change set, the chain no longer applies the processor.
        return "NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor";
    }
}
