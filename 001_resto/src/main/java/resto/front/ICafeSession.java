package resto.front;

import resto.db.Guid;

/** A cash session of a till: what transactions and payments made in it refer to. */
public interface ICafeSession {
    Guid getId();
}
