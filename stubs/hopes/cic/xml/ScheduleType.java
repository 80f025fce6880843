// Small stand-in for the hopes.cic.xml binding enum of the same name.
package hopes.cic.xml;

public enum ScheduleType {
    STATIC
}
