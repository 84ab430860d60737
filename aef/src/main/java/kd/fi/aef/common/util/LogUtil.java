/*
 * Builds and saves rows of the archive error-log entity and forwards info messages to a platform
 * logger.
 */
package kd.fi.aef.common.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日志工具
 */
public class LogUtil {
    private static final String ERROR_LOG = "aef_archiveerrorlog";

    public static void printLog(Log logger, String message, Object... args) {
        logger.info(message, args);
    }

    /**
     * 构造归档错误日志记录
     */
    public static DynamicObject generateArchiveErrorLog(String billType, Long billId, Long schemeId, String logType, String billNo, String errorMsg) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ERROR_LOG);
        // The generated string id is parsed into a Long, so it must be numeric.
        log.set("id", Long.valueOf(DBServiceHelper.genStringId()));
        log.set("billtype", billType);
        log.set("billid", billId);
        log.set("scheme", schemeId);
        log.set("logtype", logType);
        log.set("billno", billNo);
        log.set("errormsg", errorMsg);
        // createtime is stored as epoch milliseconds, not as a Date.
        log.set("createtime", new Date().getTime());
        return log;
    }

    /**
     * 保存归档错误日志
     */
    public static void saveErrorLog(List<DynamicObject> logs) {
        // All rows are saved in one call.
        SaveServiceHelper.save(ERROR_LOG, logs.toArray(new DynamicObject[0]));
    }
}
