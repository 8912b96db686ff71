/*
 * Builds this build's replication side: newDataReplicator hands a DataReplicator the adapter list
 * and the processor list, both made afresh on each call. Adapters and processors are listed in a
 * fixed order because that order decides how model changes apply, so a new model change belongs at
 * the end of its list. CHAIN_CLASSES and RMS_CLASSES name, by simple class name, the entity
 * classes each direction of an exchange exports. Instances come from create, which reaches
 * constructors of any visibility through reflection, except for the one processor that needs the
 * EntityManager.
 */
package resto.replication;

import java.lang.reflect.Constructor;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.compatibility.AddBarcodeKindAdapter;
import resto.back.compatibility.PersistedEntityRevisionPartProcessor;
import resto.back.documents.compatibility.LocalTaxDocumentItemFilter;
import resto.back.reports.olap.compatibility.OlapReportSettingsAggregatorCommissionTypeProcessor;
import resto.back.reports.olap.compatibility.OlapReportSettingsIrinvgTransactionTypeFilter;
import resto.back.reports.olap.compatibility.OlapReportSettingsLtxsalTransactionTypeFilter;
import resto.back.reports.olap.compatibility.OlapReportSettingsTipsTypeProcessor;
import resto.back.store.compatibility.AddOrderPaymentEventCouponInfosAdapter;
import resto.chain.menu.compatibility.TreeMenuChangeDocumentItemTaxCategoryAdapter;
import resto.config.compatibility.TaxCategoryVatPercentUpdateTaskAdapter;
import resto.db.EntityManager;
import resto.front.address.compatibility.StreetLocalRevisionProcessor;
import resto.front.compatibility.CustomerConsentDatesAndNotificationCompatibilityProcessor;
import resto.front.compatibility.CustomerCounteragentAccountingReasonCodeCompatibilityProcessor;
import resto.front.compatibility.CustomerCounteragentNameCompatibilityProcessor;
import resto.front.compatibility.CustomerCounteragentPublicAuthorityInfoProcessor;
import resto.front.compatibility.CustomerCounteragentRecipientCodeCompatibilityProcessor;
import resto.front.compatibility.CustomerDateLastOrderCompatibilityProcessor;
import resto.front.compatibility.CustomerFullAddressLengthCompatibilityAdapter;
import resto.front.compatibility.CustomerIncreaseLengthCompatibilityProcessor;
import resto.front.compatibility.CustomerPersonalDataConsentStatusCompatibilityProcessor;
import resto.front.compatibility.DeliveryEstimatedTimeOfArrivalAdapter;
import resto.front.compatibility.DisablePlaziusLocalizationCompatibilityProcessor;
import resto.front.compatibility.NonCashPaymentTypePaymentCodeDeletedAdapter;
import resto.front.compatibility.OuterEconomicActivityNomenclatureCodeAddByInstanceAccountingAndPermissiveModeModelChangeAdapter;
import resto.front.compatibility.SendDefaultIikoNetSettingsStubAdapter;
import resto.front.compatibility.StreetCityCompatibilityProcessor;
import resto.front.customer.compatibility.CustomerLocalRevisionProcessor;
import resto.front.customer.compatibility.CustomerRestoreIikoBizIdProcessor;
import resto.permissions.compatibility.PermissionCanSellStopListCompatibilityAdapter;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.processor.DataProcessor;
import resto.replication.processor.NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor;
import resto.replication.processor.NonCashPaymentTypeFiscalizeZeroBillCompatibilityProcessor;

/**
 * The model changes of this build, oldest first. The order is the order of application: upgrades
 * of a type run in it, downgrades against it, and the first processor that declines an entity
 * decides. Most of them have non-public constructors, so they are made by reflection.
 */
public final class ReplicationComponents {

    /**
     * What a chain server sends its restaurant servers: the data the chain owns (the classes the
     * upgrade scripts ask a restaurant server to take from its chain again).
     */
    public static final List<String> CHAIN_CLASSES = List.of("MeasureUnit", "TaxCategory", "ProductCategory",
            "ProductGroup", "Product", "Role", "User", "LocalTax", "OrderType", "PaymentSystem",
            "OuterEconomicActivityNomenclatureCode");

    /** What a restaurant server sends its chain: its department, stores and store documents. */
    public static final List<String> RMS_CLASSES = List.of("Department", "Store", "IncomingInvoice", "OutgoingInvoice",
            "ReturnedInvoice", "IncomingReturnedInvoice", "IncomingInventory", "WriteoffDocument", "InternalTransfer",
            "ProductionDocument", "DisassembleDocument", "IncomingService", "SalesDocument");

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ReplicationComponents() {
    }

    /** This build's replication side, to be registered in the service locator. */
    @NotNull
    public static DataReplicator newDataReplicator(@NotNull EntityManager em) {
        // Each call builds new adapter and processor instances, so two replicators never share a
        // component object.
        return new DataReplicator(adapters(), processors(em));
    }

    /**
     * These are the model change adapters in application order. List.of gives an unmodifiable list
     * that rejects null elements, and create never returns null, so every element is a real
     * instance.
     */
    @NotNull
    public static List<ModelChangeAdapter> adapters() {
        // A failure to construct any one entry throws out of this call, and no partial list is
        // returned.
        return List.of(
                create(SendDefaultIikoNetSettingsStubAdapter.class),
                create(NonCashPaymentTypePaymentCodeDeletedAdapter.class),
                create(AddOrderPaymentEventCouponInfosAdapter.class),
                create(PermissionCanSellStopListCompatibilityAdapter.class),
                create(OlapReportSettingsTipsTypeProcessor.class),
                create(OlapReportSettingsAggregatorCommissionTypeProcessor.class),
                create(AddBarcodeKindAdapter.class),
                create(DeliveryEstimatedTimeOfArrivalAdapter.class),
                create(OuterEconomicActivityNomenclatureCodeAddByInstanceAccountingAndPermissiveModeModelChangeAdapter.class),
                create(CustomerFullAddressLengthCompatibilityAdapter.class),
                create(TreeMenuChangeDocumentItemTaxCategoryAdapter.class),
                create(OlapReportSettingsIrinvgTransactionTypeFilter.class),
                create(OlapReportSettingsLtxsalTransactionTypeFilter.class),
                create(TaxCategoryVatPercentUpdateTaskAdapter.class));
    }

    /**
     * These are the data processors in application order. The EntityManager is passed only to the
     * processor that takes it in its constructor.
     */
    @NotNull
    public static List<DataProcessor<?>> processors(@NotNull EntityManager em) {
        // NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor is built with new because
        // create can only call a constructor with no arguments, and this one needs em.
        return List.of(
                create(PersistedEntityRevisionPartProcessor.class),
                create(StreetCityCompatibilityProcessor.class),
                create(StreetLocalRevisionProcessor.class),
                create(CustomerLocalRevisionProcessor.class),
                create(CustomerRestoreIikoBizIdProcessor.class),
                create(CustomerPersonalDataConsentStatusCompatibilityProcessor.class),
                create(CustomerIncreaseLengthCompatibilityProcessor.class),
                create(CustomerCounteragentNameCompatibilityProcessor.class),
                create(CustomerCounteragentAccountingReasonCodeCompatibilityProcessor.class),
                create(CustomerCounteragentPublicAuthorityInfoProcessor.class),
                create(CustomerCounteragentRecipientCodeCompatibilityProcessor.class),
                create(CustomerDateLastOrderCompatibilityProcessor.class),
                create(CustomerConsentDatesAndNotificationCompatibilityProcessor.class),
                new NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor(em),
                create(NonCashPaymentTypeFiscalizeZeroBillCompatibilityProcessor.class),
                create(DisablePlaziusLocalizationCompatibilityProcessor.class),
                create(LocalTaxDocumentItemFilter.class));
    }

    /**
     * Returns a new instance of exactly cls by calling its no-argument constructor, whatever the
     * constructor's access level.
     */
    @NotNull
    private static <T> T create(@NotNull Class<T> cls) {
        // Every reflective failure below is caught by the single ReflectiveOperationException
        // handler.
        try {
            // getDeclaredConstructor looks only at cls itself, not at superclasses, and finds
            // constructors of any visibility. A class with no no-argument constructor throws
            // NoSuchMethodException here.
            Constructor<T> constructor = cls.getDeclaredConstructor();
            // Without this step, a private or package-private constructor in another package makes
            // newInstance throw IllegalAccessException.
            constructor.setAccessible(true);
            // An exception thrown by the constructor itself arrives wrapped in
            // InvocationTargetException. InstantiationException covers an abstract cls.
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // The checked reflective exception becomes an unchecked RestoException that names the
            // class, so callers such as the List.of builders need no throws clause.
            throw RestoException.wrap(e).format("Cannot create %s", cls.getName());
        }
    }
}
