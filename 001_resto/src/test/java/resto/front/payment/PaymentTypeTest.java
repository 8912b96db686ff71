/*
 * Checks the rules of non-cash and configurable payment types: which payment group a type may use,
 * when it prints a cheque and counts as fiscal, validation when the payment method is missing,
 * replication by department, and validation against its document processor's departments. A test
 * entity manager is registered before each test. A small processor class gives the configurable
 * type a department set that the test can read and change.
 */
package resto.front.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.Conception;
import resto.db.Guid;
import resto.db.TestEntityManager;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.validate.SimpleValidationInfo;

class PaymentTypeTest {
    /**
     * One payment method is shared by the types built in both tests.
     */
    private final PaymentMethod method = new PaymentMethod();

    @BeforeEach
    void registerEntityManager() {
        TestEntityManager.register();
    }

    @Test
    void nonCashGroupsPrintingAndFiscalRules() {
        NonCashPaymentType visa = new NonCashPaymentType(Guid.next(), "Visa", new PaymentSystem(Guid.next(), "VISA", "Visa", false),
                PaymentGroup.CARD, method);
        assertTrue(visa.isCombinable() && visa.isPrintCheque() && visa.isFiscalType());
        // The constructor refuses the CASH group with an IllegalArgumentException.
        assertEquals("Invalid payment group: CASH", assertThrows(IllegalArgumentException.class,
                () -> new NonCashPaymentType(Guid.next(), "Cash", null, PaymentGroup.CASH, method)).getMessage());

        // A type whose payment system carries the lucky ticket name does not print a cheque, and
        // it stays non-fiscal even after printing is turned on.
        NonCashPaymentType luckyTicket = new NonCashPaymentType(Guid.next(), "Lucky", new PaymentSystem(Guid.next(),
                PaymentSystemNames.LUCKY_TICKET.getName(), "Lucky", false), PaymentGroup.NON_CASH, method);
        assertFalse(luckyTicket.isPrintCheque());
        luckyTicket.setPrintCheque(true);
        assertFalse(luckyTicket.isFiscalType());

        // Without a payment method, the card type fails validation with exactly one error.
        visa.setPaymentMethod(null);
        SimpleValidationInfo info = new SimpleValidationInfo();
        visa.validate(info);
        assertEquals(1, info.getErrors().size());
        // With printing off, the lucky ticket type reports no payment method, although one was
        // passed to its constructor.
        luckyTicket.setPrintCheque(false);
        assertNull(luckyTicket.getPaymentMethod());

        assertEquals(PaymentProcessingType.INTERNAL, visa.getPaymentProcessingType());
        assertEquals("Visa", visa.getChequeCaption());
        // Before departments are set, the type replicates to this department; after an empty set
        // is assigned, it does not.
        DepartmentEntity department = new DepartmentEntity() { };
        assertTrue(visa.canReplicateTo(department));
        visa.setDepartments(new HashSet<>());
        assertFalse(visa.canReplicateTo(department));
    }

    @Test
    void configurableTypeIsNeverCombinableNorWiderThanItsProcessor() {
        DepartmentEntity a = new DepartmentEntity() { };
        DepartmentEntity b = new DepartmentEntity() { };
        Processor processor = new Processor();
        ConfigurablePaymentType type = new ConfigurablePaymentType(Guid.next());
        type.setBasePaymentType(new NonCashPaymentType(Guid.next(), "Visa", null, PaymentGroup.CARD, method));
        type.setDocumentProcessor(processor);
        // Setting departments on the type also sets them on its processor, as the processor's
        // field shows afterwards.
        type.setDepartments(Set.of(a));
        assertEquals(Set.of(a), processor.departments);
        assertTrue(type.isFiscalType());

        SimpleValidationInfo info = new SimpleValidationInfo();
        type.validate(info);
        assertTrue(info.getErrors().isEmpty());
        // Widening the processor to two departments while the type keeps one, and marking the type
        // combinable, leave two errors on the info object, which held none before.
        processor.departments = Set.of(a, b);
        type.setCombinable(true);
        type.validate(info);
        assertEquals(2, info.getErrors().size());
    }

    /**
     * A minimal processor whose department set is a plain field, so the test can read what the
     * type pushed into it and replace it directly.
     */
    private static class Processor implements DocumentProcessor<Object, Object, Object, PartiallyProcessableDocument<?, ?>>,
            MultiDepartmentableEntity {
        Set<DepartmentEntity> departments = new HashSet<>();

        public Conception getConception() {
            return null;
        }

        public boolean isNdsSupported() {
            return true;
        }

        public Set<DepartmentEntity> getDepartments() {
            return departments;
        }

        public void setDepartments(Set<DepartmentEntity> departments) {
            this.departments = departments;
        }
    }
}
