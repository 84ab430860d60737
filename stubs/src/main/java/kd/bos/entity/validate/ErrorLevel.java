// Stand-in for the host platform: error levels of an operation result.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError
}
