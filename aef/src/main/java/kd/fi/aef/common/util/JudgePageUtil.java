/*
 * Tells who started an archive run from which variables the operate option carries; only presence
 * is checked, not value. The scheduler and merge-report checks take precedence, so an option with
 * pageId and either of them is not an archive page.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.OperateOption;

/**
 * 判断归档操作由谁发起
 */
public class JudgePageUtil {
    /**
     * 智能核算调度：带有调度方案id
     */
    public static boolean isFromIntellexec(OperateOption option) {
        return option.containsVariable("gl_intellexecschema");
    }

    /**
     * 合并报表归档页面
     */
    public static boolean isFromMergeRptArchivePage(OperateOption option) {
        return option.containsVariable("mergeRptArchivePage");
    }

    /**
     * 归档页面：带有页面id，且不是调度与合并报表页面
     */
    public static boolean isFromArchievePage(OperateOption option) {
        return option.containsVariable("pageId") && !isFromIntellexec(option) && !isFromMergeRptArchivePage(option);
    }
}
