/*
 * Pairs a referenced bill type with its template id; with no setters, values come only from
 * construction or deserialization.
 */
package kd.fi.aef.entity;

/**
 * 凭证参照单据模板：largesamplejson_tag 中的一项，如 {"billType":"ar_finarbill","refbillsampleid":"tpl_ar"}。
 */
public class Printsample {
    private String billType;
    private String refbillsampleid;

    public String getBillType() {
        return billType;
    }

    public String getRefbillsampleid() {
        return refbillsampleid;
    }
}
