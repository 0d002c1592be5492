/*
 * Base for enumerations built from ordinary classes. Each subclass instance registers itself in a
 * per-class Init list while its class is still open, and its position in that list becomes its
 * ordinal. The code relies on a subclass calling freezeEnum once all constants exist, keeping the
 * returned unmodifiable list and returning it from family; after that, new instances are rejected.
 * getValueOf finds names in that list, and readResolve uses it to map a deserialized copy back to
 * the registered constant, which keeps identity equality valid.
 */
package jp.co.velralio.advop.riservice.util;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Java5 Enum クラス互換の enum 機能を提供するクラスです。
 *
 * @see java.lang.Enum
 */
public abstract class Enum implements Comparable, Serializable {
    private static final long serialVersionUID = 4499899511773207314L;

    /**
     * Maps each subclass to its open Init; an entry exists only between the first constructor call
     * and freezeEnum.
     */
    private static Hashtable/*<Class, Init>*/ registry = new Hashtable();

    public final String name;
    /**
     * Transient, so a deserialized copy has ordinal 0 until readResolve swaps in the registered
     * instance.
     */
    public final transient int ordinal;

    private static class Init {
        private ArrayList/*<Enum>*/ values = new ArrayList();
        public Init() { /* do nothing */ }

        public int addEnum(Enum e) {
            values.add(e);
            return values.size() - 1;
        }

        public List freezeEnum() {
            values.trimToSize();
            return Collections.unmodifiableList(values);
        }
    }

    /**
     * Ordinals count up from 0 in construction order for each concrete class, e.g. the third
     * constant built gets 2.
     */
    protected Enum(String name) {
        Init init;
        Class valueType = this.getClass();
        init = (Init)registry.get(valueType);
        if (init == null) {
            // No open entry but a non-null family means freezeEnum already ran, so late instances
            // are refused. Note that family runs here before the subclass constructor body.
            if (family() != null) {
                throw new IllegalStateException(valueType + " is frozen");
            }
            registry.put(valueType, init = new Init());
        }
        this.name = name;
        this.ordinal = init.addEnum(this);
    }

    protected static List freezeEnum(Class valueType) {
        Init init = (Init)registry.remove(valueType);
        if (init != null) {
            return init.freezeEnum();
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * A null list (family not yet set) shows up as a NullPointerException from size and is
     * reported as not frozen. An unknown name throws IllegalArgumentException.
     */
    protected static Enum getValueOf(String name, List values) {
        int size;
        try {
            size = values.size();
        }
        catch (NullPointerException e) {
            throw new IllegalStateException("Enum is not frozen");
        }
        for (int i = size ; --i >= 0; ) {
            Enum e = (Enum)values.get(i);
            if (e.name.equals(name)) {
                return e;
            }
        }
        throw new IllegalArgumentException();
    }

    public abstract List family();

    /**
     * Identity-based and final, so each constant is equal only to itself.
     */
    public final int hashCode() {
        return super.hashCode();
    }

    public final boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * Only constants of the same class compare; the ordinal difference gives the order, e.g.
     * ordinals 2 and 5 give -3.
     */
    public final int compareTo(Object o) {
        if (this.getClass() != o.getClass()) {
            throw new ClassCastException(o.getClass().getName());
        }
        return this.ordinal - ((Enum)o).ordinal;
    }

    public String toString() {
        return name;
    }

    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private final void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
    }

    private final void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
    }

    /**
     * Replaces a deserialized object with the same-named constant from family so that identity
     * equality holds; a name not in the list fails with InvalidObjectException.
     */
    protected final Object readResolve() throws ObjectStreamException {
        try {
            return getValueOf(this.name, family());
        } catch (IllegalArgumentException e) {
            throw new InvalidObjectException(this.name + " not member");
        }
    }
}
