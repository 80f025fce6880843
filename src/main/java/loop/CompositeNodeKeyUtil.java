/*
 * Builds a string key that describes the loop structure of a composite actor. The key holds its
 * pool unit, its processor count, nested composite children with their processor counts, and
 * whether each fixed-mapping actor found inside falls on the actor's processors. It nests
 * recursively through the first inner graph that the SADF set holds for each composite.
 */
package loop;

import hopes.cic.xml.MappingProcessorIdType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.SADFSet;

public class CompositeNodeKeyUtil {
    /**
     * Non-composite actors get null. Example: pool unit P with 2 processors, one plain child loop
     * on 1 processor and no fixed actors yields P[2(1)].
     */
    public static String getKnowledgeBaseKey(Actor actor, SADFSet sadfSet) {
        if (!actor.isComposite()) {
            return null;
        }
        return actor.getMappedPoolUnitName() +
                "[" + actor.getMappedProcessors().size() +
                composeChildLoopKey(actor, sadfSet, new HashSet<Actor>()) +
                "]";
    }

    /**
     * The fixed-actor set is shared down the recursion and filled before children are visited, so
     * a level's tag lists fixed actors from this level, enclosing levels and every loop visited so
     * far. Tags follow the child keys, prefixed with x and joined with $.
     */
    private static String composeChildLoopKey(Actor actor, SADFSet sadfSet, Set<Actor> allFixedActors) {
        final List<Actor> innerActors = sadfSet.getSadfgs().get(actor.getActorName()).getGraphs().get(0).getActorList();
        List<Actor> childLoops = innerActors.stream()
                .filter(Actor::isComposite)
                .collect(Collectors.toList());
        List<Actor> specialFixedActors = innerActors.stream()
                .filter(Actor::isMappingFixed)
                .collect(Collectors.toList());
        allFixedActors.addAll(specialFixedActors);

        List<String> childResults = childLoops.stream()
                .map(childLoop -> createLoopKey(childLoop, sadfSet, allFixedActors))
                .collect(Collectors.toList());
        final String fixedTag = createFixedProcessorTags(actor.getMappedProcessors(), allFixedActors);
        return (childLoops.isEmpty() ? "" : "(" + String.join(";", childResults) + ")") +
                (fixedTag.isEmpty() ? "" : "x" + fixedTag);
    }

    private static String createLoopKey(Actor loop, SADFSet sadfSet, Set<Actor> allFixedActors) {
        final int mappedCount = loop.getMappedProcessors().size();
        final String childrenKey = composeChildLoopKey(loop, sadfSet, allFixedActors);
        return mappedCount + childrenKey;
    }

    private static String createFixedProcessorTags(List<MappingProcessorIdType> mapping, Set<Actor> allFixedActors) {
        final List<String> fixedTags = new ArrayList<>();
        allFixedActors.forEach(fixedActor -> {
            // Only the first mapped processor of a fixed actor is compared; a match on both pool
            // and local id marks it incl, otherwise excl.
            MappingProcessorIdType fixedMapping = fixedActor.getMappedProcessors().get(0);
            String inclusionTag = mapping.stream().anyMatch(processor -> processorsMatch(processor, fixedMapping)) ? "incl" : "excl";
            fixedTags.add(fixedActor.getActorName() + inclusionTag);
        });
        return String.join("$", fixedTags);
    }

    private static boolean processorsMatch(MappingProcessorIdType mappedProc1, MappingProcessorIdType mappedProc2) {
        if (mappedProc1.getPool().equals(mappedProc2.getPool()) && mappedProc1.getLocalId().equals(mappedProc2.getLocalId())){
            return true;
        }
        return false;
    }
}
