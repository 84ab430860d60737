// Stand-in for the host platform: task types of the platform pool.
package kd.bos.ext.fi.thread;

public enum TaskType {
    AEF_ARCHIVE_TASK
}
