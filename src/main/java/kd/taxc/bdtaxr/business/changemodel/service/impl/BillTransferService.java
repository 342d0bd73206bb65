/*
 * Builds new org-group (tctb_org_group) objects from change bills, one per change bill and in the
 * same order. Each copies a fixed list of fields and takes its id from the change bill's
 * sourcebillid.
 */
package kd.taxc.bdtaxr.business.changemodel.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 变更单与源单转换
 */
public class BillTransferService {

    /**
     * Fields copied one-to-one from each change bill. The orgrow entry is copied as a whole value.
     */
    private static final String[] SRC_FIELDS = {"number", "name", "status", "taxtype", "effectdate", "invaliddate", "orgrow"};

    /**
     * 变更单（tctb_xorg_group）生效后的源单：源单id下的变更单数据
     */
    public DynamicObject[] reserveSrcBill(DynamicObject[] changeBills) {
        DynamicObject[] srcBills = new DynamicObject[changeBills.length];
        for (int i = 0; i < changeBills.length; i++) {
            srcBills[i] = BusinessDataServiceHelper.newDynamicObject("tctb_org_group");
            for (String field : SRC_FIELDS) {
                srcBills[i].set(field, changeBills[i].get(field));
            }
            // The id is set after the field copy, so each result carries its source bill's id
            // rather than an id of its own.
            srcBills[i].set("id", changeBills[i].getLong("sourcebillid"));
        }
        return srcBills;
    }
}
