/*
 * Immutable two-value holder used as the queue element for pending preference writes; equals
 * compares both elements, and neither may be null there because equals and hashCode call methods
 * on them.
 */
package com.aldelin.linkage.cache;

class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }

        try {
            Pair compareTo = (Pair) o;
            return (this.first.equals(compareTo.first) && this.second.equals(compareTo.second));
        } catch (ClassCastException e) {
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The combined value is computed, but only the first element's hash is returned.
        int hashCode = 17;
        hashCode = hashCode * 31 + first.hashCode();
        hashCode = hashCode * 31 + second.hashCode();
        return first.hashCode();
    }
}
