package dataStructures.loop;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The parts listed repeatCount times over, back to back
 */
public class RepeatedCrossProcessorSchedule extends CrossProcessorSchedule {

    /**
     * With 1 and one schedule this is a fresh copy of that schedule.
     */
    public RepeatedCrossProcessorSchedule(int repeatCount, CrossProcessorSchedule... parts) {
        super(Collections.nCopies(repeatCount, Arrays.asList(parts)).stream().flatMap(List::stream)
                .toArray(CrossProcessorSchedule[]::new));
    }
}
