package resto.back.employees.dao;

import resto.back.employees.SalarySettings;
import resto.db.EntityManager;
import resto.db.Guid;

public class SalarySettingsDao {
    private final EntityManager em;

    public SalarySettingsDao(EntityManager em) {
        this.em = em;
    }

    /** The settings, made with the defaults (and saved) the first time they are asked for. */
    public SalarySettings getOrCreateSingleton() {
        return em.getOrCreateSingleton(SalarySettings.class, () -> new SalarySettings(Guid.next()));
    }
}
