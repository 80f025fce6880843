/*
 * Checks the knowledge-base key that CompositeNodeKeyUtil gives a composite actor from its pool,
 * its processor count, its child loops and its fixed-mapped body actors; a plain actor gets null.
 */
package loop;

import static model.TestModel.actor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import model.app.Actor;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.architecture.GenericArch;
import model.architecture.Pool;

import org.junit.jupiter.api.Test;

class CompositeNodeKeyUtilTest {
    private final SADFSet sadfSet = new SADFSet(new GenericArch(List.of(new Pool("P", 2))));

    private Actor loop(String name, List<Actor> body, int... processors) {
        Actor loop = actor(name, 1, 0, "P", processors);
        loop.setComposite(true);
        // The body is stored under the loop's name, so a second loop with the same name would
        // replace it.
        sadfSet.getSadfgs().put(name, new SADF(List.of(new SDFGraph(body))));
        return loop;
    }

    @Test
    void keyNamesPoolProcessorsChildLoopsAndFixedActors() {
        Actor child = loop("Child", List.of(actor("C", 1, 1, "P", 0)), 0);
        // Parent on two processors gives "2", and the child on one gives the nested "(1)".
        assertEquals("P[2(1)]", CompositeNodeKeyUtil.getKnowledgeBaseKey(loop("Parent", List.of(child), 0, 1), sadfSet));

        Actor fixed = actor("F", 1, 1, "P", 1);
        fixed.setMappingFixed(true);
        // F sits on processor 1, outside loop A's processor 0 and inside loop B's, hence excl and
        // incl.
        assertEquals("P[1xFexcl]", CompositeNodeKeyUtil.getKnowledgeBaseKey(loop("A", List.of(fixed), 0), sadfSet));
        assertEquals("P[1xFincl]", CompositeNodeKeyUtil.getKnowledgeBaseKey(loop("B", List.of(fixed), 1), sadfSet));

        assertNull(CompositeNodeKeyUtil.getKnowledgeBaseKey(fixed, sadfSet));
    }
}
