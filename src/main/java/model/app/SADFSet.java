package model.app;

import java.util.HashMap;
import java.util.Map;

import model.architecture.GenericArch;

/**
 * The graphs of an application on one architecture, with the bodies of its loop actors
 */
public class SADFSet {
    private final GenericArch arch;
    private final Map<String, SADF> sadfgs = new HashMap<>();
    private final TaskGraphInfo taskGraphInfo = new TaskGraphInfo();

    public SADFSet(GenericArch arch) {
        this.arch = arch;
    }

    public GenericArch getArch() {
        return arch;
    }

    /**
     * @return The live map of loop actor names to their bodies
     */
    public Map<String, SADF> getSadfgs() {
        return sadfgs;
    }

    public TaskGraphInfo getTaskGraphInfo() {
        return taskGraphInfo;
    }
}
