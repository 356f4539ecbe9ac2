package com.callazo.green.addonsupport.access;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * Makes {@link PrivilegeTester}s.
 */
public class PrivilegeTesterFactory {
    /**
     * Only static factory methods; never instantiated.
     */
    private PrivilegeTesterFactory() {
    }

    /**
     * @param privilegeNames the names of the privileges held
     * @return a tester that grants exactly the named privileges
     */
    @NotNull
    public static PrivilegeTester forNames(@NotNull Collection<String> privilegeNames) {
        // The bean is looked up by name with the names as an extra argument. Renaming the bean
        // definition breaks this call.
        return ApplicationContextFactory.getBean(PrivilegeTester.class, "privilegeTestByNames", privilegeNames);
    }
}
