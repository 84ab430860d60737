// Stand-in for the host platform: period helpers of the base data app.
package kd.fi.bd.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {
    /** The bd_period row of the type whose dates hold the date, or null. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        return QueryServiceHelper.queryOne("bd_period", "id,name,begindate,enddate,isadjustperiod", new QFilter[]{
                new QFilter("periodtype.id", "=", periodTypeId), new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date)});
    }
}
