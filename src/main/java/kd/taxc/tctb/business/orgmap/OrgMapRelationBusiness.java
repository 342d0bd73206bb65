/*
 * Runs a plain query on the entity the mapping names, passing the caller's fields and filters
 * through unchanged.
 */
package kd.taxc.tctb.business.orgmap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织映射关系业务
 */
public class OrgMapRelationBusiness {

    /**
     * 查询映射对象（实体编码）的业务对象
     */
    public static DynamicObjectCollection queryBusinessObject(String mapObjectId, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(mapObjectId, fields, filters);
    }
}
