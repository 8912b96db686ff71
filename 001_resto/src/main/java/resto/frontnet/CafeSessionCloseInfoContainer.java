/*
 * Wraps a session close info, its group and a required session id as a cached entity, built either
 * empty or through the four-argument constructor and read and changed through plain accessors.
 */
package resto.frontnet;

import javax.validation.constraints.NotNull;

import resto.config.Group;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.front.cashops.SessionCloseInfo;

@DataClass
@FrontSourceEntity
public class CafeSessionCloseInfoContainer extends CachedEntity {

    private SessionCloseInfo info;
    private Group group;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid sessionId;

    public CafeSessionCloseInfoContainer() {
    }

    /**
     * The id goes to the parent entity; nothing here checks sessionId for null, the annotations
     * only declare it.
     */
    public CafeSessionCloseInfoContainer(Guid id, SessionCloseInfo info, Group group, @org.jetbrains.annotations.NotNull Guid sessionId) {
        super(id);
        this.info = info;
        this.group = group;
        this.sessionId = sessionId;
    }

    /**
     * Always returns zero, whatever info holds.
     */
    public int getItemsCount() {
        return 0;
    }

    public SessionCloseInfo getInfo() {
        return info;
    }

    public void setInfo(SessionCloseInfo info) {
        this.info = info;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getSessionId() {
        return sessionId;
    }

    public void setSessionId(@org.jetbrains.annotations.NotNull Guid sessionId) {
        this.sessionId = sessionId;
    }
}
