/*
 * Holds the stored record of a container: its number, name, count, four weight values, a deleted
 * flag, a front-use flag and three franchise replication ids. Instances come from either the
 * protected no-argument constructor or the public one, and are then changed through plain setters
 * that do no checks of their own. Equality and hashing cover the id and every field, with the
 * decimal fields routed through DecimalUtils. toStringOverride adds the number, name and deleted
 * flag to the base text.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Entity;
import resto.db.Guid;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.DecimalUtils;

/** Тара */
@DataClassEntityField
public class Container extends Entity implements FranchiseReplicatableEntity {
    /**
     * Starts as an empty string, so an instance built by the no-argument constructor still has a
     * non-null number; the annotated default uses the same empty value.
     */
    @DefaultString(value = "")
    @NotNull
    @org.jetbrains.annotations.NotNull
    String num = "";

    /**
     * Has no initializer, so it stays null after the no-argument constructor until setName runs;
     * count, containerWeight and fullContainerWeight behave the same way.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    String name;

    @NotNull
    @org.jetbrains.annotations.NotNull
    BigDecimal count;

    /**
     * Both limit weights start at zero, and the public constructor never sets them, so they stay
     * zero until their setters run.
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    BigDecimal minContainerWeight = BigDecimal.ZERO;

    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    BigDecimal maxContainerWeight = BigDecimal.ZERO;

    @NotNull
    @org.jetbrains.annotations.NotNull
    BigDecimal containerWeight;

    @NotNull
    @org.jetbrains.annotations.NotNull
    BigDecimal fullContainerWeight;

    @DefaultBool(false)
    private boolean deleted;

    /**
     * Starts true both in the initializer and in the annotation, while deleted starts false.
     */
    @DefaultBool(true)
    private boolean useInFront = true;

    /**
     * JAXB writes this field under the element name uniqueId; the two franchise ids below are
     * renamed the same way, to originalId and masterId.
     */
    @DefaultNull
    @XmlElement(name = "uniqueId")
    private Guid franchiseUniqueId;

    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    private Guid franchiseMasterId;

    /**
     * Builds an empty instance whose name, count, containerWeight and fullContainerWeight remain
     * null until set.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Container() {
    }

    public Container(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String num,
                     @org.jetbrains.annotations.NotNull String name,
                     @org.jetbrains.annotations.NotNull BigDecimal count,
                     @org.jetbrains.annotations.NotNull BigDecimal containerWeight,
                     @org.jetbrains.annotations.NotNull BigDecimal fullContainerWeight) {
        // Passes the id to the base entity and stores the four required values; the weight limits
        // stay zero, deleted stays false, useInFront stays true and all franchise ids stay null.
        super(id);
        this.num = num;
        this.name = name;
        this.count = count;
        this.containerWeight = containerWeight;
        this.fullContainerWeight = fullContainerWeight;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getCount() {
        return count;
    }

    public void setCount(@org.jetbrains.annotations.NotNull BigDecimal count) {
        this.count = count;
    }

    public @org.jetbrains.annotations.NotNull String getNum() {
        return num;
    }

    public void setNum(@org.jetbrains.annotations.NotNull String num) {
        this.num = num;
    }

    public @org.jetbrains.annotations.NotNull String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getMinContainerWeight() {
        return minContainerWeight;
    }

    public void setMinContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal minContainerWeight) {
        this.minContainerWeight = minContainerWeight;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getMaxContainerWeight() {
        return maxContainerWeight;
    }

    public void setMaxContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal maxContainerWeight) {
        this.maxContainerWeight = maxContainerWeight;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getContainerWeight() {
        return containerWeight;
    }

    public void setContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal containerWeight) {
        this.containerWeight = containerWeight;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getFullContainerWeight() {
        return fullContainerWeight;
    }

    public void setFullContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal fullContainerWeight) {
        this.fullContainerWeight = fullContainerWeight;
    }

    public boolean isUseInFront() {
        return useInFront;
    }

    public void setUseInFront(boolean useInFront) {
        this.useInFront = useInFront;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * The three franchise id accessors only read and write their fields, implement
     * FranchiseReplicatableEntity and accept null.
     */
    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    @Override
    public @Nullable Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Compares exact classes, so an instance of a subclass never equals a plain Container,
        // even when every field matches.
        if (o == null || getClass() != o.getClass())
            return false;
        Container container = (Container) o;
        // Compares the id, flags and strings with Objects.equals and the five decimals with
        // DecimalUtils.areEqual instead of BigDecimal.equals, which treats 1.0 and 1.00 as
        // different; any field added here must also be added to hashCode.
        return Objects.equals(getId(), container.getId())      && Objects.equals(deleted, container.deleted)
                && Objects.equals(useInFront, container.useInFront)
                && Objects.equals(num, container.num)
                && Objects.equals(name, container.name)
                && DecimalUtils.areEqual(count, container.count)
                && DecimalUtils.areEqual(minContainerWeight, container.minContainerWeight)
                && DecimalUtils.areEqual(maxContainerWeight, container.maxContainerWeight)
                && DecimalUtils.areEqual(containerWeight, container.containerWeight)
                && DecimalUtils.areEqual(fullContainerWeight, container.fullContainerWeight)
                && Objects.equals(franchiseUniqueId, container.franchiseUniqueId)
                && Objects.equals(franchiseOriginalId, container.franchiseOriginalId)
                && Objects.equals(franchiseMasterId, container.franchiseMasterId);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen values that equals compares, passing each decimal through
        // DecimalUtils.hashCode so it pairs with the DecimalUtils.areEqual checks; keep the two
        // lists in step.
        return Objects.hash(getId(), deleted, useInFront, num, name,
                DecimalUtils.hashCode(count),
                DecimalUtils.hashCode(minContainerWeight), DecimalUtils.hashCode(maxContainerWeight),
                DecimalUtils.hashCode(containerWeight), DecimalUtils.hashCode(fullContainerWeight),
                franchiseUniqueId, franchiseOriginalId, franchiseMasterId);
    }

    @Override
    protected String toStringOverride() {
        // Puts the number, name and deleted flag in parentheses after the base text; for base text
        // B, number A1 and name Keg the result is B (A1, Keg, deleted=false).
        return String.format("%s (%s, %s, deleted=%s)", super.toStringOverride(), num, name, deleted);
    }
}
