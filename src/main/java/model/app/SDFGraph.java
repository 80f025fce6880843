package model.app;

import java.util.List;

/**
 * Synchronous dataflow graph, given by its actors (connected through their channels)
 */
public class SDFGraph {
    private final List<Actor> actorList;

    public SDFGraph(List<Actor> actorList) {
        this.actorList = actorList;
    }

    public List<Actor> getActorList() {
        return actorList;
    }
}
