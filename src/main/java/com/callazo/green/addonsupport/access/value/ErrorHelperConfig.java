/*
 * Supplies prototype beans for a fresh error helper and for error messages. The message bean's two
 * arguments must be passed when the bean is requested, and isResource decides whether the text is
 * stored as a resource key or as literal text.
 */
package com.callazo.green.addonsupport.access.value;

import com.callazo.green.addonsupport.access.value.impl.ErrorMessageImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class ErrorHelperConfig
{
    @Bean
    @Scope("prototype")
    public IErrorHelper iErrorHelper()
    {
        return new ErrorHelper();
    }

    @Bean
    @Scope("prototype")
    public ErrorMessage errorMessage(String message, boolean isResource)
    {
        return new ErrorMessageImpl(message, isResource);
    }
}
