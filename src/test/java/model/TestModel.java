package model;

import hopes.cic.xml.MappingProcessorIdType;

import java.math.BigInteger;

import model.app.Actor;

/**
 * Builds the model objects that the tests schedule.
 */
public class TestModel {

    public static MappingProcessorIdType processor(String pool, int localId) {
        MappingProcessorIdType processor = new MappingProcessorIdType();
        processor.setPool(pool);
        processor.setLocalId(BigInteger.valueOf(localId));
        return processor;
    }

    /**
     * An actor with the given execution time on the pool, mapped to the given processors of it.
     */
    public static Actor actor(String name, int runRate, int execTime, String pool, int... localIds) {
        Actor actor = new Actor(name, runRate);
        actor.setExecTime(pool, execTime);
        for (int localId : localIds) {
            actor.getMappedProcessors().add(processor(pool, localId));
        }
        return actor;
    }
}
