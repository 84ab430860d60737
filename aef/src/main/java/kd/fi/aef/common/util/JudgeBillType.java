/*
 * Classifies bill types so the splitter and the engine send report types down their whole-unit
 * path instead of archiving per object.
 */
package kd.fi.aef.common.util;

/**
 * 判断归档单据类型
 */
public class JudgeBillType {
    /**
     * 总账财务账表，如 gl_rpt_generalledger：整体归档，计数为1
     */
    public static boolean isFinaceRpt(String billType) {
        return billType != null && billType.startsWith("gl_rpt_");
    }

    /**
     * 合并报表：不计数
     */
    public static boolean isRptFrom(String billType) {
        return "aef_rpt".equals(billType);
    }
}
