package com.callazo.green.semantics;

import com.callazo.green.addonsupport.access.Match;
import com.callazo.green.semantics.aspect.SemanticAspect;
import com.callazo.green.semantics.aspect.acceptor.OptimizedSemanticAspectAcceptor;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class SemanticsConfig {
    private Semantics semanticsInstance;

    /**
     * Store the provided instance so that it is returned by later calls to the {@link #semantics()} bean method.
     *
     * @param semantics the {@link Semantics} instance to be returned by later calls to {@link #semantics()}.
     */
    void setSemantics(Semantics semantics) {
        // Lets a caller replace the default Semantics for later bean lookups.
        this.semanticsInstance = semantics;
    }

    /**
     * Reset the stored instance so calls to {@link #semantics()} return the default impl
     */
    void reset() {
        semanticsInstance = null;
    }

    @Bean
    @Scope("prototype")
    @NotNull
    public Semantics semantics() {
        // Prototype scope makes each lookup re-evaluate this, so setSemantics and reset take
        // effect on the next request.
        return semanticsInstance != null ? semanticsInstance : SemanticsImpl.getInstance();
    }

    @Bean
    @Scope("prototype")
    @NotNull
    public OptimizedSemanticAspectAcceptor optimizedSemanticAspectAcceptor(@NotNull Class<SemanticAspect> aspectClass, @NotNull Match match, @NotNull String... tagNames) throws Exception {
        return new OptimizedSemanticAspectAcceptor<>(aspectClass, match, tagNames);
    }

    @Bean
    @Scope("prototype")
    @NotNull
    public EventExpressionParser expressionResolver() {
        return new EventExpressionParser();
    }
}
