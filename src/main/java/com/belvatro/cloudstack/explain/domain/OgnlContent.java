package com.belvatro.cloudstack.explain.domain;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks OGNL parameter names (paramMaySet) and candidate values (paramMayRealSet).
 */
public class OgnlContent {
    private Set<String> paramMaySet = new HashSet<String>();

    private Set<Object> paramMayRealSet = new HashSet<Object>();

    /**
     * Returns false when the name is already present, letting callers detect a repeat; a null name
     * is accepted once like any other.
     */
    public boolean addParamMaySet(String mayItem) {
        if (paramMaySet.contains(mayItem)) {
            return false;
        }
        paramMaySet.add(mayItem);
        return true;
    }

    /**
     * Removing a name that is absent does nothing.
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
