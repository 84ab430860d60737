/*
 * Reads the current user id from the platform's current request context.
 */
package kd.fi.aef.common.util;

import kd.bos.context.RequestContext;

/**
 * 上下文工具
 */
public class ContextUtil {
    /**
     * 当前用户
     */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
