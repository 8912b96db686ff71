package resto.front.upgrade.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.db.Guid;

/** What the terminals reported of their state: the entities revision each one holds. */
public class TerminalStateManager {
    private final Map<Guid, Integer> revisionsByTerminal = new ConcurrentHashMap<>();

    /** The calling terminal holds the entities up to the revision (nothing happens outside a terminal's call). */
    public void fireEntitiesUpdate(int revision) {
        TerminalSession session = TerminalSessionImpl.tryGet();
        if (session != null) {
            revisionsByTerminal.put(session.getTerminal().getId(), revision);
        }
    }
}
