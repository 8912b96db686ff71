package resto.front;

/** The page the front shows while it is locked; the server only stores the choice (null: the default page). */
public enum BlockPageType {
}
