/*
 * Gives a persisted entity a name held as a LocalizableValue, built from plain text or from a
 * message resource. getName returns its current text. Each setter wraps its change between
 * updating() and update(), so the entity manager can keep the prior state for rollback and add the
 * entity to the change set.
 */
package resto.db;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizedMessages;

/**
 * A persisted entity with a name; a predefined one is named by a message resource (see
 * {@link LocalizableValue}).
 */
public abstract class LocalizableNamePersistedEntity extends PersistedEntity {
    /**
     * Yields null for an entity whose name is null.
     */
    public static final Function<LocalizableNamePersistedEntity, String> FUNCTION_NAME =
            LocalizableNamePersistedEntity::getName;

    @Updatable
    private LocalizableValue name;

    protected LocalizableNamePersistedEntity() {
    }

    protected LocalizableNamePersistedEntity(String name) {
        this(Guid.next(), name);
    }

    protected LocalizableNamePersistedEntity(Guid id, String name) {
        super(id);
        this.name = new LocalizableValue(name);
    }

    protected LocalizableNamePersistedEntity(Guid id, LocalizedMessages name) {
        super(id);
        this.name = new LocalizableValue(name);
    }

    @Nullable
    public String getName() {
        return name == null ? null : name.getValue();
    }

    public void setName(String name) {
        updating();
        // A null name, as left by the no-argument constructor, gets a new plain value. Otherwise
        // setCustomValue keeps the stored resources and drops the current one only when the text
        // actually differs.
        if (this.name == null) {
            this.name = new LocalizableValue(name);
        } else {
            this.name.setCustomValue(name);
        }
        update();
    }

    public LocalizableValue getNameLocalized() {
        return name;
    }

    /**
     * Stores the given object as is, so a null here makes getName return null.
     */
    public void setNameLocalized(LocalizableValue name) {
        updating();
        this.name = name;
        update();
    }
}
