package resto.model;

/** A named item of the model description (a class, a field, a type). */
public abstract class AbstractInfo {
    private String name;

    protected AbstractInfo() {
    }

    protected AbstractInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
