package resto.db.upgrade.script.v9_2;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

/**
 * Апдейт, заполняющий настройки терминалов для работы в роли KDS-терминалов.
 * Проставляет в False признак isKdsTerminal и null kdsUser для всех терминалов с незаполненными полями.
 */
public class AddTerminalKdsSettingUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        for (XMLEntity terminal : dao.iterateAll("Terminal")) {
            boolean needUpdate = false;

            // Only null properties are filled; set values are kept, so reruns do not overwrite
            // them.
            if (terminal.isPropertyNull("isKdsTerminal")) {
                terminal.tryCreateProperty("isKdsTerminal").setBooleanValue(false);
                needUpdate = true;
            }
            // kdsUser stays null after this, so every rerun takes this branch and updates the
            // terminal again.
            if (terminal.isPropertyNull("kdsUser")) {
                terminal.tryCreateProperty("kdsUser").makeNull();
                needUpdate = true;
            }
            //Надо обновлять терминал только если криво заполненное хоть одно свойство
            if (needUpdate) dao.update(terminal);
        }

    }

}
