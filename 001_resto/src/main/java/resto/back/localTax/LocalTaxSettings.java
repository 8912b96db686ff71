/*
 * Holds up to five optional local-tax slots that are stored as an embedded data-class field and
 * compared by value. getAllNotNullLocalTaxes gathers the filled slots in slot order. validate uses
 * that list to check that every tax included by a configured tax is itself configured. If one is
 * not, it throws a displayable error that names the missing taxes. equals, hashCode and toString
 * cover all five slots.
 */
package resto.back.localTax;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.Updatable;
import resto.localization.generated.RestoServerErrors;

/**
 * Настройки местных налогов: пять полей, куда задаются допустимые местные налоги.
 */
@DataClassEntityField
public class LocalTaxSettings {
    /**
     * The slots are independent of each other: a null slot is simply unused, and a tax can sit in
     * any slot without filling the ones before it.
     */
    @Nullable
    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    private LocalTax localTax1;

    @Nullable
    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    private LocalTax localTax2;

    @Nullable
    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    private LocalTax localTax3;

    @Nullable
    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    private LocalTax localTax4;

    @Nullable
    @CleanOnRmsReg
    @Updatable
    @DefaultNull
    private LocalTax localTax5;


    @ConstructorWithoutArgs
    public LocalTaxSettings() {
    }

    /**
     * Takes the slots in order, and any of them may be null.
     */
    public LocalTaxSettings(@Nullable LocalTax localTax1,
                            @Nullable LocalTax localTax2,
                            @Nullable LocalTax localTax3,
                            @Nullable LocalTax localTax4,
                            @Nullable LocalTax localTax5) {
        this.localTax1 = localTax1;
        this.localTax2 = localTax2;
        this.localTax3 = localTax3;
        this.localTax4 = localTax4;
        this.localTax5 = localTax5;
    }

    @Nullable
    public LocalTax getLocalTax1() {
        return localTax1;
    }

    public void setLocalTax1(@Nullable LocalTax localTax1) {
        this.localTax1 = localTax1;
    }

    @Nullable
    public LocalTax getLocalTax2() {
        return localTax2;
    }

    public void setLocalTax2(@Nullable LocalTax localTax2) {
        this.localTax2 = localTax2;
    }

    @Nullable
    public LocalTax getLocalTax3() {
        return localTax3;
    }

    public void setLocalTax3(@Nullable LocalTax localTax3) {
        this.localTax3 = localTax3;
    }

    @Nullable
    public LocalTax getLocalTax4() {
        return localTax4;
    }

    public void setLocalTax4(@Nullable LocalTax localTax4) {
        this.localTax4 = localTax4;
    }

    @Nullable
    public LocalTax getLocalTax5() {
        return localTax5;
    }

    public void setLocalTax5(@Nullable LocalTax localTax5) {
        this.localTax5 = localTax5;
    }

    @NotNull
    public List<LocalTax> getAllNotNullLocalTaxes() {
        // Builds a new list on each call, in slot order and skipping nulls. For example, if only
        // slots 2 and 4 are set, the result is [localTax2, localTax4]. If every slot is empty, the
        // result is an empty list, never null.
        final List<LocalTax> result = new ArrayList<>();
        if (localTax1 != null)
            result.add(localTax1);
        if (localTax2 != null)
            result.add(localTax2);
        if (localTax3 != null)
            result.add(localTax3);
        if (localTax4 != null)
            result.add(localTax4);
        if (localTax5 != null)
            result.add(localTax5);
        return result;
    }

    /**
     * Бросает исключение, если у какого-либо налога есть включённые налоги, не заданные в настройках.
     */
    public void validate() {
        final List<LocalTax> notNullLocalTaxes = getAllNotNullLocalTaxes();
        // Matching is done by id rather than by LocalTax equality, so an included tax counts as
        // configured whenever a filled slot holds a tax with the same id. With no slots filled the
        // loop never runs and validation passes.
        final List<Guid> configuredLocalTaxesIds = notNullLocalTaxes.stream().map(Entity::getId).collect(Collectors.toList());

        for (LocalTax activeLocalTax : notNullLocalTaxes) {
            // Only the keys of the included-taxes map are checked. For example, if the slots hold
            // A and B, and A includes B and C, then C is collected as not configured.
            final List<LocalTax> notConfiguredIncludedLocalTaxes = activeLocalTax.getIncludedLocalTaxes().keySet().stream()
                    .filter(localTax -> !configuredLocalTaxesIds.contains(localTax.getId()))
                    .collect(Collectors.toList());
            // Throws on the first offending tax in slot order, so later slots are not reported.
            // The error gets the missing names, each in double quotes and joined by ", " (for
            // example "C"), followed by the name of the tax that includes them.
            if (!notConfiguredIncludedLocalTaxes.isEmpty())
                throw DisplayableException.error(RestoServerErrors.LocalTaxIncludedLocalTaxesNotConfigured,
                        notConfiguredIncludedLocalTaxes.stream()
                                .map(localTax -> String.format("\"%s\"", localTax.getName()))
                                .collect(Collectors.joining(", ")), activeLocalTax.getName()
                );
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because classes are compared with getClass, an instance of a subclass is never equal to
        // a LocalTaxSettings.
        if (o == null || getClass() != o.getClass()) return false;
        LocalTaxSettings that = (LocalTaxSettings) o;
        return Objects.equals(localTax1, that.localTax1) &&
                Objects.equals(localTax2, that.localTax2) &&
                Objects.equals(localTax3, that.localTax3) &&
                Objects.equals(localTax4, that.localTax4) &&
                Objects.equals(localTax5, that.localTax5);
    }

    @Override
    public int hashCode() {
        // Hashes the same five slots that equals compares, so equal settings get equal hash codes.
        return Objects.hash(localTax1, localTax2, localTax3, localTax4, localTax5);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("localTax1", localTax1)
                .add("localTax2", localTax2)
                .add("localTax3", localTax3)
                .add("localTax4", localTax4)
                .add("localTax5", localTax5)
                .toString();
    }
}
