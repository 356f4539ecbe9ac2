/*
 * Builds control program XML by hand with JDOM, wraps it in the GCP descriptor and drives
 * SimulatorImpl one step at a time. The helpers produce a program element with two groups. Its
 * execution group references each block by path, and its blocks group holds each block with its
 * defaults, optional inputs and extents. The tests cover an integrator fed by two parameter
 * blocks, network inputs copied to network outputs under enable flags, and the refusal of an
 * unknown microblock definition. A listener records the simulated time passed to each step.
 */
package com.callazo.green.gcp.simulator;

import com.callazo.green.gcp.ControlProgramDescriptorImplFromGCPXML;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimulatorImplTest {

    /** A program element as the descriptor reads it: execution order plus the blocks. */
    private static Element program(Element... blocks) {
        // The program is named demo, so each execution target of the form demo/blocks/<name>
        // points at the block with that reference-name in the blocks group.
        Element program = node("program", "demo");
        Element execution = node("group", "execution");
        Element blocksElement = node("group", "blocks");
        for (Element block : blocks) {
            // Execution order follows argument order, so a block that feeds another must be passed
            // before it.
            execution.addContent(new Element("ref").setAttribute("target", "demo/blocks/" + block.getAttributeValue("reference-name")));
            blocksElement.addContent(block);
        }
        return program.addContent(execution).addContent(blocksElement);
    }

    private static Element block(String name, String definition, String inputs, String... defaults) {
        Element block = node("block", name).setAttribute("definition", "/defs/cbs/" + definition);
        Element defaultsElement = node("group", "defaults");
        // Defaults come as expression and value pairs; an odd count makes the last expression read
        // past the array and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < defaults.length; i += 2)
            defaultsElement.addContent(new Element("default").setAttribute("expression", defaults[i]).setAttribute("value", defaults[i + 1]));
        block.addContent(defaultsElement);
        // A null inputs string leaves the inputs value out entirely; otherwise it is a
        // comma-separated list of wire indices.
        if (inputs != null)
            block.addContent(node("value", "inputs").setAttribute("value", inputs));
        return block.addContent(node("value", "extents").setAttribute("value", "0,0,40,20"));
    }

    private static Element node(String elementName, String referenceName) {
        return new Element(elementName).setAttribute("reference-name", referenceName);
    }

    @Test
    void simulatesAnIntegratorFedByParameters() throws Exception {
        // The flow and reset blocks are parameter blocks; integ reads wires 0 and 1, which are
        // their outputs, with an interval of 1 and a rate of 1.
        Element definition = program(
                block("flow", "m$bavpx1", null, "locked_value", "10"),
                block("reset", "m$bavpx1", null, "locked_value", "0"),
                block("integ", "m$integ", "0,1", "interval", "1", "rate", "1"));

        SimulatorImpl simulator = new SimulatorImpl();
        Calendar start = new GregorianCalendar(2026, Calendar.JANUARY, 5, 8, 0, 0);
        // A clone is passed so that start keeps its value whatever the simulator does with the
        // calendar it is given; the final assertions measure from start.
        simulator.setSimulatedDateTime((Calendar) start.clone());
        simulator.setSimulatedTimeStepInterval(30000);
        List<Calendar> stepTimes = new ArrayList<Calendar>();
        simulator.addSimulatorListener(new SimulatorListener() {
            public void aboutToStep(Calendar time) {
                // Each time is cloned so that every recorded entry keeps the time of its own step,
                // even if the same calendar object is handed to later calls.
                stepTimes.add((Calendar) time.clone());
            }

            public void stepComplete() {
            }

            public void reportException(Exception e) {
            }
        });
        SimulatedControlProgram program = simulator.createControlProgram(new ControlProgramDescriptorImplFromGCPXML(definition));
        SimulationValue usage = program.createWireSimulationValue("integ", 1);

        // 30 s steps with a 1 minute interval: the average of the flow (10/rate) is added every other step
        for (int i = 0; i < 3; i++)
            simulator.step();
        // Three steps of 30000 ms give one addition of 10; two more steps give a second addition,
        // which makes the 20 checked below.
        assertEquals(10.0f, usage.getValue());
        simulator.step();
        simulator.step();
        assertEquals("20.0", program.eval("integ/output1"));
        assertEquals("10.0", program.eval("integ/input1"));

        // Setting reset's locked_value to 1 drives integ's second input, and one step later the
        // accumulated output reads 0.
        program.evalAndSet("reset", "locked_value", "1");
        simulator.step();
        assertEquals(0.0f, usage.getValue());

        // Six steps were taken; the sixth recorded time is 5 × 30000 = 150000 ms after start, so
        // aboutToStep sees the time before the step advances it, and the clock ends at 6 × 30000 =
        // 180000 ms.
        assertEquals(6, stepTimes.size());
        assertEquals(start.getTimeInMillis() + 150000, stepTimes.get(5).getTimeInMillis());
        assertEquals(start.getTimeInMillis() + 180000, simulator.getSimulatedDateTime().getTimeInMillis());
    }

    @Test
    void passesNetworkInputsToNetworkOutputs() throws Exception {
        // outputs in ospace: ai 0, ai2 1 (value) 2 (valid), bi 3, bi2 4 (value) 5 (valid)
        SimulatorImpl simulator = new SimulatorImpl();
        // ao2's inputs 1,5 take ai2's value and bi2's valid flag, while bo2's inputs 4,2 take
        // bi2's value and ai2's valid flag.
        SimulatedControlProgram program = simulator.createControlProgram(new ControlProgramDescriptorImplFromGCPXML(program(
                block("ai", "m$gaix1", null, "present_value", "21.5"),
                block("ai2", "m$gai2x1", null, "present_value", "7"),
                block("bi", "m$gbix1", null, "present_value", "true"),
                block("bi2", "m$gbi2x1", null, "present_value", "true"),
                block("ao", "m$anox1", "0"),
                block("ao2", "m$ano2x1", "1,5"),
                block("bo", "m$bnox1", "3"),
                block("bo2", "m$bno2x1", "4,2"))));

        simulator.step();
        // eval returns strings, so the analog value 7 comes back as 7.0.
        assertEquals(List.of("21.5", "7.0", "true", "true"),
                List.of(program.eval("ao/present_value"), program.eval("ao2/present_value"), program.eval("bo/present_value"), program.eval("bo2/present_value")));

        // an output whose enable input is off keeps the value it last wrote
        program.evalAndSet("bi2", "valid", "false");
        program.evalAndSet("ai2", "present_value", "9");
        program.evalAndSet("bi2", "present_value", "false");
        simulator.step();
        assertEquals("7.0", program.eval("ao2/present_value"));
        assertEquals("false", program.eval("bo2/present_value"));
    }

    @Test
    void unknownMicroblockTypeIsRefused() {
        Exception e = assertThrows(Exception.class,
                () -> new ControlProgramDescriptorImplFromGCPXML(program(block("x", "m$nosuchblock", null))));
        assertTrue(e.getMessage().contains("not supported"), e.getMessage());
    }
}
