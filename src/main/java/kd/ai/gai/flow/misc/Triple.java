/*
 * Groups three values into one object whose equality and hash combine all three through
 * Objects.equals and Objects.hash, so null components are allowed. As a map key it stays findable
 * only while its component objects are not mutated.
 */
package kd.ai.gai.flow.misc;

import java.util.Objects;

/**
 * Immutable triple with value equality, usable as a map key.
 */
public final class Triple<A, B, C> {
    private final A first;
    private final B second;
    private final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check ignores type arguments, so two triples with equal components are
        // equal whatever their declared types.
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
        return Objects.equals(first, t.first) && Objects.equals(second, t.second) && Objects.equals(third, t.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
