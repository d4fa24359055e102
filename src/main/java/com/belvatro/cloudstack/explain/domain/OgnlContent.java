package com.belvatro.cloudstack.explain.domain;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks, for one OGNL parameter, the values it is tested against (paramMaySet) and the candidate
 * values to try (paramMayRealSet).
 */
public class OgnlContent {
    private Set<String> paramMaySet = new HashSet<String>();

    private Set<Object> paramMayRealSet = new HashSet<Object>();

    /**
     * Returns false when the value is already present, letting callers detect a repeat; a null
     * value is accepted once like any other.
     */
    public boolean addParamMaySet(String mayItem) {
        if (paramMaySet.contains(mayItem)) {
            return false;
        }
        paramMaySet.add(mayItem);
        return true;
    }

    /**
     * Removing a value that is absent does nothing.
     */
    public void removeParamMaySet(String mayItem) {
        paramMaySet.remove(mayItem);
    }

    public Set<Object> getParamMayRealSet() {
        return paramMayRealSet;
    }

    public void addParamMayRealSet(Object mayItem) {
        paramMayRealSet.add(mayItem);
    }

    @Override
    public String toString() {
        return "OgnlContent{" +
                "paramMaySet=" + paramMaySet +
                ", paramMayRealSet=" + paramMayRealSet +
                '}';
    }
}
