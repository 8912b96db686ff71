package resto.model;

/** A field of a model class. */
public class FieldInfo extends AbstractInfo {
    protected FieldInfo() {
    }

    public FieldInfo(String name) {
        super(name);
    }
}
