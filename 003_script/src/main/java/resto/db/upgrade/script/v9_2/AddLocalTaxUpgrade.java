/*
 * Prepares the database for up to five local taxes: the Corporation singleton gets a
 * localTaxSettings block with slots localTax1 to localTax5, and three item tables get per-slot tax
 * columns. runUpgradeScript first forces replication of the affected classes on a replicating
 * server, then fills the settings, then calls addLocalTaxInfoColumnsTo once per table.
 */
package resto.db.upgrade.script.v9_2;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class AddLocalTaxUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("LocalTax");
            addForcedReplicationClass("Account", true, false);
            addForcedReplicationClass("TaxCategory", true, false);
            addForcedReplicationClass("ProductCategory", true, false);
            addForcedReplicationClass("Department", true, false);
            addForcedReplicationClass("OrderType", true, false);
            addForcedReplicationClass("Corporation");
            addForcedReplicationClass("OlapReportSetting");
        }

        // Добавляем в Corporation новое свойство localTaxSettings
        XMLEntity corporation = getXmlDao().loadSingleton("Corporation");
        XMLValue localTaxSettings = corporation.tryGetProperty("localTaxSettings");
        // Settings are created only when absent or null, so existing values survive a rerun and
        // the corporation is saved only when it changed.
        if (localTaxSettings == null || localTaxSettings.isNull()) {
            localTaxSettings = corporation.tryCreateProperty("localTaxSettings");
            localTaxSettings.createProperty("localTax1").makeNull();
            localTaxSettings.createProperty("localTax2").makeNull();
            localTaxSettings.createProperty("localTax3").makeNull();
            localTaxSettings.createProperty("localTax4").makeNull();
            localTaxSettings.createProperty("localTax5").makeNull();
            getXmlDao().update(corporation);
        }

        // Добавляем в таблицы: ItemSaleEvent, SalesDocumentItem, IncomingReturnedInvoiceItem информацию по налогам.
        addLocalTaxInfoColumnsTo("ItemSaleEvent");
        addLocalTaxInfoColumnsTo("SalesDocumentItem");
        addLocalTaxInfoColumnsTo("IncomingReturnedInvoiceItem");
    }

    /**
     * Does nothing when the table is missing, so a database without one of the three tables is
     * handled without error.
     */
    private void addLocalTaxInfoColumnsTo(@NotNull final String table) {
        // Проверяем что таблица существует
        if (DBUtil.tableExists(getConnection(), table)) {
            final String guidType = DBUtil.getGuidTypeName(getConnection());
            final String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());

            // localTax holds a GUID-typed reference, while the two percents and two sums share the
            // numeric type with precision that DBUtil reports for this connection.
            final Map<String, String> localTaxInfoFields = new HashMap<>();
            localTaxInfoFields.put("localTax", guidType);
            localTaxInfoFields.put("percent", numericType);
            localTaxInfoFields.put("sum", numericType);
            localTaxInfoFields.put("vatPercent", numericType);
            localTaxInfoFields.put("vatSum", numericType);

            // Five slots times five fields gives 25 columns, for example slot 2 with field vatSum
            // yields localTaxInfo2_vatSum; HashMap ordering only changes the order in which
            // columns are created.
            for (int i = 1; i <= 5; i++) {
                for (final Map.Entry<String, String> entry : localTaxInfoFields.entrySet()) {
                    final String field = entry.getKey();
                    final String type = entry.getValue();
                    final String column = String.format("localTaxInfo%d_%s", i, field);

                    DBUtil.createOrAlterColumn(getConnection(), table, column, type, true);
                }
            }
        }
    }
}
