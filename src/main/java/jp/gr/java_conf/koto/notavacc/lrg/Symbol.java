package jp.gr.java_conf.koto.notavacc.lrg;

/**
 * A grammar symbol. Two symbols are equal when their classes and names are equal, and a symbol
 * prints as its name.
 */
public abstract class Symbol {
    private final String name;

    protected Symbol(String name) {
        this.name = name;
    }

    public int hashCode() {
        // The class is mixed in to match equals, which keeps a type and an alias of one name
        // apart.
        return getClass().hashCode() ^ name.hashCode();
    }

    public boolean equals(Object rhs) {
        // getClass() rather than instanceof, so symbols of different subclasses are never equal.
        return rhs != null && rhs.getClass() == getClass()
            && ((Symbol)rhs).name.equals(name);
    }

    public String toString() {
        return name;
    }
}
