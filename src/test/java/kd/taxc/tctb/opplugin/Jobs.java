package kd.taxc.tctb.opplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.host.OperationPipeline;
import kd.bos.host.RunFile;

/**
 * Runs a job as a run file does: the store, variables and data of the JSON, with the class bound
 * to the operation, through the host stand-in's pipeline.
 */
public final class Jobs {

    public static RunFile run(Class<?> bound, String entity, String operation, String json) throws Exception {
        ObjectNode run = (ObjectNode) RunFile.MAPPER.readTree(json);
        run.put("entity", entity).put("operation", operation).putArray("plugins").add(bound.getName());
        return new RunFile(run);
    }

    /** The errors as the runner prints them, one a line: level [record] message. */
    public static String errors(RunFile run) {
        return run.result.getAllErrorInfo().stream().map(e -> OperationPipeline.describe(e, run.data)).collect(Collectors.joining("\n"));
    }

    public static void assertError(RunFile run, String record, String fragment) {
        assertTrue(errors(run).lines().anyMatch(l -> l.contains("[" + record + "] ") && l.contains(fragment)), errors(run));
    }

    public static void assertNoError(RunFile run, String record) {
        assertFalse(errors(run).contains("[" + record + "] "), errors(run));
    }
}
