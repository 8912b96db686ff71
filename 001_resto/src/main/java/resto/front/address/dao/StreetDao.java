package resto.front.address.dao;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.HibernateSession;
import resto.front.address.Street;
import resto.utils.LocalRevisionHelper;

/** Streets read from the database by revision, for clients that keep their own copy. */
public class StreetDao {

    /** The streets changed after the given revision. */
    @NotNull
    public List<Street> getAllStreets(int knownRevision) {
        return HibernateSession.get().createQuery("from Street where revision > ?0", Street.class)
                .setParameter(0, knownRevision).list();
    }

    /** Up to limit streets after the given local revision, in local revision order. */
    @NotNull
    public List<Street> getStreetsBatch(long knownLocalRevision, int limit) {
        return HibernateSession.get().createQuery("from Street where revision > ?0 or (revision = ?0 and revisionPart > ?1)"
                        + " order by revision, revisionPart, id", Street.class)
                .setParameter(0, LocalRevisionHelper.extractRevision(knownLocalRevision))
                .setParameter(1, LocalRevisionHelper.extractRevisionPart(knownLocalRevision))
                .setMaxResults(limit).list();
    }

    @NotNull
    public List<Street> getStreetsWithExactLocalRevision(long localRevision) {
        return HibernateSession.get().createQuery("from Street where revision = ?0 and revisionPart = ?1", Street.class)
                .setParameter(0, LocalRevisionHelper.extractRevision(localRevision))
                .setParameter(1, LocalRevisionHelper.extractRevisionPart(localRevision)).list();
    }
}
