// Stand-in for the platform's log store: each object becomes a row of the table named after its
// entity, one column per value.
package kd.bos.logorm;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> objects) {
        for (DynamicObject object : objects) {
            Object[] values = object.getValues().values().toArray();
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof Date) {
                    values[i] = new Timestamp(((Date) values[i]).getTime());
                }
            }
            String columns = String.join(",", object.getValues().keySet());
            String marks = String.join(",", Collections.nCopies(values.length, "?"));
            DB.execute(DBRoute.basedata, "INSERT INTO " + object.getEntityName() + "(" + columns + ") VALUES(" + marks + ")", values);
        }
    }
}
