package resto.back.employees;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/** A kind of penalty or bonus charged to or paid to employees. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PenaltyOrBonusType extends LocalizableNamePersistedEntity {
    private boolean penalty;
    private LocalizableValue shortName;
    /** The sum proposed when one is charged. */
    private BigDecimal defaultSum;
    @Nullable
    private String comment;

    @ConstructorWithoutArgs
    protected PenaltyOrBonusType() {
    }

    /** Like {@code Account}, saves itself when {@code needToSave}. */
    public PenaltyOrBonusType(Guid id, LocalizedMessages name, boolean penalty, LocalizedMessages shortName,
            BigDecimal defaultSum, @Nullable String comment, boolean needToSave) {
        super(id, name);
        this.penalty = penalty;
        this.shortName = new LocalizableValue(shortName);
        this.defaultSum = defaultSum;
        this.comment = comment;
        if (needToSave) {
            save();
        }
    }
}
