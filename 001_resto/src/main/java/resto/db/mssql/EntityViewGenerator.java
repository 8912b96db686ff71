package resto.db.mssql;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.jetbrains.annotations.NotNull;

import resto.db.PersistedEntity;
import resto.db.metadata.ClassMetaData;
import resto.db.upgrade.DdlInfo;

/**
 * Views over table {@code entity} for reading persisted entities with plain SQL: one view
 * {@code v_<Class>} per concrete class, its rows those of the class, one text column per field
 * stored in the XML (the value, or the id of a referenced entity).
 */
public class EntityViewGenerator {
    @NotNull
    private final Dialect dialect;
    @NotNull
    private final Collection<Class<? extends PersistedEntity>> classes;

    public EntityViewGenerator(@NotNull Dialect dialect, @NotNull Set<Class<? extends PersistedEntity>> classes) {
        this.dialect = dialect;
        this.classes = classes;
    }

    /** Statements that drop and create each view. */
    @NotNull
    public List<DdlInfo> generateViews() {
        boolean postgreSQL = dialect instanceof PostgreSQL81Dialect;
        List<DdlInfo> result = new ArrayList<>();
        classes.stream().filter(cls -> !Modifier.isAbstract(cls.getModifiers()))
                .sorted(Comparator.comparing(Class::getSimpleName)).forEach(cls -> {
            String view = "v_" + cls.getSimpleName();
            StringBuilder select = new StringBuilder("SELECT id, revision");
            for (Field field : ClassMetaData.getMetaData(cls).getPersistentFields()) {
                String name = field.getName();
                if (!name.equals("id") && !name.equals("revision")) {
                    select.append(", ").append(String.format(postgreSQL
                            ? "(xpath('/r/%1$s/text()', xml::xml))[1]::text AS %2$s"
                            : "CAST(%3$s AS XML).value('(/r/%1$s)[1]', 'nvarchar(max)') AS %2$s", name,
                            dialect.openQuote() + name + dialect.closeQuote(), dialect.openQuote() + "xml" + dialect.closeQuote()));
                }
            }
            select.append(" FROM entity WHERE type = '").append(cls.getSimpleName()).append('\'');
            result.add(new DdlInfo("DROP VIEW IF EXISTS " + view, null));
            result.add(new DdlInfo("CREATE VIEW " + view + " AS " + select, null));
        });
        return result;
    }
}
