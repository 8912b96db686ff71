/*
 * Holds the SMS-sending configuration for deliveries as a persisted, root-cached entity. It keeps
 * a map from event type to that event's setting, plus a sending mode and a push URL. The map has
 * no setter and is edited in place through its getter, while mode and pushUrl are replaced through
 * their setters.
 */
package resto.front.delivery;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Настройки отправки SMS по доставкам.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliverySmsSendingSettings extends PersistedEntity {

    /**
     * A Guid made by Guid.named from the class's own simple name, public for code that needs this
     * entity's id.
     */
    public static final Guid DELIVERY_SMS_SENDING_SETTINGS_ID = Guid.named("DeliverySmsSendingSettings");

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<DeliverySmsSendingEventType, DeliverySmsSendingSetting> eventSettings = Maps.newHashMap();

    /**
     * No initializer, so the mode is null until setMode is called.
     */
    @DefaultNull
    @Updatable
    private DeliverySmsSendingMode mode;

    @DefaultString("")
    @Updatable
    private String pushUrl;

    /**
     * Returns the live map instead of a copy, so callers add or remove per-event settings through
     * it.
     */
    public @org.jetbrains.annotations.NotNull Map<DeliverySmsSendingEventType, DeliverySmsSendingSetting> getSettings() {
        return this.eventSettings;
    }

    public DeliverySmsSendingMode getMode() {
        return mode;
    }

    public void setMode(DeliverySmsSendingMode mode) {
        this.mode = mode;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

}
