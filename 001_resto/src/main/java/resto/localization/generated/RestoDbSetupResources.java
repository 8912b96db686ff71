/*
 * Message keys for the texts used when the database is set up, resolved through LocalizedMessages
 * from the bundle named after this enum. Each constant's exact name is the lookup key, so renaming
 * a constant without its properties entry makes getMessage return the bare name.
 */
package resto.localization.generated;

import resto.localization.LocalizedMessages;

/** Keys of resto/localization/RestoDbSetupResources.properties; keep the two in step. */
public enum RestoDbSetupResources implements LocalizedMessages {
    DBSetup_api_user,
    DBSetup_bill_footer,
    DBSetup_corporation,
    DBSetup_department,
    DBSetup_iiko_user,
    DBSetup_penalty_deletionOfPrintedItems,
    DBSetup_penalty_deletionOfPrintedItems_short,
    DBSetup_penalty_inventoryShortage,
    DBSetup_penalty_inventoryShortage_short,
    DBSetup_role_admin,
    DBSetup_tax_id,
    DBSetup_user_admin,
    DBSetup_user_automatic_operations,
    DBSetup_user_delivery,
    DBSetup_user_iikoBiz,
    DBSetup_user_iikomini,
    DBSetup_user_intergation,
    DBSetup_user_plugin_default,
    DBSetup_user_remote,
    DBSetup_user_transport,
    DbSetup_EdiSystemNameExternalApiDefault,
    DbSetup_EdiSystemNameInternalDefault,
    DbSetup_EdiSystemNameKonturDefault,
    DbSetup_EdiSystemNameUnspecifiedApiDefault,
}
