/*
 * Checks that, with no restricted product active, the API filter and the page filter both hand
 * every request to the chain and never send an error. The config, requests and response are
 * dynamic proxies that log each method name called and answer from a map. That log lets the test
 * assert that sendError was never called, and a recording chain shows that both requests got
 * through in order.
 */
package com.callazo.green.filter;

import com.callazo.green.common.CJProduct;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 13: the product restriction filters. Without a licence naming a restricted product (field
 * assistant, appliance) the product is not restricted, so every method and page passes.
 */
class ProductApiFilterTest {

    /**
     * Builds a proxy of the interface whose handler adds each invoked method name to calls and
     * returns the map entry for that name, or null for names not in the map; a method with a
     * primitive return type and no entry would throw NullPointerException when that null is
     * unboxed.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers, List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            calls.add(m.getName());
            return answers.get(m.getName());
        });
    }

    @Test
    void unrestrictedProductLetsEveryRequestThrough() throws Exception {
        // These are preconditions: if either product check were true, the filters could reject the
        // requests and the test would not cover the unrestricted path.
        assertFalse(CJProduct.isFieldAssistant());
        assertFalse(CJProduct.isApplianceProduct());

        List<String> calls = new ArrayList<>();
        FilterConfig config = stub(FilterConfig.class, Map.of(), calls);
        HttpServletRequest post = stub(HttpServletRequest.class,
                Map.of("getMethod", "POST", "getServletPath", "/api", "getPathInfo", "/v1/points", "getContextPath", ""), calls);
        HttpServletRequest index = stub(HttpServletRequest.class, Map.of("getServletPath", "/index.html"), calls);
        HttpServletResponse response = stub(HttpServletResponse.class, Map.of(), calls);
        List<Object> passed = new ArrayList<>();
        // The chain only records the request it receives, so passed lists exactly the requests
        // that each filter let through.
        FilterChain chain = (req, res) -> passed.add(req);

        ProductApiFilter apiFilter = new ProductApiFilter();
        apiFilter.init(config);
        apiFilter.doFilter(post, response, chain);

        WebCommissioningProductFilter pageFilter = new WebCommissioningProductFilter();
        pageFilter.doFilter(index, response, chain);

        // Both requests arriving in call order shows that neither filter stopped one.
        assertEquals(List.of(post, index), passed);
        assertFalse(calls.contains("sendError"));
    }
}
