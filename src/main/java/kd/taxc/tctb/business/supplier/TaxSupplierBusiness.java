/*
 * Loads supplier tax settings (tctb_tax_supplier) with their treaty entries. It also builds a key
 * that identifies a treaty row by name and clause.
 */
package kd.taxc.tctb.business.supplier;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商配置（tctb_tax_supplier）业务
 */
public class TaxSupplierBusiness {

    public static DynamicObject[] queryTaxSupplierBySupplierIds(List<Long> supplierIds) {
        return BusinessDataServiceHelper.load("tctb_tax_supplier",
                "id,supplier,entry_treaty.treatyname,entry_treaty.treatyagreement,entry_treaty.startdate,entry_treaty.enddate",
                new QFilter[]{new QFilter("supplier", "in", supplierIds)});
    }

    /**
     * 协议条款维度：协议名称、协议条款
     */
    public static String getEntryDimKey(DynamicObject treaty) {
        // Joins the two ids with an underscore, e.g. "10_20". Rows with the same key name the same
        // treaty and clause.
        return treaty.getLong("treatyname.id") + "_" + treaty.getLong("treatyagreement.id");
    }
}
