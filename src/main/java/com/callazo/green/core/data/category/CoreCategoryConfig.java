/*
 * Spring configuration that builds four trend categories once, in the constructor, keyed by name,
 * and serves them through the prototype-scoped trendCategory bean. The bean returns the object
 * already held in the map for the given name instead of constructing one per call, and rejects any
 * other name with IllegalArgumentException.
 */
package com.callazo.green.core.data.category;

import com.callazo.green.core.data.category.impl.AdhocCategoryImpl;
import com.callazo.green.core.data.category.impl.StandardCategoryImpl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class CoreCategoryConfig {
    Map<String, Category> trendCategoryNameMap = new HashMap<String, Category>();

    public CoreCategoryConfig() {
        trendCategoryNameMap.put("all", new StandardCategoryImpl(536870912));
        trendCategoryNameMap.put("bacnet", new StandardCategoryImpl(536871168));
        trendCategoryNameMap.put("cmnet", new StandardCategoryImpl(537395200));
        trendCategoryNameMap.put("database", new AdhocCategoryImpl((short) 76));
    }

    @SuppressWarnings({"unchecked"})
    @Bean
    @Scope("prototype")
    public Category trendCategory(String categoryName) {
        // Lookup is exact and case-sensitive.
        Category category = trendCategoryNameMap.get(categoryName);
        if(category == null)
            throw new IllegalArgumentException("Unknown trend category name of " + categoryName);

        return category;
    }

}
