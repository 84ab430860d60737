// Stand-in for the host platform: entity metadata, from the data set's bos_entityobject rows
// (number, bizappid, name); an entity without a row takes the app of its number's prefix.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_entityobject", "bizappid,name", new QFilter[]{new QFilter("number", "=", number)});
        if (row == null) {
            return new MainEntityType(number.substring(0, Math.max(0, number.indexOf('_'))), number);
        }
        return new MainEntityType(row.getString("bizappid"), row.getString("name"));
    }
}
