/*
 * Priority levels for job Params; the queue runs higher values first.
 */
package tv.soldevik.solo.jobs;

public class Priority {

    public static final int HIGH = 100;
    public static final int MEDIUM = 50;
    public static final int LOW = 0;

}
