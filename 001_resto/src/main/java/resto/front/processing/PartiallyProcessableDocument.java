package resto.front.processing;

/**
 * A document made from the sales of a cash session that can be processed a part at a time.
 *
 * @param <I> the document's item type
 * @param <H> the header type that identifies the document among those of a session
 */
public interface PartiallyProcessableDocument<I, H> {
}
