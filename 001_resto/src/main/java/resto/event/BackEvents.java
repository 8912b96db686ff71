/*
 * Each public method picks an event type, in some cases by a boolean flag, and passes fire either
 * the changed object or a text built from it. fire creates the event with the current time and no
 * cash session, stores the subject's text as a trimmed comment, and saves it inside runTransacted.
 * The methods share no state, and they can be called in any order.
 */
package resto.event;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateUtil;

import static resto.event.UserActionEventType.*;

/**
 * The back-office changes that go into the user action log: each fire method records one
 * {@link UserActionEvent} of its type, by the current user, naming the object concerned in the
 * comment, in the write transaction of the change.
 */
public final class BackEvents {
    /**
     * Every member is static, so instances are never made.
     */
    private BackEvents() {
    }

    public static void fireLocalTaxCreated(@NotNull Entity localTax) {
        fire(LOCAL_TAX_CREATED, localTax);
    }

    public static void fireLocalTaxUpdated(@NotNull Entity localTax) {
        fire(LOCAL_TAX_UPDATED, localTax);
    }

    public static void fireLocalTaxDeleted(@NotNull Entity localTax) {
        fire(LOCAL_TAX_DELETED, localTax);
    }

    /**
     * Undeleting is logged with the RESTORED type.
     */
    public static void fireLocalTaxUnDeleted(@NotNull Entity localTax) {
        fire(LOCAL_TAX_RESTORED, localTax);
    }

    /** @param section the restaurant section whose fast menu it is */
    public static void fireFastMenuCreated(@NotNull Entity section) {
        fire(FAST_MENU_CREATED, section);
    }

    public static void fireFastMenuChanged(@NotNull Entity section) {
        fire(FAST_MENU_CHANGED, section);
    }

    public static void fireFastMenuDeleted(@NotNull Entity section) {
        fire(FAST_MENU_DELETED, section);
    }

    /**
     * There is no subject, so the event is saved with a null comment.
     */
    public static void fireProductsImportedFromRKeeper() {
        fire(PRODUCTS_IMPORTED_FROM_R_KEEPER, null);
    }

    public static void fireTaxCategoryCreated(@NotNull Entity taxCategory) {
        fire(TAX_CATEGORY_CREATED, taxCategory);
    }

    public static void fireTaxCategoryUpdated(@NotNull Entity taxCategory) {
        fire(TAX_CATEGORY_UPDATED, taxCategory);
    }

    public static void fireTaxCategoryDeleted(@NotNull Entity taxCategory) {
        fire(TAX_CATEGORY_DELETED, taxCategory);
    }

    public static void fireProductCreated(@NotNull Entity product) {
        fire(PRODUCT_CREATED, product);
    }

    public static void fireProductUpdated(@NotNull Entity product) {
        fire(PRODUCT_UPDATED, product);
    }

    /** @param deleted true when the product is deleted, false when it is restored */
    public static void fireProductDeleted(@NotNull Entity product, boolean deleted) {
        // A single method covers both directions: true logs PRODUCT_DELETED and false logs
        // PRODUCT_RESTORED.
        fire(deleted ? PRODUCT_DELETED : PRODUCT_RESTORED, product);
    }

    public static void fireDefaultSalePriceChanged(@NotNull Entity product, @Nullable BigDecimal oldPrice) {
        // The comment joins the product's text and the old price; a null price appears as the word
        // "null", giving "<product>, old price null".
        fire(DEFAULT_SALE_PRICE_CHANGED, product + ", old price " + oldPrice);
    }

    public static void fireProductGroupCreated(@NotNull Entity group) {
        fire(PRODUCT_GROUP_CREATED, group);
    }

    public static void fireProductGroupUpdated(@NotNull Entity group) {
        fire(PRODUCT_GROUP_UPDATED, group);
    }

    public static void fireProductGroupDeleted(@NotNull Entity group, boolean deleted) {
        // As with products, the flag picks the deleted or the restored type.
        fire(deleted ? PRODUCT_GROUP_DELETED : PRODUCT_GROUP_RESTORED, group);
    }

    public static void fireProductScaleCreated(@NotNull Entity scale) {
        fire(PRODUCT_SCALE_CREATED, scale);
    }

    public static void fireProductScaleUpdated(@NotNull Entity scale) {
        fire(PRODUCT_SCALE_UPDATED, scale);
    }

    public static void fireProductScaleSetDeleted(@NotNull Entity scale) {
        fire(PRODUCT_SCALE_DELETED, scale);
    }

    public static void fireAllergenCreated(@NotNull Entity allergenGroup) {
        fire(ALLERGEN_CREATED, allergenGroup);
    }

    public static void fireAllergenUpdated(@NotNull Entity allergenGroup) {
        fire(ALLERGEN_UPDATED, allergenGroup);
    }

    public static void fireAllergenSetDeleted(@NotNull Entity allergenGroup) {
        fire(ALLERGEN_DELETED, allergenGroup);
    }

    public static void fireItemCategoryCreated(@NotNull Entity itemCategory) {
        fire(ITEM_CATEGORY_CREATED, itemCategory);
    }

    public static void fireItemCategoryUpdated(@NotNull Entity itemCategory) {
        fire(ITEM_CATEGORY_UPDATED, itemCategory);
    }

    public static void fireItemCategorySetDeleted(@NotNull Entity itemCategory) {
        fire(ITEM_CATEGORY_DELETED, itemCategory);
    }

    public static void fireCorporationCreated(@NotNull Entity corporation) {
        fire(CORPORATION_CREATED, corporation);
    }

    public static void fireCorporationUpdated(@NotNull Entity corporation) {
        fire(CORPORATION_UPDATED, corporation);
    }

    public static void fireCorporationDeleted(@NotNull Entity corporation, boolean deleted) {
        // The flag likewise chooses between CORPORATION_DELETED and CORPORATION_RESTORED.
        fire(deleted ? CORPORATION_DELETED : CORPORATION_RESTORED, corporation);
    }

    /** A database backup of the given type finished. */
    public static void fireDbBackupEventOccurs(@NotNull Enum<?> backupType) {
        // The subject is the enum itself, so the comment holds its toString, which is the
        // constant's name unless the enum overrides it.
        fire(DB_BACKUP_DONE, backupType);
    }

    public static void fireDbBackupEventOccurs(@NotNull Enum<?> backupType, @NotNull Throwable error) {
        // The comment reads "<type>: <error>", where the error part is the Throwable's toString,
        // meaning its class name followed by its message if it has one.
        fire(DB_BACKUP_FAILED, backupType + ": " + error);
    }

    /** Joins the caller's write transaction; a backup, which runs outside one, gets its own. */
    private static void fire(@NotNull UserActionEventType type, @Nullable Object subject) {
        // The event is built and saved inside the callback, so the save takes place within the
        // transaction that runTransacted provides.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            // The constructor also records the user of the current call, which is null outside a
            // user's call; the session id is always null here.
            UserActionEvent event = new UserActionEvent(new Date(), type, null);
            // A null subject leaves the comment null; any other subject becomes text through
            // String.valueOf.
            if (subject != null) {
                event.setComment(HibernateUtil.trimComment(String.valueOf(subject)));
            }
            // Nothing is returned, and the caller is never told whether the log row was written.
            event.save();
        });
    }
}
