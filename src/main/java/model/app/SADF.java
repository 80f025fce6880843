package model.app;

import java.util.List;

/**
 * Scenario-aware dataflow graph: one SDF graph per scenario, the first being the one scheduled
 */
public class SADF {
    private final List<SDFGraph> graphs;

    public SADF(List<SDFGraph> graphs) {
        this.graphs = graphs;
    }

    public List<SDFGraph> getGraphs() {
        return graphs;
    }
}
