package resto.db;

import javax.persistence.Entity;

import resto.db.loaders.CachingHibernateEntityLoader;

/** A Hibernate-mapped root cached entity for tests of the entity manager (no first-commit one compiles yet). */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class CachedRow extends CachedEntity {
    private String name;

    protected CachedRow() {
    }

    public CachedRow(String name) {
        super(Guid.next());
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        updating();
        this.name = name;
        update();
    }
}
