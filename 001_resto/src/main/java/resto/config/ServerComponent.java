package resto.config;

/** A part of the server that the start initializes once the entity manager is up. */
public interface ServerComponent {
    void initialize();
}
