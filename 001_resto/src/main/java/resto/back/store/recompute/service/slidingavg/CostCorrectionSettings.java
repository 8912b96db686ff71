/*
 * Holds cost-variation settings as one persisted, cached entity. Every instance is built with the
 * same fixed named GUID, so all instances refer to the same record. It has two options: whether
 * cost corrections are distributed (default true) and a cron schedule for automatic corrections
 * (default empty string). Each setter makes its change between updating() and update() and returns
 * this, so calls can be chained.
 */
package resto.back.store.recompute.service.slidingavg;

import javax.validation.constraints.NotNull;

import resto.db.DefaultBool;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Настройки вариаций себестоимости
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CostCorrectionSettings extends PersistedEntity {

    /** Фиксированный ИД */
    private static final Guid GUID = Guid.named("CostCorrectionSettings");

    /** Распределять вариации себестоимости */
    @Updatable
	@DefaultBool(true)
    private boolean distributeCostCorrections = true;

    /** CRON расписание для автоматических вариаций себестоимости */
    @Updatable @NotNull
	@DefaultString("")
	@org.jetbrains.annotations.NotNull
    private String costCorrectionCron = "";

    public CostCorrectionSettings() {
        // The fixed GUID is passed to the base, so no constructor can create a second settings
        // record with another id.
        super(GUID);
    }

	public boolean isDistributeCostCorrections() {
		return distributeCostCorrections;
	}

	public CostCorrectionSettings setDistributeCostCorrections(final boolean distributeCostCorrections) {
		// The field is assigned only between updating() and update(), the same bracket the cron
		// setter uses; keep this order when adding setters.
		updating();
		this.distributeCostCorrections = distributeCostCorrections;
		update();

		return this;
	}

    /** CRON расписание для автоматических вариаций себестоимости */
    @org.jetbrains.annotations.NotNull
    public String getCostCorrectionCron() {
        return costCorrectionCron;
    }

    /**
     * The value is marked not null; the default is an empty string, not null.
     */
    public CostCorrectionSettings setCostCorrectionCron(@org.jetbrains.annotations.NotNull final String value) {
		updating();
		this.costCorrectionCron = value;
		update();

		return this;
    }
}
