/*
 * Loads a debuggable test class by name at run time and runs it one step at a time. start asks the
 * TestDebuggerInteraction for a class name, creates an instance through its public no-argument
 * constructor and keeps it only if it implements DebugableTest. step then runs the next step with
 * the shared TestFoundationCreator and the UI interaction passed to start. Each failure is
 * reported through the interaction.
 */
package com.callazo.logicbuilder.foundation.test;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.Foundation;

import java.lang.reflect.Constructor;

public class TestDebugger {
    private DebugableTest debuggableTest;
    private DebugableTestUIInteraction testUIInteraction;
    private TestFoundationCreator creator;

    public TestDebugger(Foundation foundation, InternationalizationLord internationalizationLord) {
        creator = new TestFoundationCreator(foundation, internationalizationLord);
    }

    public void start(TestDebuggerInteraction testRunnerInteraction, DebugableTestUIInteraction testUIInteraction) {

        //find test object
        this.testUIInteraction = testUIInteraction;
        // A null result means the interaction supplied null or an empty name, so start stops
        // without reporting anything.
        Class testClass = getClass(testRunnerInteraction);
        if (testClass == null) return;

        //get an instance of the class
        Constructor constructor = null;

        try {
            constructor = testClass.getConstructor();
        } catch (NoSuchMethodException e) {
            testRunnerInteraction.reportTestClassMissingNoArgumentConstructor();
            return;
        }
        Object testInstance;
        try {
            // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException;
            // these, along with access and instantiation failures, land in the catch below.
            testInstance = constructor.newInstance();

        } catch (Exception e) {
            testRunnerInteraction.reportErrorInstaniatingClass(e);
            return;

        }
        if (!(testInstance instanceof DebugableTest)) {
            testRunnerInteraction.reportClassIsNotADebugableTest();
            return;
        }

        debuggableTest = (DebugableTest) testInstance;
        // Only reached when the instance is a DebugableTest; readyToStep signals that step may now
        // be called.
        testRunnerInteraction.readyToStep();

    }

    /**
     * Keeps asking for a class name until one loads or the answer is null or empty, in which case
     * it returns null. Each request passes the previous answer, starting with an empty string.
     */
    private Class getClass(TestDebuggerInteraction interaction) {
        String className = "";
        boolean keepTrying = true;
        Class testClass = null;
        while (keepTrying) {
            className = interaction.getClassName(className);
            if (className == null || className.equals("")) {
                keepTrying = false;
                continue;
            }
            // A trailing .class in any letter case is dropped, so "a.b.Foo.CLASS" becomes
            // "a.b.Foo".
            if (className.toLowerCase().endsWith(".class")) {
                className = className.substring(0, className.length() - ".class".length());
            }
            try {
                testClass = Class.forName(className);
                keepTrying = false;
            } catch (ClassNotFoundException e) {
                interaction.reportClassNotFound();
            }
        }
        return testClass;
    }

    /**
     * Does nothing before a test is loaded or once its steps are exhausted.
     */
    public void step() {
        if (debuggableTest == null) return;
        DebugableTestStep nextStep = debuggableTest.getNextStep();
        if (nextStep == null) return;

        nextStep.execute(creator, testUIInteraction);
    }

    public boolean hasMoreSteps() {
        if (debuggableTest == null) return false;
        return debuggableTest.hasNextStep();
    }

    public interface TestDebuggerInteraction {
        public String getClassName(String previouslyRequestedClassName);
        public void reportClassNotFound();
        public void reportTestClassMissingNoArgumentConstructor();
        public void reportErrorInstaniatingClass(Exception exceptionThrown);
        public void reportClassIsNotADebugableTest();
        public void readyToStep();
    }

}
