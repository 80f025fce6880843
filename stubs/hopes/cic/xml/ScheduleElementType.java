// Small stand-in for the hopes.cic.xml binding class of the same name: a plain bean, not the binding.
package hopes.cic.xml;

public class ScheduleElementType {
    private TaskInstanceType task;

    public TaskInstanceType getTask() {
        return task;
    }

    public void setTask(TaskInstanceType task) {
        this.task = task;
    }
}
