/*
 * Holds one delivery problem as an immutable pair: a flag saying whether there is a problem, and
 * optional text describing it. It is embedded in the table of the entity that owns it and read
 * through its fields. Equality and hashing both use the two values together, so two instances with
 * the same flag and text are interchangeable.
 */
package resto.front.delivery;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 *  Проблема доставки.
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class DeliveryProblem {
    /**
     * Only the column definition uses this limit; the constructor neither checks nor shortens
     * longer text.
     */
    public static final int MAX_PROBLEM_LENGTH = 1000;
    private final boolean hasProblem;

    @Column(length = MAX_PROBLEM_LENGTH)
    @Nullable
    private final String problem;

    /**
     * Gives the "no problem" state: the flag is false and there is no text. JPA also needs a
     * no-argument constructor to build embeddables.
     */
    public DeliveryProblem() {
        this.hasProblem = false;
        this.problem = null;
    }

    /**
     * Stores both values as given without tying them together, so (null, true) is a problem with
     * no description and ("x", false) keeps text while reporting no problem.
     */
    public DeliveryProblem(@Nullable String problem, boolean hasProblem) {
        this.problem = problem;
        this.hasProblem = hasProblem;
    }

    public boolean hasProblem() {
        return hasProblem;
    }

    
    @Nullable
    public String getProblem() {
        return problem;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hasProblem, problem);
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test, so equals(null) returns false instead of
        // throwing.
        if (!(obj instanceof DeliveryProblem)) {
            return false;
        }
        
        DeliveryProblem deliveryProblem = (DeliveryProblem) obj;        
        
        // Objects.equal treats two null texts as equal, matching the null handling of
        // Objects.hashCode in hashCode.
        return (this.hasProblem == deliveryProblem.hasProblem()) && (Objects.equal(this.problem, deliveryProblem.getProblem()));
    }
}
