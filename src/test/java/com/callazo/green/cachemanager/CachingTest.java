/*
 * Builds a searchable cache of Device values through the caching manager and puts three devices
 * into it. It then checks lookup by key, lookup by an indexed attribute, ordered retrieval,
 * removal, and that a cache name can't be built twice.
 */
package com.callazo.green.cachemanager;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 16: a searchable in-memory cache obtained through the Spring-made caching manager.
 */
class CachingTest {

    public static class Device {
        private final String name;
        private final int network;

        public Device(String name, int network) {
            this.name = name;
            this.network = network;
        }

        public String getName() { return name; }
        public int getNetwork() { return network; }
    }

    @Test
    void searchableCacheThroughSpring() throws Exception {
        CacheManager manager = Caching.only().getCacheManager("caching-test");
        // Asking twice for the same name gives the same manager, and that manager is closed by
        // name at the end.
        assertSame(manager, Caching.only().getCacheManager("caching-test"));

        SearchAttribute byNetwork = manager.createSearchAttribute().name("network").expression("network")
                .searchType(SearchAttribute.SearchType.Indexed).orderType(SearchAttribute.OrderType.Ascending);
        Searchable searchable = manager.createSearchable().addSearchAttribute(byNetwork);
        Cache<String, Device> cache = manager.<String, Device>createCacheBuilder("devices").build(searchable);

        cache.put("a", new Device("a", 2));
        cache.put("b", new Device("b", 1));
        cache.put("c", new Device("c", 2));
        assertEquals(3, cache.size());
        assertEquals("b", cache.get("b").getName());

        List<String> onNetwork2 = new ArrayList<>();
        // Devices a and c are both on network 2; the test sorts the names so that it does not
        // depend on the order the lookup returns them in.
        for (Device d : cache.get(cache.getSearchable().findSearchAttribute("network"), 2))
            onNetwork2.add(d.getName());
        onNetwork2.sort(null);
        assertEquals(List.of("a", "c"), onNetwork2);

        Collection<Device> ordered = cache.getOrdered(byNetwork);
        // With ascending order on network, b, the only device on network 1, comes first.
        assertEquals(1, ordered.iterator().next().getNetwork());

        assertTrue(cache.remove("a"));
        // After a is removed, only c is left on network 2, which shows that removal also updates
        // the indexed lookup.
        assertEquals(1, cache.get(byNetwork, 2).size());
        // A cache named devices already exists in this manager, so a second builder for that name
        // throws.
        assertThrows(CacheException.class, () -> manager.createCacheBuilder("devices"));
        Caching.only().close("caching-test");
    }
}
