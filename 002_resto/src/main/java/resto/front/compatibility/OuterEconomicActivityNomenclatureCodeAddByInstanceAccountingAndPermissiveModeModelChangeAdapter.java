/*
 * Keeps the permissiveMode and byInstanceAccounting properties of
 * OuterEconomicActivityNomenclatureCode XML in step between model versions. Upgrade looks up the
 * locally stored code by the XML's id and adds whichever of the two properties is missing, using
 * the stored entity's values. Downgrade deletes whichever of the two is present.
 */
package resto.front.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.replication.conversion.ModelChangeAdapter;

public class OuterEconomicActivityNomenclatureCodeAddByInstanceAccountingAndPermissiveModeModelChangeAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("OuterEconomicActivityNomenclatureCode");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("OuterEconomicActivityNomenclatureCode");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        OuterEconomicActivityNomenclatureCode code = em.get(OuterEconomicActivityNomenclatureCode.class, entity.getId());
        // Without a local entity there is nothing to copy from, so the XML stays untouched and
        // false is returned.
        if (null != code) {
            boolean changed = false;

            // Each property is checked separately: if the XML already has permissiveMode but lacks
            // byInstanceAccounting, only byInstanceAccounting is created, and changed becomes
            // true.
            if (!entity.hasProperty("permissiveMode")) {
                entity.createProperty("permissiveMode").setBooleanValue(code.isPermissiveMode());
                changed = true;
            }

            if (!entity.hasProperty("byInstanceAccounting")) {
                entity.createProperty("byInstanceAccounting").setBooleanValue(code.isByInstanceAccounting());
                changed = true;
            }

            return changed;
        }

        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Becomes true when at least one of the two properties is removed; XML with neither is
        // left unchanged and false is returned.
        boolean result = false;

        if(entity.hasProperty("permissiveMode")) {
            entity.deleteProperty("permissiveMode");
            result = true;
        }

        if(entity.hasProperty("byInstanceAccounting")) {
            entity.deleteProperty("byInstanceAccounting");
            result = true;
        }

        return result;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "OuterEconomicActivityNomenclatureCodeModelChangeAdapter";
    }
}
