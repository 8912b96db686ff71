/*
 * Adds the flags byInstanceAccounting and permissiveMode, each created with the value false, to
 * each OuterEconomicActivityNomenclatureCode entity. On a replicating RMS it first marks that
 * class for forced replication.
 */
package resto.db.upgrade.script.v9_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class OuterEconomicActivityNomenclatureCodeAddByInstanceAccountingAndPermissiveModeFlagsUpgrade extends UpgradeScript
{
	@Override
	public void runUpgradeScript() throws Exception
	{
		if (isReplicatingRMS())
		{
			addForcedReplicationClass("OuterEconomicActivityNomenclatureCode");
		}

		XMLEntityDao xmlDao = getXmlDao();
		for (XMLEntity xmlEntity : xmlDao.iterateAll("OuterEconomicActivityNomenclatureCode"))
		{
			if (xmlEntity != null)
			{
				xmlEntity.getOrCreateProperty("byInstanceAccounting", "false");    // Учет по экземплярно
				xmlEntity.getOrCreateProperty("permissiveMode", "false");
				// Every loaded entity is saved, whether or not either property had to be created.
				xmlDao.update(xmlEntity);
			}
		}
	}
}
