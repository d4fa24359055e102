/*
 * Type alias registry that starts from a copy of another registry's aliases and maps any name it
 * cannot resolve to CloudstackTypeHandler instead of failing.
 */
package com.belvatro.cloudstack.explain.domain;

import java.util.Locale;
import java.util.Map;

import org.apache.ibatis.type.TypeAliasRegistry;

/**
 * cloudstack type alias Registry
 *
 */
public class CloudstackTypeAliasRegistry extends TypeAliasRegistry {

    public CloudstackTypeAliasRegistry(TypeAliasRegistry typeAliasRegistry) {
        for (Map.Entry<String, Class<?>> entry : typeAliasRegistry.getTypeAliases().entrySet()) {
            String key = entry.getKey();
            Class<?> value = entry.getValue();
            registerAlias(key, value);
        }
    }

    @Override
    public <T> Class<T> resolveAlias(String alias) {
        if (alias == null)
            return null;
        String key = alias.toLowerCase(Locale.ENGLISH);
        try {
            // When the base lookup throws, the lower-cased name is registered against
            // CloudstackTypeHandler and the lookup is repeated, so the name then resolves to that
            // class.
            return super.resolveAlias(alias);
        } catch (Exception e) {
            registerAlias(key, CloudstackTypeHandler.class);
            return resolveAlias(alias);
        }
    }

}
