package resto.back.accounting;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** An item of the cash flow statement that money movements are assigned to. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CashFlowCategory extends LocalizableNamePersistedEntity {
    /** The category of payments for incoming invoices. */
    public static final Guid ID_CASH_FLOW_CATEGORY_INVOICES = Guid.named("CashFlowCategory.invoices");

    @ConstructorWithoutArgs
    protected CashFlowCategory() {
    }
}
