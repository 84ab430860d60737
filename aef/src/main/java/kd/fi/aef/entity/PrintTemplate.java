/*
 * One print template parsed from printtemplate_tag; its number is read, and its print type is set
 * afterwards to pick one of the two template entities.
 */
package kd.fi.aef.entity;

/**
 * 打印模板：printtemplate_tag 中的一项，如 {"templateNumber":"tpl_1"}。
 */
public class PrintTemplate {
    private String templateNumber;
    /**
     * 1：bas_manageprinttpl，2：bos_manageprinttpl
     */
    private Integer printType;

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setPrintType(Integer printType) {
        this.printType = printType;
    }
}
